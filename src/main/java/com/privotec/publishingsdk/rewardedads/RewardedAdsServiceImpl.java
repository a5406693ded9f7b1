/*
 * Chooses and drives the rewarded-video providers for the app. Once the remote configuration
 * arrives, initAdsProviders builds an ordered waterfall of provider bridges from the keys present.
 * isAdReady asks every bridge, and showAd plays the first ready one in waterfall order, logs an
 * analytics event and hides a visible banner. All provider callbacks meet in one
 * AdsProviderDelegate, which also receives connectivity changes from a broadcast receiver and the
 * banner state, and the bridge that last showed an ad receives the following pause and resume
 * events.
 */
package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.AnalyticsExt;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.RewardedAdsDelegate;
import com.privotec.publishingsdk.services.RewardedAdsService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardedAdsServiceImpl extends AppLifeCycleDelegate implements
        ConfigurationFetcherDelegate, RewardedAdsService {

    private static final String TAG = RewardedAdsServiceImpl.class.getSimpleName();
    /**
     * Last known network state; it gates isAdReady and whether a fetched configuration builds
     * providers.
     */
    private boolean mConnectivity;
    /**
     * Whether a banner was visible when the last ad started; passed on to the provider delegate.
     */
    private boolean mBannerIsShown;

    private AdColonyBridge mAdColonyBridge;
    private UnityAdsBridge mUnityAdsBridge;
    private VungleBridge mVungleBridge;
    private FlurryAdsBridge mFlurryAdsBridge;
    private FyberBridge mFyberBridge;
    private Activity mActivity;
    private ConfigurationFetcherHelper mConfigurationFetcherHelper;

    private AdsProviderDelegate mAdsProviderDelegate = null;
    /**
     * Bridges in priority order; showAd tries them front to back, so the insertion order in
     * initAdsProviders is the priority.
     */
    private List<AdsProviderBridge> mAdsProvidersWaterfall = null;
    /**
     * Bridge picked by the last showAd call; onResume forwards to it once and then clears it.
     */
    private AdsProviderBridge mCurrentlyPlayingProvider = null;

    public RewardedAdsServiceImpl(RewardedAdsDelegate delegate, Map<String, Object> keys, Activity activity, AppLifeCycleMgr appLifeCycleMgr) {
        // With null keys nothing is registered and the waterfall stays null, so isAdReady, showAd
        // and isAdPlaying all return false.
        if (keys == null) {
            Log.d(TAG, "Keys are empty. Intialization Failed!");
            return;
        }
        mConnectivity = Utils.isNetworkAvailable(activity);
        mActivity = activity;
        mConfigurationFetcherHelper = new ConfigurationFetcherHelper(keys, "rewardedAds", this);
        appLifeCycleMgr.register(this);
        initConnectivityManager(activity);
        // The provider delegate starts with the connectivity read above and is kept current by the
        // receiver.
        mAdsProviderDelegate = new AdsProviderDelegate(delegate, mConnectivity);
        mAdsProvidersWaterfall = new ArrayList<AdsProviderBridge>();
        mBannerIsShown = false;
    }

    private void initConnectivityManager(final Activity activity) {
        // Re-reads network availability on every connectivity broadcast instead of parsing the
        // Intent, then pushes the result to the provider delegate.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mConnectivity = Utils.isNetworkAvailable(activity);
                mAdsProviderDelegate.updateConnectivityStatus(mConnectivity);
            }
        };
        activity.registerReceiver(receiver, new IntentFilter(
                "android.net.conn.CONNECTIVITY_CHANGE"));
    }

    /**
     * Runs on each configuration fetch. A bridge is created and appended only the first time its
     * keys are valid; later runs call update with the current key validity instead of creating it
     * again. Priority is Fyber alone when fyberAppId is set, otherwise Flurry, AdColony, Unity Ads
     * and Vungle in that order.
     */
    private void initAdsProviders(AdsProviderDelegate delegate, ConfigurationFetcherHelper keys,
                                  Activity act) {
        Log.d(TAG, "Initializing ad providers");

        String fyberAppId = keys.getString("fyberAppId");
        boolean bFyberKey = !TextUtils.isEmpty(fyberAppId);

        if (bFyberKey) {
            // fyber is used exclusively when its key is present
            if (mFyberBridge == null) {
                mFyberBridge = new FyberBridge();
                mAdsProvidersWaterfall.add(mFyberBridge);
                if(!testWaterfall(AdsProviderDelegate.PROVIDER_FYBER, mAdsProvidersWaterfall.size())) {
                    mFyberBridge.init(delegate, keys, act);
                }
            } else {
                mFyberBridge.update(bFyberKey, AdsProviderDelegate.PROVIDER_FYBER);
            }
            // Returning here keeps every other provider out of a run that handles Fyber.
            return;
        } else {
            // flurryads
            String flurryVideoSpace = keys.getString("flurryVideoSpace");
            AnalyticsExt analyticsExt = ServiceManager.instance().getAnalyticsExt();
            // Flurry needs both a video space and an active Flurry analytics session; without
            // either it is not created, or if already built it is updated as invalid.
            boolean bFlurryAdsKey = !TextUtils.isEmpty(flurryVideoSpace) && analyticsExt != null && analyticsExt.isFlurrySessionActive();

            if (mFlurryAdsBridge == null) {
                if (bFlurryAdsKey) {
                    mFlurryAdsBridge = new FlurryAdsBridge();
                    mAdsProvidersWaterfall.add(mFlurryAdsBridge);
                    if(!testWaterfall(AdsProviderDelegate.PROVIDER_FLURRYADS, mAdsProvidersWaterfall.size())) {
                        mFlurryAdsBridge.init(delegate, keys, act);
                    }
                }
            } else {
                mFlurryAdsBridge.update(bFlurryAdsKey, AdsProviderDelegate.PROVIDER_FLURRYADS);
            }
        }

        // adcolony
        {
            String adColonyApplicationId = keys.getString("adColonyApplicationId");
            String adColonyZoneId = keys.getString("adColonyZoneId");
            // Both AdColony ids must be non-empty; a single empty id counts as no key.
            boolean bAdColonyKey = !TextUtils.isEmpty(adColonyApplicationId)
                    && !TextUtils.isEmpty(adColonyZoneId);

            if (mAdColonyBridge == null) {
                if (bAdColonyKey) {
                    mAdColonyBridge = new AdColonyBridge();
                    mAdsProvidersWaterfall.add(mAdColonyBridge);
                    if(!testWaterfall(AdsProviderDelegate.PROVIDER_ADCOLONY, mAdsProvidersWaterfall.size())) {
                        mAdColonyBridge.init(delegate, keys, act);
                    }
                }
            } else {
                mAdColonyBridge.update(bAdColonyKey, AdsProviderDelegate.PROVIDER_ADCOLONY);
            }
        }


        // UnityAds
        {
            String unityAdsGameId = keys.getString("unityAdsGameId");
            String unityAdsZoneId = keys.getString("unityAdsZoneId");
            boolean bUnityAdsKey = !TextUtils.isEmpty(unityAdsGameId) && !TextUtils.isEmpty(unityAdsZoneId);

            if (mUnityAdsBridge == null) {
                if (bUnityAdsKey) {
                    mUnityAdsBridge = new UnityAdsBridge();
                    mAdsProvidersWaterfall.add(mUnityAdsBridge);
                    if(!testWaterfall(AdsProviderDelegate.PROVIDER_UNITYADS, mAdsProvidersWaterfall.size())) {
                        mUnityAdsBridge.init(delegate, keys, act);
                    }
                }
            } else {
                mUnityAdsBridge.update(bUnityAdsKey, AdsProviderDelegate.PROVIDER_UNITYADS);
            }
        }

        // Vungle
        {
            String vungleID = keys.getString("vungleApplicationId");

            boolean bVungleAdKey = !TextUtils.isEmpty(vungleID);

            if (mVungleBridge == null) {
                if (bVungleAdKey) {
                    mVungleBridge = new VungleBridge();
                    mAdsProvidersWaterfall.add(mVungleBridge);
                    if(!testWaterfall(AdsProviderDelegate.PROVIDER_VUNGLE, mAdsProvidersWaterfall.size())) {
                        mVungleBridge.init(delegate, keys, act);
                    }
                }
            } else {
                mVungleBridge.update(bVungleAdKey, AdsProviderDelegate.PROVIDER_VUNGLE);
            }
        }
    }

    @Override
    public boolean isAdReady() {
        boolean retval = false;
        // Without connectivity this reports false even if a bridge holds a loaded ad. The loop
        // does not stop at the first ready bridge, so every bridge is queried and logs its answer.
        if (mConnectivity) {
            if (mAdsProvidersWaterfall != null) {
                for (AdsProviderBridge bridge : mAdsProvidersWaterfall) {
                    retval |= bridge.isAdReady();
                }
            }
        }
        Log.d(TAG, "isAdReady returned " + (retval ? "YES" : "NO"));
        return retval;
    }

    @Override
    public boolean showAd() {
        Log.d(TAG, "Trying to show ad");

        if (mAdsProvidersWaterfall != null) {
            for (AdsProviderBridge bridge : mAdsProvidersWaterfall) {
                // The first ready bridge wins even if its showAd fails; rc is then false and later
                // bridges are not tried.
                if (bridge.isAdReady()) {
                    // Recorded before showing so pause events raised while the ad opens reach this
                    // bridge.
                    mCurrentlyPlayingProvider = bridge;
                    boolean rc = bridge.showAd();
                    if (rc) {
                        try {
                            JSONObject adShowEvent = new JSONObject();
                            adShowEvent.put("platform", "ANDROID");
                            adShowEvent.put("adProvider", mCurrentlyPlayingProvider.getName());
                            adShowEvent.put("adType", "REWARDED_VIDEO");
                            adShowEvent.put("adStatus", "show");
                            adShowEvent.put("incentivizedAd", true);
                            if (ServiceManager.instance().getAnalytics() != null) {
                                ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_TARGET_DELTA_DNA, "adShow", adShowEvent, false);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "failed to create complexEvent to log rewarded video onShow. exception -" + e.toString());
                        }
                    }

                    // Banner visibility is captured before hiding, so the provider delegate knows
                    // whether a banner was up when the ad started.
                    if (rc && ServiceManager.instance() != null && ServiceManager.instance().getBanners() != null) {
                        mBannerIsShown = ServiceManager.instance().getBanners().isShown();
                        mAdsProviderDelegate.updateBannersWasShownStatus(mBannerIsShown);
                        if (mBannerIsShown) {
                            ServiceManager.instance().getBanners().hide();
                        }
                    }
                    return rc;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isAdPlaying() {
        boolean retval = false;
        if (mAdsProviderDelegate != null) {
            retval = mAdsProviderDelegate.isAdPlaying();
        }
        return retval;
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState) {
        Log.d(TAG, "onResume");

        // Resume ends the tracking: the bridge gets one onResume and is then forgotten, whereas
        // onPaused leaves it set.
        if (mCurrentlyPlayingProvider != null) {
            mCurrentlyPlayingProvider.onResume(resumeState);
            mCurrentlyPlayingProvider = null;
        }
    }

    @Override
    public void onPaused() {
        Log.d(TAG, "onPaused");
        if (mCurrentlyPlayingProvider != null) {
            mCurrentlyPlayingProvider.onPaused();
        }
    }

    public boolean testWaterfall(String provider, int alternative)
    {
        return false;
    }

    @Override
    public void onConfigurationFetched(boolean succeed) {
        // Providers are built on the UI thread and only while connected; the succeed flag is not
        // consulted, so whatever keys the helper holds are used.
        if (mConnectivity) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initAdsProviders(mAdsProviderDelegate, mConfigurationFetcherHelper, mActivity);
                }
            });
        }
    }
}
