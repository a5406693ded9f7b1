/*
 * Serves rewarded ads from a Flurry interstitial. init stores the keys, activity and delegate and
 * then calls requestNewAd. requestNewAd builds a new interstitial for the configured space, makes
 * a new FlurryAdsDelegate its listener and starts a fetch. The delegate calls requestNewAd again
 * after each close, so every shown ad is replaced by a fresh one.
 */
package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;
import android.util.Log;

import com.flurry.android.ads.FlurryAdInterstitial;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

public class FlurryAdsBridge extends AdsProviderBridgeImpl {

    private final static String TAG = FlurryAdsBridge.class.getSimpleName();
    private FlurryAdInterstitial mFlurryAdInterstitial;
    private ConfigurationFetcherHelper mKeys;
    private Activity mActivity;
    private AdsProviderDelegate mDelegate;

    @Override
    public void init(AdsProviderDelegate delegate, ConfigurationFetcherHelper keys, Activity activity) {
        mEnabled = true;
        mKeys = keys;
        mActivity = activity;
        mDelegate = delegate;

        requestNewAd();
    }

    public void requestNewAd() {
        try {
            String flurryVideoSpace = mKeys.getString("flurryVideoSpace");
            mFlurryAdInterstitial = new FlurryAdInterstitial(mActivity, flurryVideoSpace);

            FlurryAdsDelegate flurryAdsDelegate = new FlurryAdsDelegate(mDelegate, this);

            // Replaced on every request so that update() toggles the listener of the current
            // interstitial.
            mProviderDelegate = flurryAdsDelegate;
            mFlurryAdInterstitial.setListener(flurryAdsDelegate);
            mFlurryAdInterstitial.fetchAd();
        } catch (Exception e) {
            Log.e(TAG, "FlurryAdsBridge failed initialization, Exception:  " + e.getMessage());
            // Any setup failure disables the bridge, so isAdReady reports not ready without
            // touching the interstitial.
            mEnabled = false;
        }

    }

    @Override
    public boolean isAdReady() {
        boolean retval = false;

        if (mEnabled) {
            retval = mFlurryAdInterstitial.isReady();
        }

        Log.d(TAG, "isAdReady returned " + (retval ? "YES" : "NO"));
        return retval;
    }

    @Override
    public boolean showAd() {
        if (isAdReady()) {
            Log.d(TAG, "showAd.");
            mFlurryAdInterstitial.displayAd();
            return true;
        }
        return false;
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState) {
        // Resuming starts a new fetch only when the current ad is not loaded.
        if (!mFlurryAdInterstitial.isReady()) {
            mFlurryAdInterstitial.fetchAd();
        }
    }

    @Override
    public void onPaused() {

    }

    @Override
    public String getName() {
        return AdsProviderDelegate.PROVIDER_FLURRYADS;
    }

    @Override
    public boolean internalIsAdReady() {
        // Ignores mEnabled so that update() sees the real load state.
        return mFlurryAdInterstitial.isReady();
    }

}
