/*
 * Static helpers that read the device's connectivity through ConnectivityManager, estimate media
 * download time from the connection's kbps, and build request URLs for the ad server's host.
 * Request URLs are checked against Patterns.WEB_URL and then handed to GetRequestTask or
 * PostRequestTask. buildQueryParams gathers app, device, network and optional location values, and
 * sendTimeoutRequest appends them to its URL.
 */
package ru.evrivia.sdk.util;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;

import java.util.Map;

import ru.evrivia.sdk.Evrivia;
import ru.evrivia.sdk.DemandSource;
import ru.evrivia.sdk.Format;
import ru.evrivia.sdk.SdkConstants;
import ru.evrivia.sdk.wifi.LocationProvider;
import ru.evrivia.sdk.vast.tracking.VASTModel;

/**
 * This utility class helps determining connection properties
 */
public class NetworkUtils {

    private static final String TAG = "NetworkTools";

    /**
     * Estimates download time in millis
     *
     * @param bitrate        bitrate is used in VAST
     */
    public static int estimateDownloadMillis(long durationMillis, int bitrate) {

        // An int times a long gives a long, so the product cannot overflow int. For example,
        // bitrate 500 and duration 30000 give 15,000,000, which divided by Wi-Fi's 10240 kbps
        // gives 1464.
        long factor = bitrate * durationMillis;

        // The long division has already dropped the fraction, so Math.round, which takes the
        // quotient as a float, only narrows it to int. When offline, kbps is 1 and the product
        // itself is returned.
        return Math.round(factor / getNetworkType().getKbps());
    }

    public static String buildUrl(String url) {
        // A slash is added only when the path lacks one, so "ads" and "/ads" both become the host
        // followed by "/ads".
        return ("https://adv.adnetwork.example" + (url.startsWith("/") ? "" : "/") + url);
    }

    public static void sendTimeoutRequest(Long requestId) {
        // buildQueryParams begins with "&", so this URL contains "?&" followed by the parameters.
        requestUrl("https://adv.adnetwork.example/timeout?" + NetworkUtils.buildQueryParams(), requestId);
    }

    public static void requestUrl(String url, Long requestId) {
        // An empty URL, or one that Patterns.WEB_URL rejects, is only logged, and no request is
        // made.
        if (TextUtils.isEmpty(url) || !Patterns.WEB_URL.matcher(url).matches()) {
            Logger.e(TAG, Logger.formatRequestId(requestId) + "Invalid URL to request given: " + url);
            return;
        }
        new GetRequestTask(requestId, url).execute();
    }

    public static void requestUrlWithParams(String url, Map params) {
        if (TextUtils.isEmpty(url) || !Patterns.WEB_URL.matcher(url).matches()) {
            Logger.e(TAG, "Invalid URL to request given: " + url);
            return;
        }
        // This check is the same as in requestUrl, but there is no request id to put in the log
        // line.
        new PostRequestTask(url, params).execute();
    }

    public static void sendImpression(DemandSource demandSource, Format format) {

        // The values below are appended unencoded, and demandSource goes in through its toString
        // form.
        StringBuilder sb = new StringBuilder(buildUrl(SdkConstants.EXT_IMPRESSIONS_PATH));

        sb.append("?").append(SdkConstants.KEY_SITE).append("=").append(Evrivia.getAppId());
        sb.append("&").append(SdkConstants.KEY_FORMAT).append("=").append(format.getId());
        sb.append("&").append("u").append("=").append(Evrivia.getDeviceId());
        sb.append("&").append(SdkConstants.KEY_SOURCE).append("=").append(demandSource);

        // Passing the URL through requestUrl gives it the same URL check, with no request id.
        NetworkUtils.requestUrl(sb.toString(), null);
    }

    /**
     * @return true when device is connected to Internet
     */
    public static boolean hasInternetConnection() {

        Logger.d(TAG, "Testing connectivity:");

        ConnectivityManager cm = (ConnectivityManager) Evrivia.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // A network can be active but not yet connected, so both conditions are needed for true.
        if ((networkInfo != null) && networkInfo.isConnected()) {
            Logger.d(TAG, "Connected to Internet. Network type: " + networkInfo.getType());
            return true;
        }
        Logger.d(TAG, "No Internet connection");
        return false;
    }

    /**
     * @param model VAST Model for estimation
     * @return true when download time of this VAST media file within max download time limit
     */
    public static boolean isWithinDownloadLimit(VASTModel model) {
        // The estimate must be strictly below Evrivia's download time limit. An estimate equal to
        // the limit counts as too slow.
        return estimateDownloadMillis(model.getDuration(), model.getSelectedMediaFile().getBitrate()) < Evrivia.getDownloadTimeLimit();
    }

