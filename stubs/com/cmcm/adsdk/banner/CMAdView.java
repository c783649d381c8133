// Stand-in for the ad network SDK (com.cmcm.adsdk), which is not served: only the members the app
// calls. A loaded banner is this view, which the app adds to its layout.
package com.cmcm.adsdk.banner;

import android.content.Context;
import android.widget.FrameLayout;

public class CMAdView extends FrameLayout {

    public CMAdView(Context context) {
        super(context);
    }
}
