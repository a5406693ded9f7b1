/*
 * Forwards AdColony callbacks to the shared AdsProviderDelegate, tagged as AdColony. Ad start
 * becomes adWillShow, a finished attempt becomes adDidClose, availability changes become ready or
 * not ready, and V4VC results become reward or no reward. The constructor registers the provider,
 * which resets its status to unknown.
 */
package com.privotec.publishingsdk.rewardedads;

import android.util.Log;

import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;

public class AdColonyDelegate extends ProvidersDelegate implements AdColonyAdListener, AdColonyAdAvailabilityListener, AdColonyV4VCListener {

	private final static String TAG = AdColonyDelegate.class.getSimpleName();
	
	public AdColonyDelegate(AdsProviderDelegate delegate) {
		assert (delegate != null);
		
		mDelegate = delegate;
		mEnabled = true;
		mDelegate.registerProvider(AdsProviderDelegate.PROVIDER_ADCOLONY);
	}

	@Override
	public void onAdColonyAdStarted(AdColonyAd ad) {
    	mDelegate.adWillShow(AdsProviderDelegate.PROVIDER_ADCOLONY);
    	Log.d(TAG, "Ad will show");

	}

	@Override
	public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
    	mDelegate.adDidClose(AdsProviderDelegate.PROVIDER_ADCOLONY);
    	Log.d(TAG, "Ad did close");
	}

	@Override
	public void onAdColonyAdAvailabilityChange(boolean available, String zoneId) {
    	// Availability changes are dropped while disabled; the bridge's update() re-announces
    	// readiness when it enables this again.
    	if(mEnabled) {
    		if(available) {
    			mDelegate.adIsReady(AdsProviderDelegate.PROVIDER_ADCOLONY);
    		}
    		else {
    			mDelegate.adIsNotReady(AdsProviderDelegate.PROVIDER_ADCOLONY);
    		}

        	Log.d(TAG, "Ad is " + (available?"":"not ") + "ready for zone " + zoneId);
    	}
	}

	@Override
	public void onAdColonyV4VCReward(AdColonyV4VCReward reward) {
    	// Only reward.success() decides between rewarding and not rewarding.
    	if(reward.success())
    		mDelegate.adShouldReward(AdsProviderDelegate.PROVIDER_ADCOLONY);
    	else
    		mDelegate.adShouldNotReward(AdsProviderDelegate.PROVIDER_ADCOLONY);
    	Log.d(TAG, "Ad should " + (reward.success()?"":"not ") + "reward");
		
	}
}
