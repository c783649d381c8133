/*
 * Failure kinds a Demand can carry, set through Demand.withError.
 */
package ru.evrivia.sdk;

public enum ErrorType {
    ERROR_NO_NETWORK,
    ERROR_UNKNOWN,
    ERROR_VIDEO_PLAYBACK,
    ERROR_AD_LOAD_FAILED,
    ERROR_NO_BANNER,
    ERROR_BAD_RESPONSE
}
