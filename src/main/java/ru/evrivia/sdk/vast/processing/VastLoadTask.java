/*
 * Fetches a VAST XML response off the main thread and turns it into a cached model, then either
 * starts a media download or reports the ad as ready. doInBackground delegates to sendRequest,
 * which checks connectivity and downloads from a URL the owner builds from cacheKey. onPostExecute
 * hands the string to handleResponse, which parses it, caches the model, applies its settings and
 * then branches on whether the selected media file is already cached. The listener gets error,
 * no-fill, not-show or ready notifications along these paths, and every branch of handleResponse
 * except the media download clears the loading flag for cacheKey itself.
 */
package ru.evrivia.sdk.vast.processing;

import android.os.AsyncTask;

import ru.evrivia.sdk.ErrorType;
import ru.evrivia.sdk.cache.EvriviaCache;
import ru.evrivia.sdk.events.AdListenerAdapter;
import ru.evrivia.sdk.util.Logger;
import ru.evrivia.sdk.util.NetworkUtils;
import ru.evrivia.sdk.vast.tracking.VASTModel;

class VastLoadTask extends AsyncTask<Void, Void, String> {

    private static final String LOG_TAG = "VastAdLoader";

    final VastAdLoader owner;
    final AdListenerAdapter listener;
    final String cacheKey;
    final Long requestId;

    VastLoadTask(VastAdLoader owner, String cacheKey, AdListenerAdapter listener, Long requestId) {
        this.owner = owner;
        this.cacheKey = cacheKey;
        this.listener = listener;
        this.requestId = requestId;
    }

    @Override
    protected String doInBackground(Void... params) {
        return sendRequest(params);
    }

    protected String sendRequest(Void... params) {
        try {
            if (NetworkUtils.hasInternetConnection()) {
                return owner.downloadVastXml(owner.buildRequestUrl(cacheKey), listener, requestId);
            } else {
                // After this notification the method falls through and returns null, so
                // handleResponse only clears the loading flag without notifying again.
                listener.notifyError(ErrorType.ERROR_NO_NETWORK);
            }
        }
        catch (Exception e) {
            Logger.e(LOG_TAG, Logger.formatRequestId(requestId) + "Unexpected exception occurred while sending VAST request: ", e);
            listener.notifyNotShow(ErrorType.ERROR_AD_LOAD_FAILED, "Unexpected exception occurred while sending VAST request: " + e.getMessage());
            // Returning null here also routes handleResponse to its empty-response branch, which
            // clears the loading flag.
            return null;
        }
        // The loading flag for cacheKey stays set until handleResponse, or the media download it
        // starts, is done.

        return null;
    }

    @Override
    protected void onPostExecute(String vastString) {
        handleResponse(vastString);
    }

    protected void handleResponse(String response) {
        // A null or blank response only clears the loading flag; the failure paths in sendRequest
        // have already notified the listener before returning null.
        if (response == null || response.trim().isEmpty()) {
            EvriviaCache.adLoadingStopped(cacheKey);
            return;
        }

        try {
            VASTModel model = owner.parseVast(response, requestId);
            // The model is cached before settings are applied and before the media check; a later
            // step that throws drops it again.
            EvriviaCache.saveModel(cacheKey, model);
            owner.applyModelSettings(model, requestId);

            // Download the media file only when it is not cached yet
            if (!EvriviaCache.contains(model.getSelectedMediaFile().getId())) {
                new MediaDownloader(listener, model, this.cacheKey).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else {
                listener.notifyReady(model.getCost());
                EvriviaCache.adLoadingStopped(cacheKey);
            }
        } catch (VastException e) {
            Logger.e(LOG_TAG, Logger.formatRequestId(requestId) + "VASTException occurred. ErrorType: " + e.getErrorType());

            // ERROR_NO_BANNER is reported as a no-fill rather than as a failure to show.
            if (e.getErrorType() == ErrorType.ERROR_NO_BANNER) {
                listener.notifyNoFill();
                // Records the no-fill time in milliseconds for this cacheKey in the owner's shared
                // map.
                owner.noFillTimes.put(cacheKey, System.currentTimeMillis());
            }
            else
                listener.notifyNotShow(e.getErrorType(), "Couldn't build a VAST model");

            EvriviaCache.adLoadingStopped(cacheKey);

        } catch (Exception e) {
            Logger.e(LOG_TAG, Logger.formatRequestId(requestId) + "Unexpected exception occurred while processing VAST response: ", e);
            listener.notifyNotShow(ErrorType.ERROR_BAD_RESPONSE, "Unexpected exception occurred while processing VAST response: " + e.getMessage());
            // Unlike the VastException path, an unexpected failure also calls adDelivered for
            // cacheKey before the loading flag is cleared.
            EvriviaCache.adDelivered(cacheKey);
            EvriviaCache.adLoadingStopped(cacheKey);
        }
    }
}
