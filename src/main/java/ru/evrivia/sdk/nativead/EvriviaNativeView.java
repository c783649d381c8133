/*
 * A RelativeLayout that plays a cached VAST ad inline whenever at least half of it is on screen.
 * The constructor tracks the view itself with a VisibilityTracker and registers an
 * AdLifecycleListener. Tracker results arrive in onVisibilityChanged, which pauses playback for
 * hidden views and calls startVideo for visible ones. startVideo builds a VastPlayerView from the
 * cached model, or requests a load when there is none. AdPlayerCallback sends player events back
 * through releaseAd, fadeIn and the shared fields player, width, height, expandable and
 * eventDispatcher. showAd never plays; only visibility starts playback.
 */
package ru.evrivia.sdk.nativead;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.List;

import ru.evrivia.sdk.Evrivia;
import ru.evrivia.sdk.DemandSource;
import ru.evrivia.sdk.Format;
import ru.evrivia.sdk.VideoAdAdapter;
import ru.evrivia.sdk.cache.EvriviaCache;
import ru.evrivia.sdk.events.ActivityLifecycleCallbacks;
import ru.evrivia.sdk.events.ActivityLifecycleDispatcher;
import ru.evrivia.sdk.events.AdListenerAdapter;
import ru.evrivia.sdk.events.EvriviaAdListener;
import ru.evrivia.sdk.ui.VastPlayerView;
import ru.evrivia.sdk.util.Logger;
import ru.evrivia.sdk.vast.processing.VastAdLoader;
import ru.evrivia.sdk.vast.tracking.VASTModel;

public class EvriviaNativeView extends RelativeLayout implements VideoAdAdapter, VisibilityListener {

    private static final String TAG = "EvriviaNativeView";

    /**
     * The constructor sets this, and startVideo replaces it when the cached model carries its own
     * expandable setting.
     */
    boolean expandable = false;

    /**
     * The constructor sets this, and startVideo replaces it when the cached model carries its own
     * auto-sound setting.
     */
    private boolean autoSound = true;

    /**
     * This is the last size from onSizeChanged. AdPlayerCallback.onBeforeStart lays out a new
     * player with it.
     */
    int width = 0, height = 0;

    VisibilityTracker visibilityTracker;

    /**
     * Each time a player or full-screen intent is built, this is read with get() and cast to
     * Activity.
     */
    WeakReference activityRef;

    VastPlayerView player;

    private ActivityLifecycleCallbacks lifecycleListener;

    /**
     * Reports to the app's EvriviaAdListener. It is also passed to VastAdLoader in loadAd and
     * registered for full-screen playback.
     */
    AdListenerAdapter eventDispatcher;

    String adUnitId;

    public EvriviaNativeView(Activity activity, String adUnitId, final EvriviaAdListener eventListener) {
        this(activity, adUnitId, eventListener, false);
    }

    public EvriviaNativeView(Activity activity, String adUnitId, final EvriviaAdListener eventListener, final boolean expandable) {
        this(activity, adUnitId, eventListener, expandable, true);
    }

    public EvriviaNativeView(Activity activity, String adUnitId, final EvriviaAdListener eventListener, final boolean expandable, final boolean isAudioInitiallyAvailable) {
        super(activity);
        activityRef = new WeakReference<>(activity);
        this.adUnitId = adUnitId;
        eventDispatcher = new AdListenerAdapter(eventListener, DemandSource.EVRIVIA_NETWORK, Format.NATIVE, adUnitId, activity);
        this.expandable = expandable;
        this.autoSound = isAudioInitiallyAvailable;
        // The tracker calls scheduleCheck on every draw of the activity's window. 50 is the
        // minimum visible percent handed to each check.
        visibilityTracker = new VisibilityTracker(activity, 50);
        visibilityTracker.setListener(this);
        visibilityTracker.track(this);
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        setBackgroundColor(Color.TRANSPARENT);
        lifecycleListener = new AdLifecycleListener(this, activity);
        // destroyAdapter undoes this registration and destroys the tracker.
        ActivityLifecycleDispatcher.getInstance().register(lifecycleListener);
    }

