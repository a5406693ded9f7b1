/*
 * Merges readiness reports from all registered ad providers into one status and forwards show,
 * close and reward events to the app's RewardedAdsDelegate. The per-provider status map and the
 * merged status are static, so every instance shares them. The merged status is ready when any
 * provider is ready, and the app only hears ready while connectivity is on. It also tracks whether
 * an ad is playing, shows banners again after a close when they had been visible, and logs view
 * and reward analytics with capped counters.
 */
package com.privotec.publishingsdk.rewardedads;

import android.util.Log;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.RewardedAdsDelegate;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsProviderDelegate {

    public static final String PROVIDER_ADCOLONY = "AdColony";
    public static final String PROVIDER_SUPERSONICADS = "SupersonicAds";
    public static final String PROVIDER_FLURRYADS = "FlurryAds";
    public static final String PROVIDER_VUNGLE = "Vungle";
    public static final String PROVIDER_UNITYADS = "UnityAds";
    public static final String PROVIDER_FYBER = "Fyber";

    public static final String MEDIATOR_FYBER = "Fyber";
    public static final String MEDIATOR_ULTRA = "Ultra";

    private final static String TAG = AdsProviderDelegate.class.getSimpleName();
    private RewardedAdsDelegate mRewardedAdsDelegate = null;

    /**
     * Only these three Integer objects are ever stored in the map and in mStatus, which the ==
     * comparisons below rely on.
     */
    protected static final Integer StatusUnknown = -1;
    protected static final Integer StatusNotReady = 0;
    protected static final Integer StatusReady = 1;

    /**
     * Created by the first constructor call, so registerProvider needs an instance to exist
     * already.
     */
    private static Map<String, Integer> mProvidersStatus = null;
    /**
     * Starts as unknown, which calculateStatus never returns, so the first notifyReady always
     * notifies the app.
     */
    private static Integer mStatus = StatusUnknown;
    private boolean mConnectivity;

    private boolean mBannerWasShown;
    private int viewCounter = 0;
    private int rewardCounter = 0;
    private boolean isAdPlaying = false;

    public AdsProviderDelegate(RewardedAdsDelegate delegate, boolean connectivity) {
        assert (delegate != null);

        mRewardedAdsDelegate = delegate;

        if (mProvidersStatus == null) {
            mProvidersStatus = new HashMap<String, Integer>();
        }
        mConnectivity = connectivity;
        mBannerWasShown = false;
    }

    public void updateConnectivityStatus(boolean connectivity) {
        mConnectivity = connectivity;
        // Only a ready status depends on connectivity; otherwise the app was already told not
        // ready, or has been told nothing yet.
        if (mStatus == StatusReady) {
            if (mConnectivity)
                mRewardedAdsDelegate.adIsReady();
            else
                mRewardedAdsDelegate.adIsNotReady();
        }
    }

    public void updateBannersWasShownStatus(boolean bannersWasShown) {
        mBannerWasShown = bannersWasShown;
    }

    public void registerProvider(String provider) {
        // Registering again, as each new Flurry delegate does, resets that provider to unknown
        // without recalculating mStatus, so the merged status changes only on the next report.
        mProvidersStatus.put(provider, StatusUnknown);
        Log.d(TAG, "Register provider : " + provider);
    }

    public void adIsReady(String provider) {
        notifyReady(StatusReady, provider);
    }

    public void adIsNotReady(String provider) {
        notifyReady(StatusNotReady, provider);
    }

    public void adWillShow(String provider) {
        isAdPlaying = true;
        mRewardedAdsDelegate.adWillShow();
        logAnalyticsForProvider(provider, false);
        Log.d(TAG, provider + " notification : Ad will show");
    }

    public void adDidClose(String provider) {
        mRewardedAdsDelegate.adDidClose();
        isAdPlaying = false;
        Log.d(TAG, provider + " notification : Ad did close");
        // Banners are shown again after the ad closes only when updateBannersWasShownStatus last
        // set true.
        if (mBannerWasShown) {
            ServiceManager.instance().getBanners().show();
        }
    }

    public void adShouldReward(String provider) {
        mRewardedAdsDelegate.adShouldReward();
        logAnalyticsForProvider(provider, true);
        Log.d(TAG, provider + " notification : Ad should reward");
    }

    public void adShouldNotReward(String provider) {
        mRewardedAdsDelegate.adShouldNotReward();
        Log.d(TAG, provider + " notification : Ad should not reward");
    }

    public boolean isAdPlaying() {
        return isAdPlaying;
    }

    /**
     * Example: with AdColony ready and Flurry not ready, the merged status is ready. A second
     * Flurry not-ready report leaves it unchanged and sends nothing, while AdColony turning not
     * ready flips it and the app gets adIsNotReady.
     */
    private void notifyReady(Integer status, String provider) {
        mProvidersStatus.put(provider, status);

        Integer newStatus = calculateStatus();

        if (newStatus != mStatus) {
            mStatus = newStatus;

            // A ready status without connectivity is reported to the app as not ready.
            if ((mStatus == StatusReady) && mConnectivity)
                mRewardedAdsDelegate.adIsReady();
            else
                mRewardedAdsDelegate.adIsNotReady();

            Log.d(TAG, provider + " notification : Ad is " + ((mStatus == StatusReady) ? "" : "not ") + "Ready");
        }
    }

    private Integer calculateStatus() {
        Collection<Integer> values = mProvidersStatus.values();
        for (Integer value : values) {
            // Unknown and not-ready entries are both skipped, and an empty map yields not ready.
            if (value == StatusReady) {
                return StatusReady;
            }
        }
        return StatusNotReady;
    }

    private void logAnalyticsForProvider(String provider, boolean isReward) {
        String eventNameParameter = isReward ? Analytics.ANALYTICS_REWARDEDADS_EVENT_REWARD : Analytics.ANALYTICS_REWARDEDADS_EVENT_VIEW;
        // Increase counters
        int timesCount;
        if (isReward) {
            timesCount = ++rewardCounter;
        } else {
            timesCount = ++viewCounter;
        }
        // Counters are per instance and grow on each call: the ninth view reports "9", and the
        // tenth and later report "10+".
        String totalNumberOfTimes = timesCount >= 10 ? "10+" : Integer.toString(timesCount);
        // Report event
        try {
            JSONObject params = new JSONObject();
            params.put(Analytics.ANALYTICS_REWARDEDADS_PARAM_PROVIDER, provider);
            params.put(Analytics.ANALYTICS_REWARDEDADS_PARAM_COUNTER, totalNumberOfTimes);
            ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS, eventNameParameter, params, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "Log Analytics Event :: " + eventNameParameter + " " + Analytics.ANALYTICS_REWARDEDADS_PARAM_PROVIDER + "=" + provider + " " + Analytics.ANALYTICS_REWARDEDADS_PARAM_COUNTER + "=" + totalNumberOfTimes);
    }

}
