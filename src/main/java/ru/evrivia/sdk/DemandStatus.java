/*
 * Outcomes a Demand can report, set through Demand.withStatus.
 */
package ru.evrivia.sdk;

public enum DemandStatus {
    READY,
    POSTPONED,
    NO_FILL,
    CLOSE,
    COMPLETE,
    CLICK,
    CALL,
    FORM
}
