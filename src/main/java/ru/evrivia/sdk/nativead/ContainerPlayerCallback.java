/*
 * Turns player events for one NativeAdContainer into container changes and notifications. On
 * completion it reports the ad as shown, releases the player with the learn-more panel and calls
 * onCompleted on the container's VideoStateListener. Errors are only reported. Expand and collapse
 * pause and resume the container's tracker. A click on an expandable container sends the model,
 * position and request id to FullScreenVideoActivity, then releases and hides the inline player
 * and calls onPaused. Swipes are ignored.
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
import ru.evrivia.sdk.ui.Size;
import ru.evrivia.sdk.ui.SwipeDirection;
import ru.evrivia.sdk.util.CallbackRegistry;
import ru.evrivia.sdk.util.Logger;
import ru.evrivia.sdk.vast.tracking.VASTModel;

/**
 * Player events for one NativeAdContainer. adUnitId is the key for cache and request-id lookups.
 */
class ContainerPlayerCallback implements PlayerEventListener {

    final VASTModel model;

    final String adUnitId;

    final NativeAdContainer container;

    ContainerPlayerCallback(NativeAdContainer container, VASTModel model, String adUnitId) {
        this.container = container;
        this.model     = model;
        this.adUnitId  = adUnitId;
    }

    @Override
    public void onBeforeStart() {
        container.fadeIn(container.contentView);
        // The container records only a width, so the surface size is asked for with that width and
        // 0. The layout is then refreshed with the width and the returned height.
        Size size = container.player.calculateSurfaceSize(container.width, 0);
        container.player.refreshScreenUI(container.width, size.getHeight());
    }

    @Override
    public void onCollapse() {
        container.visibilityTracker.resume();
    }

    @Override
    public void onComplete(DemandStatus status) {
        if (DemandStatus.CLOSE == status) {
            throw new IllegalStateException("Close action shouldn't be invoked on native player");
        }
        if (DemandStatus.COMPLETE == status && container.player != null) container.player.onVideoCompleted();
        container.eventDispatcher.notifyShown(status);
        // NativeAdContainer.releaseAd does not mark the cached ad delivered. When the callback is
        // an AdapterStateListener, the onCompleted call below does that and clears adInProgress.
        container.releaseAd(true, true);
        Logger.processLogSending(false);
        container.callback.onCompleted();
    }

    @Override
    public void onError(ErrorType type, String reason, Throwable cause) {
        // Unlike EvriviaNativeView, an error here does not mark the cached ad delivered and does
        // not hide the container.
        container.eventDispatcher.notifyNotShow(type, reason);
    }

    @Override
    public void onExpand() {
        container.visibilityTracker.pause();
    }

    @Override
    public void onPlayerClick() {
        if (container.expandable) {
            // Continue the ad in full screen and hide the inline player
            Intent intent = new Intent(((Activity) container.activityRef.get()).getApplicationContext(), FullScreenVideoActivity.class);
            intent.putExtra(SdkConstants.EXTRA_VAST_MODEL, model);
            intent.putExtra(SdkConstants.EXTRA_AD_UNIT_ID, adUnitId);
            intent.putExtra(SdkConstants.EXTRA_PLAYER_POSITION, container.player.getCurrentVideoPosition());
            intent.putExtra(SdkConstants.EXTRA_REQUEST_ID, EvriviaCache.getAssignedRequest(adUnitId));
            CallbackRegistry.register(EvriviaCache.getAssignedRequest(adUnitId), container.eventDispatcher);
            ((Activity) container.activityRef.get()).startActivity(intent);
            // Unlike EvriviaNativeView, full screen starts before the inline player is released,
            // and no new ad session is started. The position was read first, while the player
            // still existed.
            container.releaseAd(true, false);
            // Removing the views detaches the released player, and GONE hides the slot. startAd
            // makes the slot visible again when it adds a new player.
            container.videoContainer.removeAllViews();
            container.videoContainer.setVisibility(View.GONE);
            // With an AdapterStateListener as the callback, this clears adInProgress.
            container.callback.onPaused();
        }
    }

    @Override
    public void onPlayerSwipped(SwipeDirection direction) {
    }
}
