// Stand-in for the ad network SDK (com.cmcm.adsdk), which is not served: only the members the app
// calls. It serves no real ads: its banner and native ad are plain placeholders.
package com.cmcm.adsdk;

import android.content.Context;

public class CMAdManager {

    public static void applicationInit(Context context, String mid, String channelId) {
    }

    public static void enableLog() {
    }
}
