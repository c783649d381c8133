package ru.evrivia.sdk.vast.processing;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.evrivia.sdk.ErrorType;
import ru.evrivia.sdk.SdkConstants;
import ru.evrivia.sdk.cache.EvriviaCache;
import ru.evrivia.sdk.events.AdListenerAdapter;
import ru.evrivia.sdk.util.Logger;
import ru.evrivia.sdk.util.NetworkUtils;
import ru.evrivia.sdk.vast.tracking.MediaFile;
import ru.evrivia.sdk.vast.tracking.VASTModel;

/**
 * Downloads the selected media file of a model into the media cache, then tells the listener the
 * ad is ready. When the download is estimated to take longer than the limit, the listener hears
 * onMediaLoading first.
 */
class MediaDownloader extends AsyncTask<Void, Void, Exception> {

    private static final String TAG = "MediaDownloader";

    final AdListenerAdapter listener;
    final VASTModel model;
    final String cacheKey;

    MediaDownloader(AdListenerAdapter listener, VASTModel model, String cacheKey) {
        this.listener = listener;
        this.model = model;
        this.cacheKey = cacheKey;
    }

    @Override
    protected Exception doInBackground(Void... params) {
        MediaFile mediaFile = model.getSelectedMediaFile();
        Long requestId = EvriviaCache.getAssignedRequest(cacheKey);
        try {
            if (mediaFile.getBitrate() != null && !NetworkUtils.isWithinDownloadLimit(model)) {
                listener.notifyMediaLoading("Media file download takes longer than " + SdkConstants.LOAD_TIMEOUT_MS + " ms");
            }
            Logger.d(TAG, Logger.formatRequestId(requestId) + "Downloading media file: " + mediaFile.getValue());

            HttpURLConnection connection = (HttpURLConnection) new URL(mediaFile.getValue()).openConnection();
            try {
                connection.setConnectTimeout(SdkConstants.CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(SdkConstants.READ_TIMEOUT_MS);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new Exception("Unsuccessful HTTP response (" + connection.getResponseCode() + ") on: " + mediaFile.getValue());
                }
                // Written aside first, so a broken download never counts as cached
                File target = EvriviaCache.getMediaFile(mediaFile.getId());
                target.getParentFile().mkdirs();
                File part = new File(target.getPath() + ".part");
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                out.close();
                in.close();
                if (!part.renameTo(target)) {
                    throw new Exception("Couldn't move downloaded media file to " + target);
                }
            } finally {
                connection.disconnect();
            }
            return null;
        } catch (Exception e) {
            Logger.e(TAG, Logger.formatRequestId(requestId) + "Couldn't download media file", e);
            return e;
        }
    }

    @Override
    protected void onPostExecute(Exception error) {
        if (error == null) {
            listener.notifyReady(model.getCost());
        } else {
            listener.notifyNotShow(ErrorType.ERROR_AD_LOAD_FAILED, "Couldn't download media file: " + error.getMessage());
        }
        EvriviaCache.adLoadingStopped(cacheKey);
    }
}
