/*
 * Sets up the ad SDK with the application context and an app id, then turns on its logging.
 */
package com.oblatix.news.core;

import android.app.Application;

import com.cmcm.adsdk.CMAdManager;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        CMAdManager.applicationInit(this, "YOUR_CMAD_MID", "");
        CMAdManager.enableLog();
    }
}
