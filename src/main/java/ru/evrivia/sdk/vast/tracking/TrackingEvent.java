/*
 * Eleven playback and player-state events that a Tracking entry can name.
 */
package ru.evrivia.sdk.vast.tracking;

public enum TrackingEvent {
    start, midpoint, firstQuartile, thirdQuartile, complete, unmute, pause, resume, expand, collapse, close
}
