/*
 * Turns player events for an EvriviaNativeView into view state changes, listener notifications and
 * cache updates. On completion it reports the ad as shown, releases the ad with the learn-more
 * panel and pauses tracking. On error it reports the ad as not shown, marks the cached ad
 * delivered and hides the view. Expand and collapse pause and resume the view's visibility
 * tracker. A click on an expandable view hands the same model and the current position to
 * FullScreenVideoActivity.
 */
package ru.evrivia.sdk.nativead;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import ru.evrivia.sdk.DemandStatus;
import ru.evrivia.sdk.ErrorType;
import ru.evrivia.sdk.SdkConstants;
import ru.evrivia.sdk.activity.FullScreenVideoActivity;
import ru.evrivia.sdk.cache.EvriviaCache;
import ru.evrivia.sdk.events.PlayerEventListener;
import ru.evrivia.sdk.ui.SwipeDirection;
import ru.evrivia.sdk.util.CallbackRegistry;
import ru.evrivia.sdk.util.Logger;
import ru.evrivia.sdk.vast.tracking.VASTModel;

/**
 * Player events for EvriviaNativeView. model is the one the player was built from and the one
 * passed to full screen.
 */
class AdPlayerCallback implements PlayerEventListener {

    final VASTModel model;

    final EvriviaNativeView view;

    AdPlayerCallback(EvriviaNativeView view, VASTModel model) {
        this.view  = view;
        this.model = model;
    }

    @Override
    public void onBeforeStart() {
        view.fadeIn(view.player);
        view.player.refreshScreenUI(view.width, view.height);
    }

    @Override
    public void onCollapse() {
        view.visibilityTracker.resume();
    }

    @Override
    public void onComplete(DemandStatus status) {
        Logger.d("EvriviaNativeView", "onComplete receibed with status: " + status);
        // Every status except CLOSE is reported to the listener as shown. COMPLETE also tells the
        // player that its video finished before the release.
        if (DemandStatus.CLOSE == status) {
            throw new IllegalStateException("Close action shouldn't be invoked in native format.");
        }
        if (DemandStatus.COMPLETE == status && view.player != null) view.player.onVideoCompleted();
        view.eventDispatcher.notifyShown(status);
        // releaseAd(true, true) tears the player down, pauses tracking and marks the ad delivered,
        // so the next visible pass in startVideo needs a new cached ad or requests a load. The
        // pause below also runs when player is null, a case in which releaseAd does nothing.
        view.releaseAd(true, true);
        Logger.processLogSending(false);
        view.visibilityTracker.pause();
    }

    @Override
    public void onError(ErrorType type, String message, Throwable cause) {
        view.eventDispatcher.notifyNotShow(type, message);
        Logger.processLogSending(true);
        EvriviaCache.adDelivered(view.adUnitId);
        // The player is not released here. The view is only hidden, after the listener has been
        // told.
        view.setVisibility(View.GONE);
    }

    @Override
    public void onExpand() {
        view.visibilityTracker.pause();
    }

    @Override
    public void onPlayerClick() {
        if (view.expandable) {
            // Continue the ad in full screen from the current position
            Intent intent = new Intent(((Activity) view.activityRef.get()).getApplicationContext(), FullScreenVideoActivity.class);
            intent.putExtra(SdkConstants.EXTRA_VAST_MODEL, model);
            intent.putExtra(SdkConstants.EXTRA_AD_UNIT_ID, view.adUnitId);
            // The position is read before releaseAd below tears the player down. The dispatcher is
            // registered under the same request id that goes into the intent.
            intent.putExtra(SdkConstants.EXTRA_PLAYER_POSITION, view.player.getCurrentVideoPosition());
            intent.putExtra(SdkConstants.EXTRA_REQUEST_ID, EvriviaCache.getAssignedRequest(view.adUnitId));
            CallbackRegistry.register(EvriviaCache.getAssignedRequest(view.adUnitId), view.eventDispatcher);
            // This is a release without the learn-more panel: tracking pauses and the cached ad is
            // marked delivered before the new ad session starts.
            view.releaseAd(true, false);
            EvriviaCache.startAdSession(view.adUnitId);
            ((Activity) view.activityRef.get()).startActivity(intent);
        }
    }

    @Override
    public void onPlayerSwipped(SwipeDirection direction) {
        view.eventDispatcher.notifySwipe(direction);
    }
}
