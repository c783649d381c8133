/*
 * No-op lifecycle listener that holds its activity only through a WeakReference, so registering it
 * with the dispatcher does not keep the activity from being collected.
 */
package ru.evrivia.sdk.events;

import android.app.Activity;
import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;

/**
 * Lifecycle callbacks that do nothing and keep the activity in a WeakReference.
 */
public class WeakActivityCallbacks implements ActivityLifecycleCallbacks {
    private WeakReference<Activity> activityRef;

    public WeakActivityCallbacks(final Activity activity) {
        // The reference is fixed at construction; nothing rebinds it to another activity later.
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public Activity getActivity() {
        // Gives the activity while it is alive and null after it has been collected.
        return activityRef.get();
    }

    @Override
    public void onCreate(@NonNull Activity activity) {}

    @Override
    public void onStart(@NonNull Activity activity) {}

    @Override
    public void onResume(@NonNull Activity activity) {}

    @Override
    public void onPause(@NonNull Activity activity) {}

    @Override
    public void onStop(@NonNull Activity activity) {}

    @Override
    public void onRestart(@NonNull Activity activity) {}

    @Override
    public void onFinish(@NonNull Activity activity) {}

    @Override
    public void onSaveState(@NonNull Activity activity) {}
}
