// Stand-in for the Chartboost SDK's static API (an ad SDK is not rebuilt here). Started with a
// non-empty app id and signature, it reports didInitialize on onCreate and caches any location,
// posted to the main looper; otherwise caching fails. A shown interstitial reports displayed,
// then dismissed and closed. No ad is drawn.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static final Set<String> sCached = new HashSet<>();
    private static ChartboostDelegate sDelegate = new ChartboostDelegate();
    private static boolean sStarted;
    private static String sVisibleLocation;

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        sStarted = appId != null && !appId.trim().isEmpty() && appSignature != null && !appSignature.trim().isEmpty();
    }

    /**
     * The level is ignored in this stub, while the Chartboost SDK uses it to set how much it logs.
     */
    public static void setLoggingLevel(CBLogging.Level level) {
    }

    public static void setDelegate(ChartboostDelegate delegate) {
        sDelegate = delegate;
    }

    public static void onCreate(Activity activity) {
        if (sStarted) {
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    sDelegate.didInitialize();
                }
            });
        }
    }

    /**
     * These lifecycle hooks do nothing in this stub, unlike Chartboost, which follows the host
     * activity through them.
     */
    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static synchronized boolean hasInterstitial(String location) {
        return sCached.contains(location);
    }

    public static void cacheInterstitial(final String location) {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sStarted) {
                    synchronized (Chartboost.class) {
                        sCached.add(location);
                    }
                    sDelegate.didCacheInterstitial(location);
                } else {
                    sDelegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.INTERNAL);
                }
            }
        });
    }

    public static synchronized void showInterstitial(final String location) {
        if (!sCached.remove(location)) {
            return;
        }
        sVisibleLocation = location;
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                sDelegate.didDisplayInterstitial(location);
            }
        });
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (location.equals(sVisibleLocation)) {
                    closeImpression();
                }
            }
        });
    }

    public static boolean isAnyViewVisible() {
        return sVisibleLocation != null;
    }

    public static void closeImpression() {
        String location = sVisibleLocation;
        sVisibleLocation = null;
        if (location != null) {
            sDelegate.didDismissInterstitial(location);
            sDelegate.didCloseInterstitial(location);
        }
    }

    /** The back key closes a visible impression. */
    public static boolean onBackPressed() {
        if (!isAnyViewVisible()) {
            return false;
        }
        closeImpression();
        return true;
    }
}
