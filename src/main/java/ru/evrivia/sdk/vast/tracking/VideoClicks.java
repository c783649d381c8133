package ru.evrivia.sdk.vast.tracking;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The VideoClicks of a VAST linear creative: the click-through URL and the URLs to call on a
 * click.
 */
public class VideoClicks implements Serializable {

    private static final long serialVersionUID = 1L;

    private String clickThrough;
    private List clickTracking = new ArrayList();
    private List customClick = new ArrayList();

    public String getClickThrough() {
        return clickThrough;
    }

    public void setClickThrough(String clickThrough) {
        this.clickThrough = clickThrough;
    }

    public List getClickTracking() {
        return clickTracking;
    }

    public List getCustomClick() {
        return customClick;
    }
}
