/*
 * Translates Unity Ads listener callbacks into calls on the shared AdsProviderDelegate under the
 * Unity Ads provider name, and registers that name at construction. Fetch results, which
 * UnityAdsBridge's poller also feeds in, are dropped while mEnabled is false. Show, hide and
 * completion events always pass through.
 */
package com.privotec.publishingsdk.rewardedads;

import android.util.Log;

import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

public class UnityAdsDelegate extends ProvidersDelegate implements IUnityAdsListener {

    private static final String TAG = UnityAdsDelegate.class.getSimpleName();

    public UnityAdsDelegate(AdsProviderDelegate delegate) {
        assert(delegate != null);
        mDelegate = delegate;
        mEnabled = true;
        mDelegate.registerProvider(AdsProviderDelegate.PROVIDER_UNITYADS);
    }

    @Override
    public void onFetchCompleted() {
        if (mEnabled) {
            mDelegate.adIsReady(AdsProviderDelegate.PROVIDER_UNITYADS);
            Log.d(TAG, "Ad is ready");
        }
    }

    @Override
    public void onFetchFailed() {
        if (mEnabled) {
            mDelegate.adIsNotReady(AdsProviderDelegate.PROVIDER_UNITYADS);
            Log.d(TAG, "Ad is not ready");
        }
    }

    @Override
    public void onHide() {
        mDelegate.adDidClose(AdsProviderDelegate.PROVIDER_UNITYADS);
        Log.d(TAG, "Ad did close");
    }

    @Override
    public void onShow() {
        mDelegate.adWillShow(AdsProviderDelegate.PROVIDER_UNITYADS);
        Log.d(TAG, "Ad will show");
    }

    @Override
    public void onVideoCompleted(String rewardItemKey, boolean skipped) {
        // A skipped video reports no reward. Readiness is then re-checked, so the delegate learns
        // whether another ad can play without waiting for the next poll.
        if (skipped) {
            mDelegate.adShouldNotReward(AdsProviderDelegate.PROVIDER_UNITYADS);
        } else {
            mDelegate.adShouldReward(AdsProviderDelegate.PROVIDER_UNITYADS);
        }
        // Refresh the ready state after the video finished
        if (UnityAds.canShow() && UnityAds.canShowAds()) {
            onFetchCompleted();
        } else {
            onFetchFailed();
        }
        Log.d(TAG, "Ad should " + (skipped ? "not " : "") + "reward");
    }

    @Override
    public void onVideoStarted() {
    }
}
