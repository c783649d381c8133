// Stand-in for the ad network SDK (com.cmcm.adsdk), which is not served: only the members the app
// calls. Sizes in dp.
package com.cmcm.adsdk.banner;

public enum CMBannerAdSize {
    BANNER_320_50(320, 50);

    final int width;
    final int height;

    CMBannerAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
