/*
 * Watches views in one activity and reports their visibility to a VisibilityListener. Checks are
 * requested from two sources. A pre-draw listener on the activity's decor view calls scheduleCheck
 * on each draw. A daemon Timer runs VisibilityCheckTask as a fallback when no draw has requested a
 * check for maxIntervalMs. scheduleCheck coalesces requests through checkPending and posts a
 * VisibilityCheck to the handler. pause and resume flip the tracking flag that the timer task
 * reads, and resume also clears checkPending. destroy clears the tracked views, detaches the draw
 * listener, cancels the timer and drops the listener.
 */
package ru.evrivia.sdk.nativead;

import android.app.Activity;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import ru.evrivia.sdk.util.Logger;

public class VisibilityTracker {

    public static final String TAG = "VisibilityTracker";

    /**
     * Holds strong references. Views leave the list only through untrack or reset.
     */
    @NonNull
    final List<View> trackedViews  = new ArrayList<>();

    /**
     * Weak, so the tracker does not keep the decor view alive after its activity is gone.
     */
    @NonNull
    final WeakReference rootViewRef;

    @NonNull
    private final Handler handler;

    @Nullable
    ViewTreeObserver.OnPreDrawListener preDrawListener;

    @Nullable
    VisibilityListener listener;

    /**
     * Serves as the timer period and as VisibilityCheckTask's idle limit.
     */
    final int maxIntervalMs = 1000;

    /**
     * Passed to every VisibilityCheck. Both callers in this package use 50.
     */
    int minVisiblePercent;

    /**
     * Volatile because the timer thread reads it while pause and resume write it on another
     * thread.
     */
    volatile boolean tracking  = true;

    /**
     * Set by scheduleCheck, and cleared by reset and resume.
     */
    boolean checkPending;

    /**
     * Volatile because it is written on the thread that calls scheduleCheck and read on the timer
     * thread.
     */
    volatile long lastCheckTime;

    /**
     * Stays null when the observer was not alive at construction. destroy cancels it and sets it
     * back to null.
     */
    private Timer timer;

    public VisibilityTracker(@NonNull Activity activity, int minVisiblePercent) {
        // new Handler() binds to the calling thread's Looper, so posted checks run on the thread
        // that constructed the tracker.
        this(activity, minVisiblePercent, new Handler());
    }

    VisibilityTracker(@NonNull Activity activity, int minVisiblePercent, @NonNull Handler handler) {
        this.handler = handler;
        this.minVisiblePercent = minVisiblePercent;
        View activityView = activity.getWindow().getDecorView();
        this.rootViewRef = new WeakReference<>(activityView);
        ViewTreeObserver activityObserver = activityView.getViewTreeObserver();
        // When the observer is dead, neither the draw listener nor the timer is set up. Checks
        // then come only from track.
        if (!activityObserver.isAlive()) {
            Logger.w(TAG, "Visibility Tracker was unable to track views because the root view tree observer was not alive");
        } else {
            preDrawListener = new PreDrawListener(this);
            activityObserver.addOnPreDrawListener(preDrawListener);
            // Periodic check in case no draw happens for a while
            timer = new Timer(true);
            // The first run is after 1000 ms, then every 1000 ms. A daemon timer does not keep the
            // process alive.
            timer.scheduleAtFixedRate(new VisibilityCheckTask(this, handler), maxIntervalMs, maxIntervalMs);
        }
    }

    /**
     * Clearing checkPending lets a later scheduleCheck post again.
     */
    private void reset() {
        trackedViews.clear();
        handler.removeMessages(0);
        checkPending = false;
    }

    void pause() {
        tracking = false;
    }

    /**
     * Schedules a check at once, so a new view is evaluated without waiting for a draw.
     */
    void track(View view) {
        trackedViews.add(view);
        scheduleCheck();
    }

    /**
     * Removes only the first view whose id matches; the Integer is unboxed for the comparison.
     * Breaking right after remove avoids a ConcurrentModificationException from the for-each
     * iterator.
     */
    void untrack(@NonNull Integer adViewId) {
        for (View view : trackedViews) {
            if (view.getId() == adViewId) {
                trackedViews.remove(view);
                break;
            }
        }
    }

    void setListener(@Nullable VisibilityListener listener) {
        this.listener = listener;
    }

    /**
     * Does not schedule a check itself; the next draw or timer tick does.
     */
    void resume() {
        tracking     = true;
        checkPending = false;
    }

    /**
     * Can be called twice, because the second call finds the draw listener and the timer already
     * null.
     */
    void destroy() {
        reset();
        View rootView = (View) rootViewRef.get();
        // The decor view is gone once its activity has been collected, and its observer with it.
        if (rootView != null) {
            rootView.refreshDrawableState();
            rootView.buildDrawingCache();
        }
        if (preDrawListener != null) {
            // Without a root view the observer cannot be reached, so the listener reference is
            // only dropped.
            ViewTreeObserver observer = rootView != null ? rootView.getViewTreeObserver() : null;
            if (observer != null && observer.isAlive()) {
                observer.removeOnPreDrawListener(preDrawListener);
            }
            preDrawListener = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        listener = null;
    }

    /**
     * Coalesces checks: only one VisibilityCheck is posted until checkPending is cleared.
     * lastCheckTime is updated on every call, so frequent draws keep the timer path quiet.
     */
    void scheduleCheck() {
        // The timestamp is refreshed even while a check is already pending. VisibilityCheckTask
        // relies on it to decide whether a fallback check is due.
        lastCheckTime = System.currentTimeMillis();
        if (!checkPending) {
            checkPending = true;
            handler.post(new VisibilityCheck(this, minVisiblePercent));
        }
    }
}