    public static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) Evrivia.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        // Only a connected network of type TYPE_WIFI counts. Any other kind gives false here, and
        // isMobileConnected below accepts only TYPE_MOBILE.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static NetworkSubtype getNetworkType() {

        NetworkSubtype type;

        NetworkInfo activeNetwork = getActiveNetworkInfo();

        // No active network at all maps to NONE, whose kbps is 1.
        if (activeNetwork == null) {
            type = NetworkSubtype.NETWORK_TYPE_NONE;
        } else {
            // Wi-Fi is recognised by network type alone, and its subtype is not consulted.
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                type = NetworkSubtype.NETWORK_TYPE_WIFI;
            } else {

                // Every non-Wi-Fi network is classified by its subtype through the switch below.
                switch (activeNetwork.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        type = NetworkSubtype.NETWORK_TYPE_1xRTT;
                        break;
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        type = NetworkSubtype.NETWORK_TYPE_CDMA;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        type = NetworkSubtype.NETWORK_TYPE_EDGE;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        type = NetworkSubtype.NETWORK_TYPE_EVDO_0;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        type = NetworkSubtype.NETWORK_TYPE_EVDO_A;
                        break;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        type = NetworkSubtype.NETWORK_TYPE_GPRS;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        type = NetworkSubtype.NETWORK_TYPE_HSDPA;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        type = NetworkSubtype.NETWORK_TYPE_HSPA;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        type = NetworkSubtype.NETWORK_TYPE_HSUPA;
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        type = NetworkSubtype.NETWORK_TYPE_UMTS;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        type = NetworkSubtype.NETWORK_TYPE_EHRPD;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        type = NetworkSubtype.NETWORK_TYPE_EVDO_B;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        type = NetworkSubtype.NETWORK_TYPE_HSPAP;
                        break;
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        type = NetworkSubtype.NETWORK_TYPE_IDEN;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        type = NetworkSubtype.NETWORK_TYPE_LTE;
                        break;
                    // Any subtype not listed above, whatever the network type, yields UNKNOWN,
                    // which is estimated at 10 kbps.
                    default:
                        type = NetworkSubtype.NETWORK_TYPE_UNKNOWN;
                }
            }
        }
        return type;
    }

    public static String buildQueryParams() {
        StringBuilder sb = new StringBuilder();

        // The string starts with "&" so it can follow "?" or other parameters. Every pair but the
        // longitude ends in "&", so without a location the string ends in "&".
        sb.append("&");
        sb.append(SdkConstants.KEY_SITE).append("=").append(Evrivia.getAppId()).append("&");
        // "c" carries the NetworkType code: 1 for Wi-Fi and 2 for every other case, including no
        // network.
        sb.append("c").append("=").append(getNetworkType().getType().getCode()).append("&");
        sb.append("u").append("=").append(Evrivia.getDeviceId()).append("&");
        sb.append(SdkConstants.KEY_VERSION).append("=").append(Evrivia.getSDKVersion()).append("&");
        // This is the host application's package name.
        sb.append(SdkConstants.KEY_APP_ID).append("=").append(Evrivia.getContext().getApplicationInfo().packageName).append("&");
        // The device's own names may hold spaces and the like, so they are URL-encoded.
        sb.append("os=").append(Uri.encode(Build.VERSION.RELEASE)).append("&");
        sb.append("apiLevel=").append(Build.VERSION.SDK_INT).append("&");
        sb.append("model=").append(Uri.encode(Build.MODEL)).append("&");
        sb.append("manufacturer=").append(Uri.encode(Build.MANUFACTURER)).append("&");
        // The kernel version comes from the "os.version" system property, not from Build.
        sb.append("kernel=").append(Uri.encode(System.getProperty("os.version"))).append("&");
        sb.append("product=").append(Uri.encode(Build.PRODUCT)).append("&");
        sb.append("brand=").append(Uri.encode(Build.BRAND)).append("&");
        sb.append("bootloader=").append(Uri.encode(Build.BOOTLOADER)).append("&");
        sb.append("hardware=").append(Uri.encode(Build.HARDWARE)).append("&");

        // Latitude and longitude are added only when LocationProvider returns a location, and they
        // are appended as raw doubles.
        Location location = LocationProvider.getLocation();
        if (location != null) {
            sb.append(SdkConstants.KEY_LATITUDE).append("=").append(location.getLatitude()).append("&");
            sb.append(SdkConstants.KEY_LONGITUDE).append("=").append(location.getLongitude());
        }

        return sb.toString();
    }
}
