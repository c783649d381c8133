// Stand-in for the ad network SDK (com.cmcm.adsdk), which is not served: only the members the app
// calls.
package com.cmcm.adsdk.banner;

public interface CMBannerAdListener {

    void onAdLoaded(CMAdView adView);

    void adFailedToLoad(CMAdView adView, int errorCode);

    void onAdClicked(CMAdView adView);
}