    /**
     * A new player is built only when there is none or the last one completed; otherwise the
     * existing player resumes. With no cached ad, a load is requested instead. volumeLevel becomes
     * the player volume level.
     */
    private void startVideo(long volumeLevel) {
        if (isAdReady()) {
            if (player == null || player.isCompleted()) {
                long adSessionLength = EvriviaCache.getAdSessionLength(adUnitId);
                // The length is compared with 300, which the log line reports as seconds. A
                // session of 301 drops the cached ad and requests a new one, while 300 still
                // builds a player.
                if (adSessionLength > 300L) {
                    EvriviaCache.adDelivered(adUnitId);
                    Logger.i(TAG, "AdSession length is: " + adSessionLength + " seconds which exceeds maximum: 300 Existing ad session will be invalidated");
                    loadAd();
                } else {
                    Logger.v(TAG, "startVideo called and videoPlayer is null");
                    // Clears a completed player before the new one is added.
                    removeAllViews();
                    VASTModel model = EvriviaCache.restoreModel(adUnitId);
                    // A null setting in the model keeps the current value; only a non-null value
                    // that differs replaces it.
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
                    // The behaviour flags combine the sound and expand settings. Sound off with an
                    // expandable cost-per-action model gives 32 | 2 = 34. Sound on with expandable
                    // off gives 0 | 6 = 6.
                    player = new VastPlayerView((Activity) activityRef.get(), new AdPlayerCallback(this, model), adUnitId, this.autoSound, model, 0, specificBehaviour,
                            "nativeView", EvriviaCache.getAssignedRequest(adUnitId));
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    addView(player, layoutParams);
                }
            }
            // This covers both a newly built player and an existing unfinished one. After the
            // reload branch, a completed player is left as it is.
            if (player != null && !player.isCompleted()) {
                player.setVolumeLevel(volumeLevel);
                player.resumePlayback(true);
            }
        } else {
            Logger.v(TAG, "StartVideo called but ad is not ready");
            loadAd();
        }
    }

    /**
     * An 800 ms alpha fade from 0 to 1. AdPlayerCallback.onBeforeStart applies it to the player.
     */
    void fadeIn(View view) {
        Animation animation = new AlphaAnimation(0, 1);
        animation.setDuration(800L);
        view.startAnimation(animation);
    }

    /**
     * Always pauses. With release false it only pauses. With true it also stops tracking, tears
     * the player down and marks the cached ad delivered, so the next visible pass needs a new ad.
     * showLearnMore adds the learn-more panel.
     */
    final void releaseAd(boolean release, boolean showLearnMore) {
        // With no player this does nothing, so the cached ad is not marked delivered either.
        if (player != null) {
            player.pausePlayback(!release);
            if (release) {
                Logger.d(TAG, Logger.formatRequestId(EvriviaCache.getAssignedRequest(adUnitId)) + "Releasing storedADid for ad unit: " + adUnitId);
                visibilityTracker.pause();
                player.onActivityDestroyed();
                if (showLearnMore) {
                    player.showLearnMorePanel();
                }
                EvriviaCache.adDelivered(adUnitId);
            }
        }
    }

    @Override
    public void destroyAdapter() {
        ActivityLifecycleDispatcher.getInstance().unregister(lifecycleListener);
        visibilityTracker.destroy();
    }

    @Override
    public BigDecimal getCost() {
        return isAdReady() ? EvriviaCache.restoreModel(adUnitId).getCost() : BigDecimal.ZERO;
    }

    @Override
    public DemandSource getDemandSource() {
        return DemandSource.EVRIVIA_NETWORK;
    }

    @Override
    public boolean isAdReady() {
        return EvriviaCache.isAdReady(adUnitId);
    }

    @Override
    public boolean loadAd() {
        boolean result;
        if (!Evrivia.isInitialized()) {
            Logger.e(TAG, "Evrivia was not properly initialized. Call Evrivia.initialize() first");
            result = false;
        } else {
            result = VastAdLoader.getInstance().requestAd(adUnitId, eventDispatcher);
        }
        return result;
    }

    /**
     * Only re-enables tracking and clears the pending flag. Playback restarts when a later check
     * reports the view as visible. This pairs with sendToBottom.
     */
    public void moveOnTop() {
        visibilityTracker.resume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (player != null) {
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;
        if (player != null) {
            player.refreshScreenUI(width, height);
        }
    }

    @Override
    public void onVisibilityChanged(List visibleViews, List hiddenViews) {
        if (hiddenViews.size() > 0) {
            releaseAd(false, false);
        }
        if (visibleViews.size() > 0) {
            startVideo((((VisibleViewInfo) visibleViews.get(0)).getVisiblePercent() - 50L) * 2L);
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus) {
        if (hasWindowFocus && player != null && player.isCompleted()) {
            player.bringToFront();
            player.showLearnMorePanel();
        }
    }

    /**
     * Pauses playback without releasing the player, then stops tracking so visibility checks do
     * not restart the player until moveOnTop.
     */
    public void sendToBottom() {
        releaseAd(false, false);
        visibilityTracker.pause();
    }

    @Override
    public boolean showAd() {
        if (!Evrivia.isInitialized()) {
            Logger.e(TAG, "Evrivia was not properly initialized. Call Evrivia.initialize() first");
        } else {
            Logger.w(TAG, "You should not call showAd() directly for EvriviaNativeView. Instead just make the view visible and an ad will be started automatically.");
            eventDispatcher.notifyPostponed();
        }
        return false;
    }
}
