/*
 * Connects Unity Ads to the shared provider delegate. init reads the game and zone ids, starts the
 * SDK with a UnityAdsDelegate as listener, and starts a timer that polls availability every 5
 * seconds and reports ready or not ready through that delegate. showAd plays the configured zone,
 * and onResume reattaches the SDK to the activity.
 */
package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.unity3d.ads.android.UnityAds;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class UnityAdsBridge extends AdsProviderBridgeImpl {

    private static final String TAG = UnityAdsBridge.class.getSimpleName();
    private Activity mActivity = null;
    private UnityAdsDelegate mUnityAdsDelegate = null;
    /**
     * Zone passed to UnityAds.setZone before every show.
     */
    private String mZoneId = "";
    private Timer mTimer;

    @Override
    public void init(AdsProviderDelegate delegate, ConfigurationFetcherHelper keys, Activity activity) {
        mEnabled = true;
        String gameId = keys.getString("unityAdsGameId");
        mZoneId = keys.getString("unityAdsZoneId");

        // Both ids are required; with either one empty the SDK is not started and no timer runs.
        if (TextUtils.isEmpty(gameId) || TextUtils.isEmpty(mZoneId)) {
            Log.d(TAG, "Initialization failed for missing keys: unityAdsGameId | unityAdsZoneId");
            return;
        }

        mUnityAdsDelegate = new UnityAdsDelegate(delegate);
        mActivity = activity;
        mProviderDelegate = mUnityAdsDelegate;

        // Exceptions from SDK setup are caught and logged; the poller starts only if init and
        // changeActivity both succeed.
        try {
            UnityAds.init(mActivity, gameId, mUnityAdsDelegate);
            UnityAds.changeActivity(mActivity);
            scheduleTimer();
            Log.d(TAG, "Initialized with gameId=" + gameId + " zoneID=" + mZoneId);
        } catch(Exception e) {
            Log.e(TAG, "Unity Ads failed with Exception: " + e.getLocalizedMessage());
        }
    }

    @Override
    public boolean isAdReady() {
        boolean retval = false;
        if (mEnabled) {
            // Both canShow and canShowAds must be true, and the bridge's own mEnabled flag gates
            // the check.
            retval = UnityAds.canShow() && UnityAds.canShowAds();
        }
        Log.d(TAG, "isAdReady returned " + (retval ? "YES" : "NO"));
        return retval;
   }

    @Override
    public boolean showAd() {
        if (isAdReady()) {
            Log.d(TAG, "showAd for zone=" + mZoneId);
            UnityAds.setZone(mZoneId);
            UnityAds.show();
            return true;
        }
        return false;
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState) {
        Log.d(TAG, "onResume");
        // Reattaches the SDK to the stored activity after the app returns to the foreground.
        UnityAds.changeActivity(mActivity);
    }

    @Override
    public void onPaused() {
        Log.d(TAG, "onPaused");
    }

    @Override
    public String getName() {
        return AdsProviderDelegate.PROVIDER_UNITYADS;
    }

    @Override
    public boolean internalIsAdReady() {
        return UnityAds.canShow() && UnityAds.canShowAds();
    }

    @Override
    public void update(boolean validKey, String provider) {
        super.update(validKey, provider);
        // Rescheduling after super.update starts or stops the poller to match the provider
        // delegate's enabled flag.
        scheduleTimer();
    }

    // Polls ad availability every 5 seconds while the provider is enabled
    private void scheduleTimer() {
        // Each call cancels the previous timer first, so at most one poller runs; the first poll
        // fires at once via new Date() and then repeats every 5000 ms on the Timer thread.
        if (mProviderDelegate.mEnabled) {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }

            mTimer = new Timer();
            TimerTask t = new TimerTask() {
                @Override
                public void run() {
                    if (UnityAds.canShow() && UnityAds.canShowAds())
                    {
                        mUnityAdsDelegate.onFetchCompleted();
                    } else {
                        mUnityAdsDelegate.onFetchFailed();
                    }
                }
            };

            mTimer.schedule(t, new Date(), 5000);
        } else {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
    }
}
