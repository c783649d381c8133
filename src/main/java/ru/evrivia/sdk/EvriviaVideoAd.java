package ru.evrivia.sdk;

import android.app.Activity;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

import ru.evrivia.sdk.activity.FullScreenVideoActivity;
import ru.evrivia.sdk.cache.EvriviaCache;
import ru.evrivia.sdk.events.AdListenerAdapter;
import ru.evrivia.sdk.util.CallbackRegistry;
import ru.evrivia.sdk.util.Logger;
import ru.evrivia.sdk.util.NetworkUtils;
import ru.evrivia.sdk.vast.processing.VastAdLoader;
import ru.evrivia.sdk.vast.tracking.VASTModel;

/**
 * Evrivia video ad (integrable) implementation of {@link VideoAdAdapter}.
 */
public class EvriviaVideoAd implements VideoAdAdapter {
    /**
     * Tag used for every log line written by this class.
     */
    private static final String TAG = "EvriviaVideoAd";

    /**
     * {@code Activity} to be used for player to be printed on
     */
    private WeakReference<Activity> activityRef;

    private String adUnitId;
    private AdListenerAdapter listener;

    /**
     * Instantiates a new video ad with custom listener hooks.
     *
     * @param activity {@code Activity} to be used for player to be printed on
     * @param adUnitId id of a player
     * @param listener {@code AdListenerAdapter} to process after playback status
     */
    public EvriviaVideoAd(Activity activity, String adUnitId, AdListenerAdapter listener) {
        // The activity is held weakly so this ad does not keep it alive; startPlayer reads it back
        // with get() each time it is needed.
        this.activityRef = new WeakReference<>(activity);
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    /**
     * Instantiates a new video adf with default listener installed.
     *
     * @param activity {@code Activity} to be used for player to be printed on
     * @param adUnitId id of a player on this device
     */
    @SuppressWarnings("WeakerAccess")
    public EvriviaVideoAd(Activity activity, String adUnitId) {

        // The default listener takes null as its first argument and reports Evrivia network
        // demand in interstitial format for this ad unit.
        this(activity, adUnitId,
                /* Listener for Evrivia network demand */
                new AdListenerAdapter(
                        null,
                        DemandSource.EVRIVIA_NETWORK,
                        Format.INTERSTITIAL,
                        adUnitId,
                        activity
                )
        );
    }

    /**
     * Actually start player on <b>FullScreenVideoActivity</b>
     */
    private void startPlayer() {

        // The request id is read before the model is released from the cache. It keys the intent
        // extra and the callback registry alike.
        Long requestId = EvriviaCache.getAssignedRequest(adUnitId);
        Logger.v(TAG, Logger.formatRequestId(requestId) + "Starting player window...");

        /* Prepare player window */
        Intent openVideoCtrlActivity = new Intent(activityRef.get(), FullScreenVideoActivity.class);

        /* Load data from cache */
        VASTModel vastModel = EvriviaCache.releaseModel(adUnitId);

        openVideoCtrlActivity.putExtra(SdkConstants.EXTRA_VAST_MODEL, vastModel);
        openVideoCtrlActivity.putExtra(SdkConstants.EXTRA_AD_UNIT_ID, this.adUnitId);
        // The activity looks up its listener in CallbackRegistry with this id, so it must equal
        // the key registered below, before startActivity runs.
        openVideoCtrlActivity.putExtra(SdkConstants.EXTRA_REQUEST_ID, requestId);

        /* Register the listener for the player callbacks */
        CallbackRegistry.register(requestId, listener);

        /* Start player */
        activityRef.get().startActivity(openVideoCtrlActivity);
    }

    @Override
    public void destroyAdapter() {
        /* intentionally left blank */
    }

    /**
     * @return {@link BigDecimal#ZERO} if ad is not ready, cost of the cached ad otherwise
     */
    @Override
    public BigDecimal getCost() {

        // Without a cached ad no model is read and the cost is zero.
        if (!isAdReady()) {
            return BigDecimal.ZERO;
        }

        VASTModel model = EvriviaCache.restoreModel(adUnitId);

        return model.getCost();
    }

    /**
     * @return Demand source definition mapping of this adapter
     */
    @Override
    public DemandSource getDemandSource() {
        return this.listener.getDemandSource();
    }

    @Override
    public boolean isAdReady() {
        return EvriviaCache.isAdReady(adUnitId);
    }

    /**
     * Preload player data to cache.
     *
     * @return <b>true</b> if request for ad was processed successfully, <b>false</b> if it
     * cannot be processed
     */
    @Override
    public boolean loadAd() {

        // Before SDK initialization the request is refused and the listener is not notified.
        if (!Evrivia.isInitialized()) {
            Logger.e(TAG, "Evrivia was not properly initialized. Call Evrivia.initialize() first");
            return false;
        }

        VastAdLoader loader = VastAdLoader.getInstance();
        return loader.requestAd(adUnitId, listener);
    }

    /**
     * Check cache state, perform ad data loading if it was cleaned etc., so in any cases this
     * method tries to display interstitial video ad.
     *
     * @return <b>true</b> if actually ad could play on player form now, <b>false</b> for all cases
     * when unrecoverable error occurred player request, show etc.
     */
    @Override
    public boolean showAd() {

        boolean canShow = false;

        if (!Evrivia.isInitialized()) {
            Logger.e(TAG, "Evrivia was not properly initialized. Call Evrivia.initialize() first");
            return canShow;
        }

        // Without a connection the ad is not started, and the listener gets notifyError rather
        // than notifyNotShow.
        if (!NetworkUtils.hasInternetConnection()) {
            listener.notifyError(ErrorType.ERROR_NO_NETWORK);
            return canShow;
        }

        // When the cache holds no ad, loadAd is tried. The player starts as soon as either call
        // returns true.
        if (isAdReady() || loadAd()) {
            try {
                startPlayer();
                canShow = true;
            } catch (Exception ex) {
                // Any exception from startPlayer is reported as not shown and showAd returns
                // false. This includes an activity reference that has already been cleared.
                Logger.e(TAG,
                        Logger.formatRequestId(EvriviaCache.getAssignedRequest(adUnitId)) + "Unknown exception occurred",
                        ex);
                listener.notifyNotShow(ErrorType.ERROR_UNKNOWN, ex.getMessage());
            }
        }

        return canShow;
    }
}
