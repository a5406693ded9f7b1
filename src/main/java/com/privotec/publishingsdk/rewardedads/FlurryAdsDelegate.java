/*
 * Turns Flurry interstitial callbacks into AdsProviderDelegate calls tagged as FlurryAds. A fetch
 * means ready, a display means will show and a completed video means reward. A close means did
 * close, then not ready, then a new request through the bridge. Fetch errors mark the provider not
 * ready and schedule one retry of that interstitial after 30 seconds; other error types and the
 * click, exit and render callbacks change nothing.
 */
package com.privotec.publishingsdk.rewardedads;

import android.util.Log;

import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FlurryAdsDelegate extends ProvidersDelegate implements FlurryAdInterstitialListener {

    private final static String TAG = FlurryAdsDelegate.class.getSimpleName();
    private FlurryAdsBridge mBridge;

    public FlurryAdsDelegate(AdsProviderDelegate delegate, FlurryAdsBridge bridge) {
        assert (delegate != null);

        mDelegate = delegate;
        mEnabled = true;
        // Each new delegate, one per bridge request, registers the provider again and resets its
        // status to unknown.
        mDelegate.registerProvider(AdsProviderDelegate.PROVIDER_FLURRYADS);
        mBridge = bridge;
    }

    @Override
    public void onAppExit(FlurryAdInterstitial interstitial) {

    }

    @Override
    public void onClicked(FlurryAdInterstitial interstitial) {

    }

    @Override
    public void onClose(FlurryAdInterstitial interstitial) {
        mDelegate.adDidClose(AdsProviderDelegate.PROVIDER_FLURRYADS);
        Log.d(TAG, "ad did close.");
        // The shown ad is used up, so the merged status drops before requestNewAd fetches a
        // replacement.
        mDelegate.adIsNotReady(AdsProviderDelegate.PROVIDER_FLURRYADS);
        mBridge.requestNewAd();
    }

    @Override
    public void onDisplay(FlurryAdInterstitial interstitial) {
        mDelegate.adWillShow(AdsProviderDelegate.PROVIDER_FLURRYADS);
        Log.d(TAG, "ad will show.");
    }

    @Override
    public void onError(final FlurryAdInterstitial currentFlurryAdInterstitial, FlurryAdErrorType errorType, int errorCode) {
        /*
            fetch errors mean that no ad is available right now, so mark as not ready and retry the fetch later
         */
        if (errorType == FlurryAdErrorType.FETCH) {
                mDelegate.adIsNotReady(AdsProviderDelegate.PROVIDER_FLURRYADS);
                Log.d(TAG, "Ad is not ready. Will try to fetch ad in again in (about) 30 seconds.");
                // Each fetch error gets its own one-thread pool for its single delayed retry.
                ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
                scheduledExecutorService.schedule(new Runnable() {
                    @Override
                    public void run() {
                        // Retries the interstitial that failed, captured here, even if the bridge
                        // has built a newer one since.
                        currentFlurryAdInterstitial.fetchAd();
                    }
                }, 30, TimeUnit.SECONDS);
                // the scheduled retry still runs; the pool's thread ends after it
                scheduledExecutorService.shutdown();
        }
    }

    @Override
    public void onFetched(FlurryAdInterstitial interstitial) {
        mDelegate.adIsReady(AdsProviderDelegate.PROVIDER_FLURRYADS);
        Log.d(TAG, "Ad is ready.");
    }

    @Override
    public void onRendered(FlurryAdInterstitial interstitial) {

    }

    @Override
    public void onVideoCompleted(FlurryAdInterstitial interstitial) {
        // A reward follows only video completion; closing early sends adDidClose without any
        // reward call.
        mDelegate.adShouldReward(AdsProviderDelegate.PROVIDER_FLURRYADS);
        Log.d(TAG, "Ad should reward.");
    }
}
