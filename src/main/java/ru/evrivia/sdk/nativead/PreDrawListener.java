/*
 * Attached to the decor view's tree observer, so each upcoming draw schedules a coalesced check.
 * Returning true always lets the draw proceed.
 */
package ru.evrivia.sdk.nativead;

import android.view.ViewTreeObserver;

class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    final VisibilityTracker tracker;

    PreDrawListener(VisibilityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public boolean onPreDraw() {
        tracker.scheduleCheck();
        return true;
    }
}
