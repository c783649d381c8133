/*
 * Relays activity lifecycle callbacks to the player. Pause and stop pause playback, resume and
 * restart resume it, and finish and save-state pause and then call cleanUpActivity. Every call
 * here passes true, unlike the false that CloseFormWebViewClient passes when it resumes after
 * closing the form.
 */
package ru.evrivia.sdk.ui;

import android.app.Activity;
import android.support.annotation.NonNull;

import ru.evrivia.sdk.events.WeakActivityCallbacks;
import ru.evrivia.sdk.util.Logger;

// The Activity that uses a VastPlayer must alert the VastPlayer to its lifecycle events
class VastLifecycleListener extends WeakActivityCallbacks {
    final VastPlayerView player;


    VastLifecycleListener(VastPlayerView player, Activity activity) {
        super(activity);
        this.player = player;
    }

    @Override
    public void onFinish(@NonNull Activity activity) {
        Logger.v("VASTPlayer", "Lifecycle event onDestroy received in VASTPlayer");
        // Pausing first means cleanUpActivity runs with playback already halted.
        player.pausePlayback(true);
        player.cleanUpActivity();
    }

    @Override
    public void onPause(@NonNull Activity activity) {
        Logger.v("VASTPlayer", "Lifecycle event onPause received in VASTPlayer");
        player.pausePlayback(true);
    }

    @Override
    public void onResume(@NonNull Activity activity) {
        Logger.v("VASTPlayer", "Lifecycle event onResume received in VASTPlayer");
        // onRestart and onResume both resume, so resumePlayback can be called twice in a row and
        // must tolerate repeated calls.
        player.resumePlayback(true);
    }

    @Override
    public void onRestart(@NonNull Activity activity) {
        Logger.v("VASTPlayer", "Lifecycle event onRestart received in VASTPlayer");
        player.resumePlayback(true);
    }

    @Override
    public void onStop(@NonNull Activity activity) {
        Logger.v("VASTPlayer", "Lifecycle event onStop received in VASTPlayer");
        player.pausePlayback(true);
    }

    @Override
    public void onSaveState(@NonNull Activity activity) {
        Logger.v("VASTPlayer", "Lifecycle event onBackPressed received in VASTPlayer");
        player.pausePlayback(true);
        player.cleanUpActivity();
    }
}
