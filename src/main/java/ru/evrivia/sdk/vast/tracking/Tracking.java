/*
 * Pairs a tracking URL, stored in value, with the playback event it belongs to; both stay null
 * until set.
 */
package ru.evrivia.sdk.vast.tracking;

public class Tracking {

    private String value;

    private TrackingEvent event;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setEvent(TrackingEvent event) {
        this.event = event;
    }

    public TrackingEvent getEvent() {
        return event;
    }

    @Override
    public String toString() {
        return "Tracking [event=" + event + ", value=" + value + "]";
    }
}
