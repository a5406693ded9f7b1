/*
 * Base class for interstitial providers. It holds the configuration given at construction, and
 * subclasses supply caching, showing and stopping. The provider string is used both as the log tag
 * and as the name getName returns. updatePurchaseStatus does nothing unless a subclass overrides
 * it.
 */
package com.privotec.publishingsdk.monetization.interstitials;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;

abstract public class InterstitialsAdsService {

	// ------------------------------------------------------------------------------
	//	Variables
	// ------------------------------------------------------------------------------
	protected final String TAG;
	protected final ConfigurationFetcherHelper mConfigurationFetcher;
	protected final String mAdKey;
	protected final PublishingSDKAppInfo mAppInfo;
	protected final LocationInternalDelegate mDelegate;
	/**
	 * The caller's array reference is stored, so changes the caller makes to it are visible here.
	 */
	protected boolean[] mConnectivity;
	/**
	 * Boxed and set to false at construction; getCached unboxes it, so it must not be set to null.
	 */
	protected Boolean mCached;
	
	public InterstitialsAdsService( PublishingSDKAppInfo appInfo,
									boolean[] connectivity,
									ConfigurationFetcherHelper configurationFetcher,
									String adKey,
									String provider,
									LocationInternalDelegate delegate ) {
		// The provider string serves as both the log tag and the value of getName.
		TAG = provider;
		mAdKey = adKey;
		mAppInfo = appInfo;
		mDelegate = delegate;
		mConnectivity = connectivity;
		mConfigurationFetcher = configurationFetcher;
		mCached = false;
	}

	public abstract boolean cacheAd();
	public abstract void show();
	public abstract void stopAds();

	public String getName() {
		return TAG;
	}

	public String getAdKey() {
		return mAdKey;
	}

	public void updatePurchaseStatus(String itemId, int status) {}

	public boolean getCached() {
		return mCached;
	}
}
