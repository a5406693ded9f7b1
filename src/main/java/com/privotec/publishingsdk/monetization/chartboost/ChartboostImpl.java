/*
 * Puts Chartboost interstitials, reached through TTChartboost, behind the Source interface. It
 * reads an id and signature from fetched configuration, initializes the SDK, caches interstitials
 * for its assigned locations, and reports each location to a LocationInternalDelegate as loaded or
 * failed. Most loaded reports require the SDK to be initialized, mEnabled (usable keys),
 * mEnabledInterstitial (from configuration) and mLocationMgrEnabled (set by enable). Caching
 * starts from didInitialize and onConfigurationFetched and is retried a minute after a load
 * failure. Right after showing, show reports the location as failed with a "used" error.
 */
package com.privotec.publishingsdk.monetization.chartboost;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.chartboost.sdk.Model.CBError;
import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ChartboostImpl extends Source implements ConfigurationFetcherDelegate {
	private static final String TAG = ChartboostImpl.class.getSimpleName();
	private static final String CONFIG_KEY_CHARTBOOST 				= "chartboost";
	private static final String CONFIG_KEY_CHARTBOOST_ID 			= "chartboostId";
	private static final String CONFIG_KEY_CHARTBOOST_SIGNATURE 	= "chartboostSignature";
	private static final String LOCATION_CHARTBOOST_ENABLE_INTERSTITIAL 	= "chartboostEnableInterstitial";
	
	private LocationInternalDelegate 								mDelegate;
	/**
	 * The locations assigned under the "chartboost" key. setLocations replaces the set and
	 * clearLocations empties it.
	 */
	private Set<String> 											mChartboostLocations;
	private PublishingSDKAppInfo 									mAppInfo;
	private TTChartboostDelegate 									mTTChartboostDelegate;
	/**
	 * Locations that have a cacheInterstitial request in flight, so cacheAd does not send a second
	 * one. The SDK callbacks remove entries while holding this object's lock.
	 */
	private Set<String> 											mLocationsAreCaching;
	
	private boolean 												mLocationMgrEnabled = false;
	private boolean 												mEnabledInterstitial = false;
	private boolean													mInitialized = false;
	
	private ConfigurationFetcherHelper 	  							mConfigurationFetcher;
	private String 													mChartboostId;
	private String 													mChartboostSignature;
	
	/**
	 * Registers this object as the configuration fetcher's delegate. The keys and flags are read
	 * later in onConfigurationFetched.
	 */
	private ChartboostImpl(PublishingSDKAppInfo appInfo, Map<String, Object> config, LocationInternalDelegate delegate)
	{
		super(appInfo);
		mDelegate = delegate;
		mAppInfo = appInfo;
		mChartboostLocations = new HashSet<String>();
		mConfigurationFetcher = new ConfigurationFetcherHelper(config, CONFIG_KEY_CHARTBOOST, this);
		mLocationsAreCaching = new HashSet<String>();
	}
	
	/**
	 * The SDK is initialized on every call, but the delegate is built and registered only once.
	 * mEnabled becomes true here, while mInitialized waits for the SDK's didInitialize callback.
	 */
	private void initializeAd()
	{
		TTChartboost.init(mChartboostId, mChartboostSignature, mAppInfo.getActivity());
		
		if (mTTChartboostDelegate == null){
			
			mTTChartboostDelegate = new TTChartboostDelegate() {

				@Override
				public void didInitialize()
				{
					mInitialized = true;
					
					// Locations assigned before initialization finished are cached at once.
					for (String location : mChartboostLocations) {
						cacheChartboost(location, 0);
					}
				}
				
				@Override
				public void didCacheInterstitial(String location) {
					// The location is no longer in flight, whatever the flags say. Locations no
					// longer assigned get no report at all.
					synchronized (ChartboostImpl.this) {
						mLocationsAreCaching.remove(location);
					}
					if (mChartboostLocations.contains(location)) {
						if (mEnabled && mLocationMgrEnabled && mEnabledInterstitial) {
							Log.v(TAG, "didCacheInterstitial, location:" + location);
							mDelegate.onLocationLoaded(location, ChartboostImpl.this);
						} else {
							Log.v(TAG, "didCacheInterstitial, location:" + location + ". report failure " +
									"mEnabled: " + mEnabled + ", mLocationMgrEnabled" + mLocationMgrEnabled + ", mEnabledInterstitial" + mEnabledInterstitial);
							mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, ChartboostImpl.this);
						}
					}
				}
				
				@Override
				public void didClickInterstitial(String location) {
					Log.v(TAG, "didClickInterstitial, location:" + location);
					mDelegate.onClicked(location, ChartboostImpl.this);
				}
				
				@Override
				public void didCloseInterstitial(String location) {
					Log.v(TAG, "didCloseInterstitial, location:" + location);
					
				}
				
				@Override
				public void didDismissInterstitial(String location) {
					Log.v(TAG, "didDismissInterstitial, location:" + location);
					mDelegate.onClosed(location, ChartboostImpl.this);
				}

				@Override
				public void didDisplayInterstitial(String location) {
					if (ServiceManager.instance().getAnalytics() != null) {
						JSONObject obj = new JSONObject();
						try {
							obj.put("location", location);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS, "Chartboost Impression", obj, false);
					}

					Log.v(TAG, "didDisplayInterstitial, location:" + location);
					mDelegate.onShown(location, ChartboostImpl.this);
				}
				
				@Override
				public void didFailToLoadInterstitial(String location,
						int error) {
						synchronized (ChartboostImpl.this) {
							mLocationsAreCaching.remove(location);
						}
					// A video playback error also counts as a failed show, on top of the
					// load-failure report below.
					if (error == CBError.CBImpressionError.ERROR_PLAYING_VIDEO.ordinal()) {
						mDelegate.onShowFailed(location, ChartboostImpl.this);
					}

					if (mChartboostLocations.contains(location)) {
						Log.v(TAG, "didFailToLoadInterstitial, location:" + location + ", error: " + error);

						mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, ChartboostImpl.this);
						// Retries after 60000 ms, that is one minute. cacheAd checks the flags and
						// the network again at that point.
						cacheChartboost(location, 60000);
					}
				}
			};
			
			TTChartboost.addDelegate(mTTChartboostDelegate);
		}
		mEnabled = true;
	}
	
	@Override
	public void onConfigurationFetched(boolean succeed) {
		
		// The interstitial flag defaults to true. For example, keys present and the SDK not yet
		// initialized starts initialization; keys later removed after initialization sets mEnabled
		// to false.
		mChartboostId = mConfigurationFetcher.getString(CONFIG_KEY_CHARTBOOST_ID);
		mChartboostSignature = mConfigurationFetcher.getString(CONFIG_KEY_CHARTBOOST_SIGNATURE);
		mEnabledInterstitial = mConfigurationFetcher.getBool(LOCATION_CHARTBOOST_ENABLE_INTERSTITIAL, true);
		boolean probableHasValidKey = mChartboostId != null && !mChartboostId.isEmpty() && mChartboostSignature != null && !mChartboostSignature.isEmpty();
		
		if (probableHasValidKey && !mInitialized) {
			// Initialization is posted to mInitializeAdHandler, so it runs on the thread whose
			// looper that handler was bound to.
			mInitializeAdHandler.obtainMessage(1).sendToTarget();
		} else if (probableHasValidKey && mInitialized && !mEnabled) {
			mEnabled = true;
		} else if (!probableHasValidKey && mInitialized && mEnabled) {
			mEnabled = false;
		}
		
		// While the inherited flag is true, nothing is reset. It is cleared here, so every later
		// fetch first reports each location as failed and then caches it again.
		Boolean shouldResetState = !mFirstConfigurationFetched;
		mFirstConfigurationFetched = false;
		
		for (String location : mChartboostLocations) {
			if (shouldResetState) {
				mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, this);
			}
			
			if (mInitialized) {
				cacheChartboost(location, 0);
			}
		}		
	}
	
	@Override
	public void setLocations(Map<String, Set<String>> locations) {
		Set<String> cbLocations = locations.get("chartboost");
		if (cbLocations != null) {
			// Only locations missing from the new set get the obsolete error. Locations that stay
			// are not reported again.
			for (String location : mChartboostLocations) {
				if (!cbLocations.contains(location)) {
					mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CHARTBOOST_SERVICE_OBSOLETE_ERROR, this);
				}
			}
		}
		
		mChartboostLocations = cbLocations;
	}
	
	@Override
	public void clearLocations() {
		// Each location is reported as failed before the set is emptied, so the delegate stops
		// treating them as ready.
		for (String location : mChartboostLocations) {
			mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, this);
		}
		
		mChartboostLocations.clear();
	}
	
	private void cacheChartboost(final String location, final long delay){
		mAppInfo.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// A delay of zero or less caches at once. Otherwise the Handler, made on the UI
				// thread, posts the cache call to that thread after the delay.
				if(delay <= 0){
					cacheAd(location);
				}
				else{
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
										
						@Override
						public void run() {
							cacheAd(location);						
						}
					}, delay);
				}
				
			}
		});
	}
	
	/**
	 * Created with the default constructor, so it is bound to the looper of the thread that builds
	 * this object. The message content is not used.
	 */
	public Handler mInitializeAdHandler = new Handler()
	{
		public void handleMessage(Message msg) {
			Log.v(TAG, "initializeAd handler");
			initializeAd(); 
		}
	};

	private boolean cacheAd(final String location) {
		Log.v(TAG, "cacheAd, location:" + location + ", mInitialized: " + mInitialized + ", mEnabled: " + mEnabled + ", mEnabledInterstitial: "
		+ mEnabledInterstitial+ ", mLocationMgrEnabled: " + mLocationMgrEnabled);
        // Returns true once the UI-thread work is posted. Returns false when any flag is off or
        // the location is not assigned, and then nothing is reported; when offline it reports
        // failure first.
        if (mChartboostLocations.contains(location) && (mInitialized) && mEnabled && mEnabledInterstitial && mLocationMgrEnabled) {
			if (Utils.isNetworkAvailable(mAppInfo.getActivity())) {
				mAppInfo.getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Log.v(TAG, "cacheAd on ui thread, location:" + location);
						// If an interstitial is already cached, or the SDK is not initialized, no
						// request is made and the current flags decide between loaded and failed.
						if (mInitialized && !TTChartboost.hasInterstitial(location))
						{
							if (!mLocationsAreCaching.contains(location))
							{
								mLocationsAreCaching.add(location);
								TTChartboost.cacheInterstitial(location);
							}
						}
						else
						{
							if (mEnabled && mLocationMgrEnabled && mEnabledInterstitial) {
								mDelegate.onLocationLoaded(location, ChartboostImpl.this);
							}
							else {
								mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, ChartboostImpl.this);
							}
						} 
					}
				});
				return true;
			}
			else {
				mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, this);
			}
		}
		return false;
	}

	/**
	 * Unlike cacheAd, this does not check mLocationMgrEnabled or whether the location is assigned.
	 */
	@Override
	public boolean isLocationReady(String location) {
		if (mInitialized && mEnabled && mEnabledInterstitial) {
			return TTChartboost.hasInterstitial(location);
		}
		
		return false;
	}
	
	@Override
	public boolean show(String location) {
		if (mChartboostLocations.contains(location) && (mInitialized && mEnabled && mEnabledInterstitial)) {
			TTChartboost.showInterstitial(location, mTTChartboostDelegate);
			// Reporting failure with the "used" error right after showing marks the location as no
			// longer ready.
			mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CHARTBOOST_SERVICE_USED_ERROR, this);
			return true;
		}
		return false;
	}
	
	// Override @Source
	@Override
	public void enable(boolean e) {
		// Calls with an unchanged value are ignored. Enabling reports only locations that already
		// have a cached interstitial and starts no caching, while disabling reports every location
		// as failed.
		if (e == mLocationMgrEnabled) {
			return;
		}
		
		mLocationMgrEnabled = e;
		
		for (String location : mChartboostLocations) {
			if (mLocationMgrEnabled) {
				if (mInitialized) {
					if (TTChartboost.hasInterstitial(location)) {
						mDelegate.onLocationLoaded(location, this);
					}
				}
			}
			else
			{
				mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, this);
			}
		}
	}
	
	/**
	 * Chartboost handles its own dismissal, so neither this nor close ever reports anything but
	 * false.
	 */
	@Override
	public boolean isClosedByBackButton() {
		return false;
	}
	
	@Override
	public boolean close() {
		return false;
	}
	
	/**
	 * Replaces the delegate that receives all later location reports, including those from SDK
	 * callbacks.
	 */
	public void setDelegate(LocationInternalDelegate delegate) {
		mDelegate = delegate;
	}
}
