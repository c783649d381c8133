package ru.evrivia.sdk.cache;

import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import ru.evrivia.sdk.Evrivia;
import ru.evrivia.sdk.SdkConstants;
import ru.evrivia.sdk.util.Logger;
import ru.evrivia.sdk.vast.tracking.VASTModel;

/**
 * Cache of loaded ads, keyed by ad unit id. A model is kept as a file in the cache directory,
 * written with the id of its selected media file, and expires {@link SdkConstants#CACHE_TTL_MS}
 * after it was saved; media files live in {@link SdkConstants#MEDIA_CACHE_DIR}, named by their
 * media file id. An ad is ready when its model is there and its media file too.
 */
public class EvriviaCache {

    private static final String TAG = "EvriviaCache";

    /**
     * Request id of the latest load of each ad unit.
     */
    private static final Map<String, Long> assignedRequests = new HashMap<>();
    /**
     * Ad units whose load runs.
     */
    private static final Map<String, Long> loadingRequests = new HashMap<>();
    /**
     * Start of each ad unit's ad session, in {@link SystemClock#elapsedRealtime()} millis.
     */
    private static final Map<String, Long> adSessions = new HashMap<>();

    private static File getModelFile(String adUnitId) {
        return new File(Evrivia.getContext().getCacheDir(), "vast_" + adUnitId);
    }

    /**
     * @return where the media file with this id is kept
     */
    public static File getMediaFile(String mediaFileId) {
        return new File(new File(Evrivia.getContext().getCacheDir(), SdkConstants.MEDIA_CACHE_DIR), mediaFileId);
    }

    /**
     * Marks a load of the ad unit as running and assigns it the request id.
     *
     * @return false, assigning nothing, when a load of the ad unit already runs
     */
    public static synchronized boolean adLoadingStarted(String adUnitId, Long requestId) {
        if (loadingRequests.containsKey(adUnitId)) {
            return false;
        }
        loadingRequests.put(adUnitId, requestId);
        assignedRequests.put(adUnitId, requestId);
        return true;
    }

    public static synchronized void adLoadingStopped(String adUnitId) {
        loadingRequests.remove(adUnitId);
    }

    /**
     * @return request id of the latest load of the ad unit, null when there was none
     */
    public static synchronized Long getAssignedRequest(String adUnitId) {
        return assignedRequests.get(adUnitId);
    }

    public static synchronized void saveModel(String adUnitId, VASTModel model) {
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(getModelFile(adUnitId)));
            out.writeObject(model);
        } catch (Exception e) {
            Logger.e(TAG, Logger.formatRequestId(getAssignedRequest(adUnitId)) + "Couldn't save VAST model of ad unit " + adUnitId, e);
        } finally {
            close(out);
        }
    }

    /**
     * @return the cached model of the ad unit with its media file selected again, null when
     * there is none or it has expired (an expired model is removed)
     */
    public static synchronized VASTModel restoreModel(String adUnitId) {
        File file = getModelFile(adUnitId);
        if (!file.exists()) {
            return null;
        }
        if (file.lastModified() + SdkConstants.CACHE_TTL_MS < System.currentTimeMillis()) {
            Logger.d(TAG, "Cached VAST model of ad unit " + adUnitId + " has expired");
            file.delete();
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            return (VASTModel) in.readObject();
        } catch (Exception e) {
            Logger.e(TAG, "Couldn't read cached VAST model of ad unit " + adUnitId, e);
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Takes the model out of the cache, so it is shown once.
     */
    public static synchronized VASTModel releaseModel(String adUnitId) {
        VASTModel model = restoreModel(adUnitId);
        getModelFile(adUnitId).delete();
        return model;
    }

    /**
     * @return true when the ad unit has an unexpired model whose media file is cached
     */
    public static synchronized boolean isAdReady(String adUnitId) {
        return getReadyModel(adUnitId) != null;
    }

    /**
     * @return the unexpired model of the ad unit when its media file is cached, else null
     */
    public static synchronized VASTModel getReadyModel(String adUnitId) {
        VASTModel model = restoreModel(adUnitId);
        return model != null && model.getSelectedMediaFile() != null && contains(model.getSelectedMediaFile().getId()) ? model : null;
    }

    /**
     * @return true when the media file with this id is cached
     */
    public static boolean contains(String mediaFileId) {
        return getMediaFile(mediaFileId).exists();
    }

    /**
     * The ad of the unit was shown (or failed): its model is dropped.
     */
    public static synchronized void adDelivered(String adUnitId) {
        Logger.d(TAG, Logger.formatRequestId(getAssignedRequest(adUnitId)) + "Ad of ad unit " + adUnitId + " delivered");
        getModelFile(adUnitId).delete();
    }

    public static synchronized void startAdSession(String adUnitId) {
        adSessions.put(adUnitId, SystemClock.elapsedRealtime());
    }

    /**
     * @return seconds since the ad session of the unit started, 0 when none was started
     */
    public static synchronized long getAdSessionLength(String adUnitId) {
        Long start = adSessions.get(adUnitId);
        return start == null ? 0L : (SystemClock.elapsedRealtime() - start) / 1000L;
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                Logger.e(TAG, "Couldn't close cache file", e);
            }
        }
    }
}
