/*
 * Contract for a listener bound to one activity; ActivityLifecycleDispatcher calls it only with
 * lifecycle events for the activity that getActivity reports.
 */
package ru.evrivia.sdk.events;

import android.app.Activity;
import android.support.annotation.NonNull;

public interface ActivityLifecycleCallbacks {
    /**
     * @return Activity that must be controlled by this class
     */
    Activity getActivity();

    void onCreate(@NonNull Activity activity);

    void onStart(@NonNull Activity activity);

    void onResume(@NonNull Activity activity);

    void onPause(@NonNull Activity activity);

    void onStop(@NonNull Activity activity);

    void onRestart(@NonNull Activity activity);

    /**
     * Called by dispatchFinish, which then drops this listener from the dispatcher, so no later
     * events arrive.
     */
    void onFinish(@NonNull Activity activity);

    void onSaveState(@NonNull Activity activity);
}
