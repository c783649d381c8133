/*
 * Uploads finished log files from the logging directory on an AsyncTask background thread. Each
 * file that does not end in ".tmp" is sent as one gzip-compressed part of a multipart/form-data
 * POST. It is deleted from the device only when the server answers HTTP 200. Per-file I/O failures
 * are logged and the loop moves on, and a finally block releases the streams left open.
 */
package ru.evrivia.sdk.util;

import android.os.AsyncTask;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

import ru.evrivia.sdk.SdkConstants;

final class LogUploadTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... params) {
        FileInputStream fileInputStream = null;
        GZIPOutputStream zipStream = null;
        DataOutputStream outputStream = null;
        try {

            File loggingDir = Logger.getLoggingDir();

            File[] files = loggingDir.listFiles();
            // listFiles returns null when the directory is missing or cannot be read, so there is
            // nothing to upload.
            if (files == null) return null;

            for (File file : files) {
                // A ".tmp" name marks the log still being written, so it is left alone.
                if (file.getName().endsWith(".tmp")) {
                    Logger.v("Logger", "This is an active log. Ignoring it");
                    continue;
                }
                long start = System.currentTimeMillis();
                Logger.d("Logger", "Processing: " + file.getName());

                // This inner catch handles only IOException, so one file's network or read failure
                // does not stop the others. Any other exception reaches the outer catch and ends
                // the whole loop.
                try {
                    fileInputStream = new FileInputStream(file);

                    URL url = new URL("https://adv.adnetwork.example/appdata/");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(SdkConstants.LOAD_TIMEOUT_MS);
                    conn.setRequestProperty("Connection", "keep-alive");
                    // The boundary "*****" must match the delimiter lines written before and after
                    // the file data.
                    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "*****");

                    outputStream = new DataOutputStream(conn.getOutputStream());
                    outputStream.writeBytes("--" + "*****" + "\r\n");
                    // The part's file name gets ".gz" appended because its bytes are
                    // gzip-compressed, for example "app.log" is sent as "app.log.gz".
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"logFile\";" + "filename=\""
                            + file.getName() + ".gz" + "\"" + "\r\n");
                    // The empty line ends the part headers, and the compressed file data begins
                    // right after it.
                    outputStream.writeBytes("\r\n");

                    // The buffer is sized from the bytes available but capped at 1048576 (1 MiB).
                    // A 300 KB file gets a 300 KB buffer, while a 3 MB file is read in 1 MiB
                    // chunks.
                    int bytesAvailable = Math.min(fileInputStream.available(), 1048576);
                    byte[] buffer = new byte[bytesAvailable];
                    // The gzip stream wraps the same request body, so the compressed bytes follow
                    // the part headers directly.
                    zipStream = new GZIPOutputStream(outputStream);
                    int bytesRead = fileInputStream.read(buffer, 0, bytesAvailable);

                    // The loop ends when a read returns 0 or -1, which includes a read requested
                    // with length 0 once nothing is available. An empty file therefore writes no
                    // data, only the gzip header and trailer.
                    while (bytesRead > 0) {
                        // write the zipped file into the HTTP POST body
                        zipStream.write(buffer, 0, bytesRead);
                        bytesAvailable = Math.min(fileInputStream.available(), 1048576);
                        bytesRead = fileInputStream.read(buffer, 0, bytesAvailable);
                    }

                    // finish writes the gzip trailer without closing the body, so the closing
                    // boundary can still be written after it.
                    zipStream.finish();
                    zipStream.flush();

                    outputStream.writeBytes("\r\n");
                    outputStream.writeBytes("--" + "*****" + "--" + "\r\n");

                    // getResponseCode sends the request and waits for the status, so the logged
                    // time covers the whole upload.
                    Logger.i("Logger", "Log " + file.getName() + " was sent to server. Response code: " + conn.getResponseCode()
                            + " Operation took: " + (System.currentTimeMillis() - start) + " ms.");

                    // Any other status keeps the file in the directory.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        boolean isDeleted = file.delete();
                        if (!isDeleted) {
                            Logger.e("Logger", "Couldn't delete log file " + file.getName() + " from the device.");
                        } else {
                            Logger.d("Logger", "Log file " + file.getName() + " was deleted from the device.");
                        }
                    } else {
                        Logger.e("Logger", "Bad response on sending logs to adnetwork: " + conn.getResponseCode());
                    }
                    // Each file's streams and connection are released before the next file.
                    fileInputStream.close();
                    // Closing the gzip stream also closes the request body it wraps.
                    zipStream.close();
                    conn.disconnect();
                } catch (IOException e) {
                    Logger.e("Logger", "Exception raised while sending log file: " + file + " to server", e);
                }
            }
        } catch (Exception e) {
            Logger.e("Logger", "Unknown exception occurred", e);
        } finally {
            // These variables hold only the streams of the file handled last, including one
            // abandoned by an exception, and they are closed here.
            try {
                if (fileInputStream != null) fileInputStream.close();
                if (zipStream != null) zipStream.close();
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }
            } catch (IOException e) {
                Logger.e("Logger", "Couldn't release a resources after sending log files to server", e);
            }
        }
        return null;
    }
}
