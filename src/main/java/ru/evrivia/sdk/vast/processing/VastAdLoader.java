package ru.evrivia.sdk.vast.processing;

import android.os.AsyncTask;

import org.w3c.dom.Document;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.evrivia.sdk.ErrorType;
import ru.evrivia.sdk.SdkConstants;
import ru.evrivia.sdk.cache.EvriviaCache;
import ru.evrivia.sdk.events.AdListenerAdapter;
import ru.evrivia.sdk.util.Logger;
import ru.evrivia.sdk.util.NetworkUtils;
import ru.evrivia.sdk.util.TimeFormatter;
import ru.evrivia.sdk.vast.tracking.MediaFile;
import ru.evrivia.sdk.vast.tracking.VASTModel;

/**
 * Loads the VAST ads of the ad units: one load per unit at a time, none for
 * {@link SdkConstants#RETRY_DELAY_SECONDS} after the server had no ad for it.
 */
public class VastAdLoader {

    private static final String TAG = "VastAdLoader";

    private static VastAdLoader instance;

    /**
     * When each ad unit last had no fill, in {@link System#currentTimeMillis()} millis.
     */
    final Map noFillTimes = new HashMap();

    private long lastRequestId = 0;

    private VastAdLoader() {
    }

    public static synchronized VastAdLoader getInstance() {
        if (instance == null) {
            instance = new VastAdLoader();
        }
        return instance;
    }

    /**
     * Starts loading an ad for the ad unit; the listener hears the outcome.
     *
     * @return false when the request is refused: a load of the unit runs, or the unit had no fill
     * less than {@link SdkConstants#RETRY_DELAY_SECONDS} ago
     */
    public boolean requestAd(String adUnitId, AdListenerAdapter listener) {
        Long noFillTime = (Long) noFillTimes.get(adUnitId);
        if (noFillTime != null && System.currentTimeMillis() - noFillTime < SdkConstants.RETRY_DELAY_SECONDS * 1000L) {
            Logger.w(TAG, "Ad unit " + adUnitId + " had no fill less than " + SdkConstants.RETRY_DELAY_SECONDS + " seconds ago. Request refused");
            return false;
        }

        Long requestId = nextRequestId();
        if (!EvriviaCache.adLoadingStarted(adUnitId, requestId)) {
            Logger.w(TAG, "An ad for ad unit " + adUnitId + " is loading already. Request refused");
            return false;
        }

        Logger.d(TAG, Logger.formatRequestId(requestId) + "Requesting ad for ad unit " + adUnitId);
        new VastLoadTask(this, adUnitId, listener, requestId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    private synchronized Long nextRequestId() {
        lastRequestId = Math.max(lastRequestId + 1, System.currentTimeMillis());
        return lastRequestId;
    }

    String buildRequestUrl(String adUnitId) throws Exception {
        return SdkConstants.BASE_URL + SdkConstants.VAST_PATH + "?unit=" + URLEncoder.encode(adUnitId, "UTF-8")
                + NetworkUtils.buildQueryParams();
    }

    /**
     * Sends the VAST request, following up to {@link SdkConstants#MAX_REDIRECTS} redirects.
     *
     * @return the answer, or null when the server did not answer 200 (the listener is told)
     */
    String downloadVastXml(String url, AdListenerAdapter listener, Long requestId) throws Exception {
        for (int redirects = 0; redirects <= SdkConstants.MAX_REDIRECTS; redirects++) {
            Logger.v(TAG, Logger.formatRequestId(requestId) + "Sending VAST request: " + url);

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setConnectTimeout(SdkConstants.CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(SdkConstants.READ_TIMEOUT_MS);
                // Redirects are followed here, so a change of protocol is followed too
                connection.setInstanceFollowRedirects(false);

                int responseCode = connection.getResponseCode();
                if (responseCode >= 300 && responseCode < 400 && connection.getHeaderField("Location") != null) {
                    url = new URL(new URL(url), connection.getHeaderField("Location")).toString();
                    continue;
                }
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Logger.e(TAG, Logger.formatRequestId(requestId) + "Unsuccessful HTTP response (" + responseCode + ") on: " + url);
                    listener.notifyNotShow(ErrorType.ERROR_AD_LOAD_FAILED, "Unsuccessful HTTP response on VAST request: " + responseCode);
                    return null;
                }

                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
                return out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        }

        Logger.e(TAG, Logger.formatRequestId(requestId) + "Too many redirects on VAST request");
        listener.notifyNotShow(ErrorType.ERROR_AD_LOAD_FAILED, "Too many redirects on VAST request");
        return null;
    }

    /**
     * Builds the model of a VAST answer and selects its media file: the first progressive video.
     *
     * @throws VastException ERROR_NO_BANNER for the "nobanner" answer, ERROR_BAD_RESPONSE when the
     *                       answer is no XML or has no video to play
     */
    VASTModel parseVast(String response, Long requestId) throws VastException {
        if (VASTModel.NO_BANNER.equals(response.trim())) {
            throw new VastException(ErrorType.ERROR_NO_BANNER);
        }

        Document document = TimeFormatter.parseDocument(response, requestId);
        if (document == null) {
            throw new VastException(ErrorType.ERROR_BAD_RESPONSE);
        }

        VASTModel model = new VASTModel(document, requestId);
        List mediaFiles = model.getMediaFiles();
        if (mediaFiles != null) {
            for (Object item : mediaFiles) {
                MediaFile mediaFile = (MediaFile) item;
                if (mediaFile.getType() != null && mediaFile.getType().startsWith("video/")
                        && (mediaFile.getDelivery() == null || "progressive".equals(mediaFile.getDelivery()))) {
                    Logger.d(TAG, Logger.formatRequestId(requestId) + "Selected media file: " + mediaFile);
                    model.setSelectedMediaFile(mediaFile);
                    return model;
                }
            }
        }

        Logger.e(TAG, Logger.formatRequestId(requestId) + "VAST answer has no media file to play");
        throw new VastException(ErrorType.ERROR_BAD_RESPONSE);
    }

    /**
     * Applies the settings the server sends with the ad: log level and log filter.
     */
    void applyModelSettings(VASTModel model, Long requestId) {
        Logger.d(TAG, Logger.formatRequestId(requestId) + "Log level: " + model.getLogLevel() + ", log filter: " + model.getLogFilter());
        Logger.setLogSettings(model.getLogLevel(), model.getLogFilter());
    }
}
