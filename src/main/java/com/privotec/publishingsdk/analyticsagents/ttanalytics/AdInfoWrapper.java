/*
 * Fetches advertising-ID info for an activity once and caches it. A delegate passed to the fetch
 * can later replace the cached value. getId reads from that cache and does not fetch.
 */
package com.privotec.publishingsdk.analyticsagents.ttanalytics;

import android.app.Activity;

import com.privotec.publishingsdk.core.utils.AdvertisingIdClient;

public class AdInfoWrapper {

	private AdvertisingIdClient.AdInfo mAdInfo;
	private Activity mActivity;
	
	public AdInfoWrapper(Activity activity) {
		mActivity = activity;
	}
	
	public void getAdvertisingIdInfo() throws Exception {
		if (mAdInfo == null) {
			mAdInfo = AdvertisingIdClient.getAdvertisingIdInfo(mActivity, new AdvertisingIdClient.AdvertisingIdUpdateDelegate() {
				
				@Override
				public void updateAdvertisingId(AdvertisingIdClient.AdInfo adInfo) {
					mAdInfo = adInfo;
				}
			});
		}
	}
	
	/**
	 * Returns null until getAdvertisingIdInfo has stored a result.
	 */
	public String getId() {
		if (mAdInfo != null)
			return mAdInfo.getId();
		else
			return null;
	}
}
