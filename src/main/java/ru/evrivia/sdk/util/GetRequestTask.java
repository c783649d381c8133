/*
 * Sends one HTTP GET to a URL on an AsyncTask background thread and only logs the outcome; the
 * response body is never read and nothing is passed back to the caller. The request id is
 * formatted into each log line so that all lines for one request share a prefix. The steps are:
 * build the connection, send it, log any response code other than 200, and disconnect in the
 * finally block.
 */
package ru.evrivia.sdk.util;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.evrivia.sdk.Evrivia;

/**
 * Each instance runs at most once through AsyncTask.execute, and its result is always null.
 */
final class GetRequestTask extends AsyncTask<Void, Void, Void> {

    final Long requestId;
    final String url;

    GetRequestTask(Long requestId, String url) {
        this.requestId = requestId;
        this.url = url;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        HttpURLConnection connection = null;
        try {
            Logger.v( "NetworkTools", Logger.formatRequestId( requestId ) + "Sending get request to URL: " + url);

            // This local url hides the field. A malformed string throws MalformedURLException,
            // which is an IOException and lands in the first catch below.
            URL url = new URL(this.url);
            // This is a static setter, so it changes the redirect default for every
            // HttpURLConnection the process creates afterwards.
            HttpURLConnection.setFollowRedirects(true);
            connection = (HttpURLConnection)url.openConnection();
            // The value from Evrivia.getReqTimeout is in milliseconds and limits only how long
            // connecting may take.
            connection.setConnectTimeout( Evrivia.getReqTimeout() );
            connection.setRequestProperty( "Connection", "close" );
            connection.setRequestMethod("GET");

            // This call sends the request and waits for the status line.
            int responseCode = connection.getResponseCode();
            Logger.v( "NetworkTools", Logger.formatRequestId( requestId ) + "response code:" + responseCode + ", for URL:"+this.url);

            // Any status other than 200, including 204, is logged as an error, and the request is
            // not retried.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Logger.e( "NetworkTools", Logger.formatRequestId( requestId ) + "Unsuccessful HTTP response (" + responseCode + ") on: " + this.url);
            }
        } catch (IOException ioe) {
            Logger.e("NetworkTools", Logger.formatRequestId( requestId ) + "Couldn't send a request on : " + url + " " + ioe.getMessage() + ":" + ioe.toString());
        } catch (Exception ex){
            Logger.e("NetworkTools", Logger.formatRequestId( requestId ) + "Unexpected exception occured while sending GET request on : " + url + " " + ex.getMessage() + ":" + ex.toString());
        }
        finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    Logger.e("NetworkTools", Logger.formatRequestId( requestId ) + "Couldn't close HTTP connection: " + e.getMessage(), e);
                }
            }
        }
        return null;
    }

}
