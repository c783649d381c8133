package ru.evrivia.sdk.nativead;

import android.view.View;

/**
 * Pairs a tracked view with its visible percent. The boxed Long throws if it is null when a
 * listener unboxes it.
 */
public class VisibleViewInfo {

    View view;

    Long visiblePercent;

    public VisibleViewInfo(View view, Long visiblePercent) {
        this.view = view;
        this.visiblePercent = visiblePercent;
    }

    public View getView() {
        return view;
    }

    public Long getVisiblePercent() {
        return visiblePercent;
    }
}
