/*
 * Sends one form-style HTTP POST built from a map of parameters on a background thread, and only
 * logs the status; there is no return value. Each key is written as is, its value is URL-encoded
 * as UTF-8, and the pairs are joined by ampersands in the map's iteration order. For example, {a:
 * "x y", b: "1"} becomes "a=x+y&b=1". Keys and values must be Strings, and a null value makes
 * URLEncoder.encode throw a NullPointerException. Only IOException is caught.
 */
package ru.evrivia.sdk.util;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import ru.evrivia.sdk.Evrivia;

final class PostRequestTask extends AsyncTask<Void, Void, Void> {

    final String url;
    final Map params;

    PostRequestTask(String url, Map params) {
        this.url = url;
        this.params = params;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        HttpURLConnection conn = null;
        Writer wr = null;
        try {
            Logger.v("NetworkTools", "Sending post request to URL: " + url);

            URL url = new URL(this.url);
            HttpURLConnection.setFollowRedirects(true);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout( Evrivia.getReqTimeout() );
            conn.setRequestProperty("Connection", "close");
            conn.setRequestMethod("POST");
            // setDoOutput(true) must come before getOutputStream, or writing a request body is
            // refused.
            conn.setDoOutput(true);
            wr = new OutputStreamWriter(conn.getOutputStream());
            // Write parameters
            Iterator itr = params.keySet().iterator();
            while (itr.hasNext()) {
                String key = (String) itr.next();
                wr.write(key + "=" + URLEncoder.encode((String) params.get(key), "UTF-8"));
                // The ampersand goes only between pairs, so there is no trailing separator, and an
                // empty map sends an empty body.
                if (itr.hasNext()) {
                    wr.write("&");
                }
            }
            // Flushing pushes the buffered characters into the connection before getResponseCode
            // completes the request.
            wr.flush();

            int responseCode = conn.getResponseCode();
            Logger.v("NetworkTools", "response code:" + responseCode + ", for URL:" + this.url);

            if (responseCode != HttpURLConnection.HTTP_OK) {
                Logger.e("NetworkTools", "Unsuccessful HTTP response (" + responseCode + ") on: " + this.url);
            }
        } catch (IOException ioe) {
            Logger.e("NetworkTools", "Couldn't send a request on : " + url + " " + ioe.getMessage() + ":" + ioe.toString());
        } finally {
            // The connection and the writer are released in separate try blocks, so a failure
            // closing one does not skip the other.
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    Logger.e("NetworkTools", "Couldn't close HTTP connection: " + e.getMessage(), e);
                }
            }
            if (wr != null) {
                try {
                    wr.close();
                } catch (IOException e) {
                    Logger.e("NetworkTools", "Couldn't close writer object: " + e.getMessage(), e);
                }
            }
        }
        return null;
    }

}
