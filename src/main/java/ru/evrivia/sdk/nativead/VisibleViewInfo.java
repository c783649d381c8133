package ru.evrivia.sdk.nativead;

import android.view.View;

/**
 * Pairs a tracked view with its visible duration. The boxed Long throws if it is null when a
 * listener unboxes it.
 */
public class VisibleViewInfo {

    View view;

    Long visibleDuration;

    public VisibleViewInfo(View view, Long visibleDuration) {
        this.view = view;
        this.visibleDuration = visibleDuration;
    }

    public View getView() {
        return view;
    }

    public Long getVisibleDuration() {
        return visibleDuration;
    }
}
