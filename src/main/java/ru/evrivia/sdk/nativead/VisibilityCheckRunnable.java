/*
 * Lets VisibilityCheckTask run scheduleCheck on the tracker's handler thread rather than on the
 * timer thread.
 */
package ru.evrivia.sdk.nativead;

class VisibilityCheckRunnable implements Runnable {

    final VisibilityCheckTask task;

    VisibilityCheckRunnable(VisibilityCheckTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.tracker.scheduleCheck();
    }
}
