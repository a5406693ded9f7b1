/*
 * Turns Vungle SDK events into calls on the shared AdsProviderDelegate, each tagged with the
 * Vungle provider name. The constructor registers that name with the delegate, and VungleBridge
 * builds this object before it installs it as the SDK listener. Playability changes and
 * unavailability become ready or not-ready reports, start becomes will-show, end becomes close,
 * and the view result decides the reward.
 */
package com.privotec.publishingsdk.rewardedads;

import android.util.Log;

import com.vungle.publisher.EventListener;

/**
 * Maps Vungle events to the shared delegate under "Vungle".
 */
public class VungleDelegate extends ProvidersDelegate implements EventListener {

    private static final String TAG = VungleDelegate.class.getSimpleName();

    public VungleDelegate(AdsProviderDelegate delegate) {
        // The assert only runs when assertions are enabled. Otherwise a null delegate fails with a
        // NullPointerException at registerProvider.
        assert(delegate != null);
        mDelegate = delegate;
        mEnabled = true;
        mDelegate.registerProvider(AdsProviderDelegate.PROVIDER_VUNGLE);
    }

    @Override
    public void onAdEnd(boolean wasCallToActionClicked) {
        // wasCallToActionClicked is ignored, so a close is reported either way.
        mDelegate.adDidClose(AdsProviderDelegate.PROVIDER_VUNGLE);
        Log.d(TAG, "Ad closed.");
    }

    @Override
    public void onAdPlayableChanged(boolean isPlayable) {
        // Only this callback checks mEnabled. onAdUnavailable reports not-ready even while
        // disabled.
        if (mEnabled) {
            if(isPlayable) {
                mDelegate.adIsReady(AdsProviderDelegate.PROVIDER_VUNGLE);
                Log.d(TAG, "Ad is ready.");
            } else {
                mDelegate.adIsNotReady(AdsProviderDelegate.PROVIDER_VUNGLE);
                Log.d(TAG, "Ad is not ready.");
            }
        }
    }

    @Override
    public void onAdStart() {
        // This is the only place that reports will-show for Vungle.
        mDelegate.adWillShow(AdsProviderDelegate.PROVIDER_VUNGLE);
        Log.d(TAG, "Ad will show.");
    }

    @Override
    public void onAdUnavailable(String reason) {
        mDelegate.adIsNotReady(AdsProviderDelegate.PROVIDER_VUNGLE);
        Log.d(TAG, "Ad is not ready.");
    }

    @Override
    public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {
        Log.d(TAG, "onVideoView isCompletedView - " + (isCompletedView ? "yes" : "no") +
                " watchedMillis - " + watchedMillis + " videoDurationMillis - " + videoDurationMillis);

        // The reward depends only on isCompletedView. The watched and duration values are logged
        // but not used.
        if(isCompletedView) {
            mDelegate.adShouldReward(AdsProviderDelegate.PROVIDER_VUNGLE);
        } else {
            mDelegate.adShouldNotReward(AdsProviderDelegate.PROVIDER_VUNGLE);
        }
        Log.d(TAG, "Ad should " + (isCompletedView ? "" : "not ") + "reward");
    }
}
