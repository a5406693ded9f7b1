/*
 * Maps each rewarded-ad lifecycle callback to a Unity message whose name starts with OnRewardedAd
 * and whose payload is empty, sent through the UnityUtils queue. Readiness, showing, closing and
 * the reward outcome each get their own message name, and the Unity side learns what happened only
 * from which name arrives.
 */
package com.privotec.publishingsdk.unity;

import android.util.Log;

import com.privotec.publishingsdk.services.RewardedAdsDelegate;

public class UnityRewardedAdsDelegate implements RewardedAdsDelegate {
    private static final String TAG = "UnityRewardedAdsDelegate";

    @Override
    public void adIsReady() {
        Log.d(TAG, "adIsReady ");
        UnityUtils.psdkUnitySendMessage("OnRewardedAdIsReady", "");
    }

    @Override
    public void adIsNotReady() {
        Log.d(TAG, "adIsNotReady ");
        UnityUtils.psdkUnitySendMessage("OnRewardedAdIsNotReady", "");
    }

    @Override
    public void adWillShow() {
        Log.d(TAG, "adWillShow ");
        UnityUtils.psdkUnitySendMessage("OnRewardedAdWillShow", "");
    }

    @Override
    public void adDidClose() {
        Log.d(TAG, "adDidClose ");
        UnityUtils.psdkUnitySendMessage("OnRewardedAdDidClose", "");
    }

    @Override
    public void adShouldReward() {
        Log.d(TAG, "adShouldReward ");
        // The reward decision travels only in the message name, OnRewardedAdShouldReward or
        // OnRewardedAdShouldNotReward, and the payload stays empty.
        UnityUtils.psdkUnitySendMessage("OnRewardedAdShouldReward", "");
    }

    @Override
    public void adShouldNotReward() {
        Log.d(TAG, "adShouldNotReward ");
        UnityUtils.psdkUnitySendMessage("OnRewardedAdShouldNotReward", "");
    }
}
