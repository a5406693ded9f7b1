// Stand-in for the AppLovin SDK (an ad SDK is not rebuilt here): one instance per SDK key. Its ad
// service answers a load with a non-empty key through adReceived, posted to the main looper, and
// with an empty key through failedToReceiveAd.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppLovinSdk {
    private final String mSdkKey;

    private AppLovinSdk(String sdkKey) {
        mSdkKey = sdkKey;
    }

    public static AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        return new AppLovinSdk(sdkKey);
    }

    public AdService getAdService() {
        return new AdService();
    }

    public class AdService {
        public void loadNextAd(final AppLovinAdSize size, final AppLovinAdLoadListener listener) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mSdkKey != null && !mSdkKey.trim().isEmpty()) {
                        listener.adReceived(new AppLovinAd() {
                        });
                    } else {
                        listener.failedToReceiveAd(-1);
                    }
                }
            });
        }
    }
}
