/*
 * Runnable that, when run while the tracker reports tracking, sorts every tracked view into
 * visible or hidden by comparing its on-screen percentage with a threshold, then hands both lists
 * to the tracker's listener. It resets tracker.checkPending before scanning. The two lists are
 * reused across runs and emptied right after the callback.
 */
package ru.evrivia.sdk.nativead;

import android.support.annotation.NonNull;
import android.view.View;

import java.util.ArrayList;

import ru.evrivia.sdk.util.Logger;

class VisibilityCheck implements Runnable {
    final VisibilityTracker tracker;
    @NonNull
    private final ArrayList<VisibleViewInfo> visibleViews;
    @NonNull
    private final ArrayList<View> hiddenViews;
    /**
     * A view exactly at the threshold counts as visible: with threshold 50, a view 50% on screen
     * goes into visibleViews.
     */
    int visibilityThreshold;


    public VisibilityCheck(VisibilityTracker visibilityTracker, int visibilityThreshold) {
        super();
        tracker = visibilityTracker;
        visibleViews = new ArrayList<>();
        hiddenViews = new ArrayList<>();
        this.visibilityThreshold = visibilityThreshold;
    }

    @Override
    public void run() {
        try {
            if (tracker.tracking) {
                tracker.checkPending = false;

                for (View view : tracker.trackedViews) {
                    final long visibilityPercent = VisibilityUtils.getVisibilityPercent(view);

                    if (visibilityPercent >= visibilityThreshold) {
                        visibleViews.add(new VisibleViewInfo(view, visibilityPercent));
                    } else {
                        hiddenViews.add(view);
                    }
                }

                if (tracker.listener != null) {
                    tracker.listener.onVisibilityChanged(visibleViews, hiddenViews);
                }

                // Without these clears, views from earlier runs would pile up into the next
                // callback.
                visibleViews.clear();
                hiddenViews.clear();
            }
        } catch (final Exception e) {
            Logger.e("VisibilityTracker", "Unexpected exception occurred while visibility checking", e);
        }
    }
}
