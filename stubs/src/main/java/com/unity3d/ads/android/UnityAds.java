// Stand-in for the Unity Ads SDK (an ad SDK is not rebuilt here). Started with a non-empty game
// id, it can show, reported through onFetchCompleted posted to the main looper; otherwise
// onFetchFailed. Showing reports the show, a completed video and the hide.
package com.unity3d.ads.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class UnityAds {
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static IUnityAdsListener sListener;
    private static boolean sReady;

    public static void init(Activity activity, String gameId, IUnityAdsListener listener) {
        sListener = listener;
        sReady = gameId != null && !gameId.trim().isEmpty();
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sReady) {
                    sListener.onFetchCompleted();
                } else {
                    sListener.onFetchFailed();
                }
            }
        });
    }

    public static void changeActivity(Activity activity) {
    }

    public static boolean canShow() {
        return sReady;
    }

    public static boolean canShowAds() {
        return sReady;
    }

    public static boolean setZone(String zoneId) {
        return sReady;
    }

    public static boolean show() {
        if (!sReady) {
            return false;
        }
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                sListener.onShow();
                sListener.onVideoStarted();
                sListener.onVideoCompleted("reward", false);
                sListener.onHide();
            }
        });
        return true;
    }
}
