/*
 * Keeps one process-wide set of per-activity lifecycle listeners and relays each lifecycle event
 * to the listeners whose getActivity equals the event's activity. Registration replays onCreate
 * then onStart at once, so a listener added late still sees the start of the lifecycle. Every
 * dispatch loops over a copy of the set, so a listener may register or unregister others during
 * its callback without disturbing the loop. dispatchFinish is the only dispatch that also removes
 * the listeners it notified.
 */
package ru.evrivia.sdk.events;

import android.app.Activity;
import android.support.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

/**
 * This class dispatcher build as dispatcher of lifecycle events of activities to listeners.
 * For passing through lifecycle events this class define own interface that must be implemented
 * by *ActivityLifecycleCallbacks* subclass
 */
public class ActivityLifecycleDispatcher {
    /**
     * Listeners are unique by their equals and hashCode; a second equal listener is not added.
     */
    @NonNull
    private final Set<ActivityLifecycleCallbacks> callbacks = new HashSet<>();
    /**
     * Created eagerly at class load, so getInstance only returns it.
     */
    @NonNull
    private static final ActivityLifecycleDispatcher INSTANCE = new ActivityLifecycleDispatcher();

    private ActivityLifecycleDispatcher() {
    }

    /**
     * @return Singleton instance
     */
    public static synchronized ActivityLifecycleDispatcher getInstance() {
        return INSTANCE;
    }

    /**
     * Register lifecycle callbacks for one dedicated Activity
     */
    public void register(@NonNull final ActivityLifecycleCallbacks callbacks) {
        // add returns false for a listener already present, so a duplicate register call replays
        // nothing.
        if (this.callbacks.add(callbacks)) {
            final Activity activity = callbacks.getActivity();

            // onCreate runs before onStart, mirroring the platform order, with the activity the
            // listener itself reports.
            callbacks.onCreate(activity);
            callbacks.onStart(activity);
        }
    }

    /**
     * Unregister lifecycles callbacks
     * @param callbacks Callback to be unregistered
     */
    public void unregister(@NonNull final ActivityLifecycleCallbacks callbacks) {
        // Removing a listener that is not present does nothing.
        this.callbacks.remove(callbacks);
    }

    public void dispatchCreate(@NonNull final Activity activity) {
        // Copying first lets a callback change the set mid-loop without a
        // ConcurrentModificationException on the live set.
        for (final ActivityLifecycleCallbacks callback : new HashSet<>(callbacks)) {
            if (callback.getActivity().equals(activity)) {
                callback.onCreate(activity);
            }
        }
    }

    public void dispatchStart(@NonNull final Activity activity) {
        for (final ActivityLifecycleCallbacks callback : new HashSet<>(callbacks)) {
            if (callback.getActivity().equals(activity)) {
                callback.onStart(activity);
            }
        }
    }

    public void dispatchResume(@NonNull final Activity activity) {
        for (final ActivityLifecycleCallbacks callback : new HashSet<>(callbacks)) {
            if (callback.getActivity().equals(activity)) {
                callback.onResume(activity);
            }
        }
    }

    public void dispatchPause(@NonNull final Activity activity) {
        for (final ActivityLifecycleCallbacks callback : new HashSet<>(callbacks)) {
            if (callback.getActivity().equals(activity)) {
                callback.onPause(activity);
            }
        }
    }

    public void dispatchStop(@NonNull final Activity activity) {
        for (final ActivityLifecycleCallbacks callback : new HashSet<>(callbacks)) {
            if (callback.getActivity().equals(activity)) {
                callback.onStop(activity);
            }
        }
    }

    public void dispatchRestart(@NonNull final Activity activity) {
        for (final ActivityLifecycleCallbacks callback : new HashSet<>(callbacks)) {
            if (callback.getActivity().equals(activity)) {
                callback.onRestart(activity);
            }
        }
    }

    public void dispatchFinish(@NonNull Activity activity) {
        // Matches are gathered here and removed only after the loop, so every matching listener
        // gets onFinish before any is dropped.
        final Set<ActivityLifecycleCallbacks> dead = new HashSet<>();

        for (final ActivityLifecycleCallbacks callback : new HashSet<>(callbacks)) {
            if (callback.getActivity().equals(activity)) {
                callback.onFinish(activity);
                dead.add(callback);
            }
        }

        //  Saving memory here and cleaning up dead references
        for (final ActivityLifecycleCallbacks deadItem : dead) {
            // Once removed, the listener gets no further events, even if the same activity object
            // is dispatched again.
            callbacks.remove(deadItem);
        }
    }

    public void dispatchSaveState(@NonNull final Activity activity) {
        for (final ActivityLifecycleCallbacks callback : new HashSet<>(callbacks)) {
            if (callback.getActivity().equals(activity)) {
                callback.onSaveState(activity);
            }
        }
    }

}
