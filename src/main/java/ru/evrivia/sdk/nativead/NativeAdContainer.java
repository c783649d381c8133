/*
 * Runs one inline ad slot inside a layout supplied by the app. create inflates the binder's layout
 * and finds the LinearLayout that will hold the player. It then tracks the whole content view with
 * a VisibilityTracker whose listener is ContainerVisibilityListener. startAd puts a VastPlayerView
 * for a given model into that slot. ContainerPlayerCallback and ContainerVisibilityListener act on
 * the package-private fields player, videoContainer, visibilityTracker and callback. The owning
 * VideoStateListener hears onResumed from startAd, and onCompleted or onPaused from the player
 * callback. destroy stops the tracker.
 */
package ru.evrivia.sdk.nativead;

import android.app.Activity;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import ru.evrivia.sdk.cache.EvriviaCache;
import ru.evrivia.sdk.events.AdListenerAdapter;
import ru.evrivia.sdk.ui.VastPlayerView;
import ru.evrivia.sdk.util.Logger;
import ru.evrivia.sdk.vast.tracking.VASTModel;

public class NativeAdContainer {

    public static final String TAG = "NativeAdContainer";

    @Nullable
    View contentView;

    @Nullable
    LinearLayout videoContainer;

    VastPlayerView player;

    VisibilityTracker visibilityTracker;

    WeakReference activityRef;

    AdListenerAdapter eventDispatcher;

    /**
     * Taken from parent.getWidth() when create ran and never updated. It is 0 if the parent had
     * not been laid out yet. It sizes both the video slot and the player surface.
     */
    int width = 0;

    VideoStateListener callback;

    /**
     * create overwrites this default, and startAd overwrites it again when the model carries a
     * non-null setting.
     */
    boolean autoSound = true;

    boolean expandable = true;

    /**
     * Instances come only from create, which fills every field before returning.
     */
    private NativeAdContainer() {
        super();
    }

    static NativeAdContainer create(@NonNull Activity activity, @NonNull NativeVideoLayoutBinder nativeFormatBinder, @NonNull ViewGroup parent, @NonNull AdListenerAdapter eventDispatcher,
            boolean expandMode, boolean hasAudio, @NonNull VideoStateListener callback) {
        NativeAdContainer container = new NativeAdContainer();
        // Either caught failure makes create return null. Inflation and the cast happen before the
        // tracker is built, so those failures leave no tracker or timer running.
        try {
            container.activityRef = new WeakReference<>(activity);
            LayoutInflater inflater = LayoutInflater.from(activity.getApplicationContext());
            // attachToRoot is false, so the parent only supplies layout params. The caller must
            // add getContentView() to its own hierarchy.
            container.contentView = inflater.inflate(nativeFormatBinder.getLayoutId(), parent, false);
            container.contentView.setBackgroundColor(Color.TRANSPARENT);
            container.eventDispatcher = eventDispatcher;
            container.videoContainer = (LinearLayout) container.contentView.findViewById(nativeFormatBinder.getVideoContainerId());
            container.videoContainer.setBackgroundColor(Color.TRANSPARENT);
            container.callback = callback;
            container.width = parent.getWidth();
            container.expandable = expandMode;
            container.autoSound = hasAudio;
            container.visibilityTracker = new VisibilityTracker(activity, 50);
            container.visibilityTracker.setListener(new ContainerVisibilityListener(container));
            // The whole inflated layout is tracked, not just the video slot, so visibility of the
            // full ad layout drives playback.
            container.visibilityTracker.track(container.getContentView());
            // The slot takes the parent's width and wraps the player's height. It stays GONE until
            // startAd adds a player.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(container.width, ViewGroup.LayoutParams.WRAP_CONTENT);
            container.videoContainer.setLayoutParams(layoutParams);
            container.videoContainer.setVisibility(View.GONE);
            return container;
        } catch (InflateException exc) {
            Logger.e(TAG, "Couldn't create main layout for ad by provided id: " + nativeFormatBinder.getLayoutId());
        } catch (ClassCastException exc) {
            Logger.e(TAG, "Incorrect type of player container (" + nativeFormatBinder.getVideoContainerId() + ") defined "
                    + "in provided layout. It show be LinearLayout type.");
        }
        return null;
    }

    /**
     * An 800 ms fade-in. ContainerPlayerCallback applies it to contentView before playback starts.
     */
    final void fadeIn(View view) {
        Animation animation = new AlphaAnimation(0, 1);
        animation.setDuration(800L);
        view.startAnimation(animation);
    }

    /**
     * With release false this only pauses. True also pauses tracking and tears
     * the player down, and showLearnMore adds the learn-more panel. The cached ad is not marked
     * delivered here.
     */
    void releaseAd(boolean release, boolean showLearnMore) {
        // With no player this does nothing.
        if (player != null) {
            player.pausePlayback(!release);
            if (release) {
                visibilityTracker.pause();
                player.onActivityDestroyed();
                if (showLearnMore) {
                    player.showLearnMorePanel();
                }
            }
        }
    }

    private void fadeOut(View view) {
        Animation animation = new AlphaAnimation(1, 0);
        animation.setDuration(800L);
        animation.setAnimationListener(new FadeOutListener(this));
        view.startAnimation(animation);
    }

    public View getContentView() {
        return contentView;
    }

    void startAd(@NonNull VASTModel model, String adUnitId) {
        // An existing player is destroyed and removed first, so the slot never holds more than one
        // player.
        if (player != null) {
            player.onActivityDestroyed();
            videoContainer.removeAllViews();
        }

        // A null setting in the model keeps the value passed to create.
        Boolean autoSound = model.getAutoSound();
        if (autoSound != null && this.autoSound != autoSound) {
            Logger.d(TAG, "Auto sound setting received from model overlapped existing one. New autoSound option is: " + autoSound);
            this.autoSound = autoSound;
        }
        Boolean expandable = model.getExpandable();
        if (expandable != null && this.expandable != expandable) {
            Logger.d(TAG, "Expandable setting received from model overlapped existing one. New expandable setting is: " + expandable);
            this.expandable = expandable;
        }

        // Player behaviour flags derived from the sound and expand settings
        int specificBehaviour = (this.autoSound ? 0 : 32) | (this.expandable ? (model.isCostPerAction() ? 2 : 0)
                : 6);

        // adUnitId serves both as the ad unit and as the key for the request id. Flags example:
        // sound on and not expandable gives 0 | 6 = 6.
        player = new VastPlayerView((Activity) activityRef.get(), new ContainerPlayerCallback(this, model, adUnitId), adUnitId, this.autoSound, model, 0, specificBehaviour,
                "nativeList", EvriviaCache.getAssignedRequest(adUnitId));
        // This is called before the player is attached. With an AdapterStateListener it sets
        // adInProgress to true.
        callback.onResumed();
        videoContainer.addView(player);
        // Reverses the GONE set by create or by a click into full screen.
        videoContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Only stops visibility tracking; the player is not released here.
     */
    public void destroy() {
        if (visibilityTracker != null) {
            visibilityTracker.destroy();
        }
    }
}
