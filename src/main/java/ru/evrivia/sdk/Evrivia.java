package ru.evrivia.sdk;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import ru.evrivia.sdk.events.ActivityLifecycleDispatcher;
import ru.evrivia.sdk.util.Logger;
import ru.evrivia.sdk.vast.BuildConfig;

/**
 * Entry point of the SDK. {@link #initialize(Context, String)} must be called before any ad is
 * loaded; the on* methods hand an activity's lifecycle events to the SDK.
 */
public class Evrivia {

    private static final String TAG = "Evrivia";

    private static Context context;
    private static String appId;
    private static String deviceId;

    /**
     * Initializes the SDK.
     *
     * @param context any context of the application; its application context is kept
     * @param appId   id of the publisher's application, sent to the ad server as "site"
     */
    public static void initialize(Context context, String appId) {
        Evrivia.context = context.getApplicationContext();
        Evrivia.appId = appId;
        Evrivia.deviceId = Settings.Secure.getString(Evrivia.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        Logger.i(TAG, "Evrivia SDK " + getSDKVersion() + " initialized for application " + appId);
    }

    public static boolean isInitialized() {
        return context != null;
    }

    public static Context getContext() {
        return context;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static String getSDKVersion() {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * @return connect timeout of the SDK's requests, in milliseconds
     */
    public static int getReqTimeout() {
        return SdkConstants.CONNECT_TIMEOUT_MS;
    }

    /**
     * @return longest estimated media download time, in milliseconds, that is still loaded silently
     */
    public static int getDownloadTimeLimit() {
        return SdkConstants.LOAD_TIMEOUT_MS;
    }

    public static void onCreate(Activity activity) {
        ActivityLifecycleDispatcher.getInstance().dispatchCreate(activity);
    }

    public static void onStart(Activity activity) {
        ActivityLifecycleDispatcher.getInstance().dispatchStart(activity);
    }

    public static void onResume(Activity activity) {
        ActivityLifecycleDispatcher.getInstance().dispatchResume(activity);
    }

    public static void onPause(Activity activity) {
        ActivityLifecycleDispatcher.getInstance().dispatchPause(activity);
    }

    public static void onStop(Activity activity) {
        ActivityLifecycleDispatcher.getInstance().dispatchStop(activity);
    }

    public static void onRestart(Activity activity) {
        ActivityLifecycleDispatcher.getInstance().dispatchRestart(activity);
    }

    public static void onDestroy(Activity activity) {
        ActivityLifecycleDispatcher.getInstance().dispatchFinish(activity);
    }
}
