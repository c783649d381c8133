// Stand-in for the ad network SDK (com.cmcm.adsdk), which is not served: only the members the app
// calls. loadAd delivers a plain placeholder banner (a grey box of the ad size) later on the main
// thread, as a network answer would arrive.
package com.cmcm.adsdk.banner;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

public class CMNativeBannerView extends CMAdView {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private CMBannerAdSize mAdSize = CMBannerAdSize.BANNER_320_50;
    private CMBannerAdListener mListener;

    public CMNativeBannerView(Context context) {
        super(context);
    }

    public void setAdSize(CMBannerAdSize adSize) {
        mAdSize = adSize;
    }

    public void setPosid(String posid) {
    }

    public void setAdListener(CMBannerAdListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                float density = getResources().getDisplayMetrics().density;
                setMinimumWidth((int) (mAdSize.width * density));
                setMinimumHeight((int) (mAdSize.height * density));
                setBackgroundColor(Color.LTGRAY);
                if (mListener != null) {
                    mListener.onAdLoaded(CMNativeBannerView.this);
                }
            }
        });
    }

    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
