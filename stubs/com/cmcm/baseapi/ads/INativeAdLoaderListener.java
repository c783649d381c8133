// Stand-in for the ad network SDK (com.cmcm.baseapi.ads), which is not served: only the members
// the app calls.
package com.cmcm.baseapi.ads;

public interface INativeAdLoaderListener {

    void adLoaded();

    void adFailedToLoad(int errorCode);

    void adClicked(INativeAd ad);
}
