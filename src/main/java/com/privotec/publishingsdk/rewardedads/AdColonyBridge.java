/*
 * Connects the AdColony SDK to the rewarded-ads layer for a single zone. init reads four keys and,
 * only when all are non-empty, configures AdColony and registers one AdColonyDelegate as the
 * reward and availability listener, so SDK callbacks reach the shared AdsProviderDelegate through
 * it. isAdReady and showAd both rely on the zone status being "active". The pause and resume hooks
 * forward to AdColony on the UI thread, using the activity stored by init.
 */
package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

public class AdColonyBridge extends AdsProviderBridgeImpl {

	private final static String TAG = AdColonyBridge.class.getSimpleName();
	private Activity mActivity = null;
	private AdColonyDelegate mAdColonyDelegate = null;
	private String mZoneId = "";
	
	@Override
	public void init(AdsProviderDelegate delegate, ConfigurationFetcherHelper keys, Activity activity) {
		// Cleared again when init returns early, with mActivity and the delegate still null.
		mEnabled = true;
		String store = keys.getString("store");
		String appVersion = keys.getString("appVersion");
		String applicationId = keys.getString("adColonyApplicationId");
		mZoneId = keys.getString("adColonyZoneId");
		
		if(TextUtils.isEmpty(applicationId) || TextUtils.isEmpty(mZoneId) || TextUtils.isEmpty(store) || TextUtils.isEmpty(appVersion)) {
			Log.d(TAG, "Initialization failed for missing keys: adColonyApplicationId | adColonyZoneId | store | appVersion");
			mEnabled = false;
			return;
		}
		
		// For appVersion "2.1" and store "google" this builds
		// "version:2.1,store:google,skippable".
		String client_options = "version:" + appVersion + ",store:" + store + ",skippable";
		mAdColonyDelegate = new AdColonyDelegate(delegate);
		mActivity = activity;
		// Setting the shared field lets the inherited update() switch this delegate's enabled flag
		// along with the bridge's.
		mProviderDelegate = mAdColonyDelegate;
		AdColony.configure(mActivity, client_options, applicationId, new String[]{mZoneId});
		AdColony.addV4VCListener(mAdColonyDelegate);
		AdColony.addAdAvailabilityListener(mAdColonyDelegate);
		Log.d(TAG, "Initialized with applicationId=" + applicationId + " zoneID=" + mZoneId + " client_options=" + client_options);
		
	}

	@Override
	public boolean isAdReady() {
    	boolean retval = false;
    	
    	// While disabled, AdColony is not queried and the ad counts as not ready.
    	if(mEnabled) {
    		retval = AdColony.statusForZone(mZoneId).equals("active");
        }
    	
    	Log.d(TAG, "isAdReady for zone=" + mZoneId + " returned " + (retval?"YES":"NO"));
		return retval;
	}

	@Override
	public boolean showAd() {
		if(isAdReady()) {
			Log.d(TAG, "showAd for zone=" + mZoneId);
	        // The listener routes this ad's reward callback to the same delegate that tracks
	        // availability.
	        final AdColonyV4VCAd v4vc_ad = new AdColonyV4VCAd(mZoneId).withListener(mAdColonyDelegate);
	        v4vc_ad.show();	
	        return true;
		}
    	return false;
	}

	@Override
	public void onResume(AppLifeCycleResumeState resumeState) {
		Log.d(TAG, "onResume");
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                AdColony.resume(mActivity);    
            }
        });
	}

	@Override
	public void onPaused() {
		Log.d(TAG, "onPaused");
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                AdColony.pause();     
            }
        });
	}

	@Override
	public String getName() {
		return AdsProviderDelegate.PROVIDER_ADCOLONY;
	}

    @Override
    public boolean internalIsAdReady() {
        // Unlike isAdReady, this ignores mEnabled, so update() can check the real zone status
        // while it toggles the flag.
        return AdColony.statusForZone(mZoneId).equals("active");
    }

}
