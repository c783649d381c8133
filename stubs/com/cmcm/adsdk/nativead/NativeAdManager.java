// Stand-in for the ad network SDK (com.cmcm.adsdk), which is not served: only the members the app
// calls. loadAd delivers a plain placeholder native ad (texts, no icon) later on the main thread,
// as a network answer would arrive.
package com.cmcm.adsdk.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.cmcm.baseapi.ads.INativeAd;
import com.cmcm.baseapi.ads.INativeAdLoaderListener;

public class NativeAdManager {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private INativeAdLoaderListener mListener;
    private INativeAd mAd;

    public NativeAdManager(Context context, String posid) {
    }

    public void setNativeAdListener(INativeAdLoaderListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mAd = new INativeAd() {
                    @Override
                    public String getAdTitle() {
                        return "Placeholder ad";
                    }

                    @Override
                    public String getAdBody() {
                        return "A placeholder native ad";
                    }

                    @Override
                    public String getAdIconUrl() {
                        return null;
                    }

                    @Override
                    public void registerViewForInteraction(View view) {
                    }

                    @Override
                    public void unregisterView() {
                    }
                };
                if (mListener != null) {
                    mListener.adLoaded();
                }
            }
        });
    }

    public INativeAd getAd() {
        return mAd;
    }
}
