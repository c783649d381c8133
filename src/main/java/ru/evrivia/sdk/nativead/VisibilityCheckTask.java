/*
 * Runs on the tracker's timer thread every maxIntervalMs. When tracking is on and the last
 * scheduleCheck is at least 1000 ms old, it posts a check through the tracker's handler.
 */
package ru.evrivia.sdk.nativead;

import android.os.Handler;
import android.util.Log;

import java.util.TimerTask;

class VisibilityCheckTask extends TimerTask {

    final Handler handler;

    final VisibilityTracker tracker;

    VisibilityCheckTask(VisibilityTracker tracker, Handler handler) {
        super();
        this.tracker = tracker;
        this.handler = handler;
    }

    @Override
    public void run() {
        if (tracker.tracking && System.currentTimeMillis() - tracker.lastCheckTime >= tracker.maxIntervalMs) {
            Log.v("VisibilityTracker", "MAXIMUM_INTERVAL_BETWEEN_CHECKS exceeds. New check scheduled");
            handler.post(new VisibilityCheckRunnable(this));
        }
    }
}
