// Stand-in for the ad network SDK (com.cmcm.baseapi.ads), which is not served: only the members
// the app calls.
package com.cmcm.baseapi.ads;

import android.view.View;

public interface INativeAd {

    String getAdTitle();

    String getAdBody();

    String getAdIconUrl();

    void registerViewForInteraction(View view);

    void unregisterView();
}
