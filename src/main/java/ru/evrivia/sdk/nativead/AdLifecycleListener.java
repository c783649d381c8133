/*
 * Connects one EvriviaNativeView to the lifecycle of its activity. The view builds this listener
 * and registers it with ActivityLifecycleDispatcher, and each callback forwards to the view.
 * Finishing the activity calls destroyAdapter. The other callbacks only pause or resume the view's
 * visibility tracker, so playback is not restarted while the activity is paused or saving its
 * state.
 */
package ru.evrivia.sdk.nativead;

import android.app.Activity;
import android.support.annotation.NonNull;

import ru.evrivia.sdk.events.WeakActivityCallbacks;
import ru.evrivia.sdk.util.Logger;

class AdLifecycleListener extends WeakActivityCallbacks {

    final EvriviaNativeView view;

    AdLifecycleListener(EvriviaNativeView view, Activity activity) {
        super(activity);
        this.view = view;
    }

    @Override
    public void onFinish(@NonNull Activity activity) {
        Logger.v("EvriviaNativeView", "Lifecycle event onDestroy received in EvriviaNativeView");
        // destroyAdapter unregisters this listener from the dispatcher and destroys the tracker,
        // which removes its pre-draw listener, cancels its timer and drops its listener. It does
        // not release the player.
        view.destroyAdapter();
    }

    /**
     * Tracking is paused here and in onSaveState, and resumed in onResume and onRestart. Resuming
     * also clears the tracker's pending-check flag.
     */
    @Override
    public void onPause(@NonNull Activity activity) {
        Logger.v("EvriviaNativeView", "Lifecycle event onPause received in EvriviaNativeView");
        view.visibilityTracker.pause();
    }

    @Override
    public void onResume(@NonNull Activity activity) {
        Logger.v("EvriviaNativeView", "Lifecycle event onResume received in EvriviaNativeView");
        view.visibilityTracker.resume();
    }

    @Override
    public void onRestart(@NonNull Activity activity) {
        Logger.v("EvriviaNativeView", "Lifecycle event onRestart received in EvriviaNativeView");
        view.visibilityTracker.resume();
    }

    @Override
    public void onSaveState(@NonNull Activity activity) {
        Logger.v("EvriviaNativeView", "Lifecycle event onBackPressed received in EvriviaNativeView");
        view.visibilityTracker.pause();
    }
}
