// Stand-in for the AppLovin SDK's interstitial dialog: showing an ad reports adDisplayed, then
// adHidden, posted to the main looper; no ad is drawn.
package com.applovin.adview;

import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;

public class AppLovinInterstitialAdDialog {
    private AppLovinAdDisplayListener mDisplayListener;

    public void setAdClickListener(AppLovinAdClickListener listener) {
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        mDisplayListener = listener;
    }

    public void showAndRender(final AppLovinAd ad) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mDisplayListener != null) {
                    mDisplayListener.adDisplayed(ad);
                    mDisplayListener.adHidden(ad);
                }
            }
        });
    }
}
