package ru.evrivia.sdk;

/**
 * Source of a demand; sent as "src" with external impressions.
 */
public enum DemandSource {
    EVRIVIA_NETWORK
}
