/*
 * Spreads interstitial ads over an ordered list of provider services built from configuration, and
 * reports readiness for every registered interstitial location through one delegate. When
 * configuration arrives, the list is rebuilt and any service already holding a loaded ad is
 * chosen; caching then starts. cacheAd walks the list from mIndex until a provider accepts a
 * request, and provider callbacks come back through onLocationLoaded or onLocationFailed.
 * onLocationLoaded stores the ready service in mCachedAd, and onLocationFailed moves on to the
 * next provider or retries after 60 seconds. show consumes mCachedAd. Because one cached ad serves
 * all locations, notifications go to every location at once, and most work is posted to the
 * activity's UI thread.
 */
package com.privotec.publishingsdk.monetization.interstitials;

import android.os.Handler;
import android.util.Log;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;
import com.privotec.publishingsdk.services.LocationMgrDelegate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialsImpl extends Source implements ConfigurationFetcherDelegate, LocationInternalDelegate {
	protected static final String TAG = InterstitialsImpl.class.getSimpleName();

	private static final String CONFIG_KEY_INTERSTITIAL_AD_KEY = "adKey";
	private static final String CONFIG_KEY_INTERSTITIAL_PROVIDERS = "interstitialsProviders";
	private static final String CONFIG_KEY_INTERSTITIAL_PROVIDER = "provider";
	private static final String CONFIG_KEY_INTERSTITIAL_PROVIDER_ADMOB = "admob";
	private static final String CONFIG_KEY_INTERSTITIAL_PROVIDER_MILLENNIAL = "millennial";
	private static final String CONFIG_KEY_INTERSTITIAL_PROVIDER_INMOBI = "inmobi";
	private static final String CONFIG_KEY_INTERSTITIAL_PROVIDER_APPLOVIN = "applovin";
	private static final String CONFIG_KEY_INTERSTITIAL_PROVIDER_STARTAPP = "startapp";
	protected List<InterstitialsAdsService> mAdsServices;
	/**
	 * Position of the next provider cacheAd will try. It is reset to 0 after a full pass fails,
	 * after show, or when configuration drops a provider.
	 */
	private int mIndex = 0;
	/**
	 * Service holding a loaded ad ready to show; null means no location is ready.
	 */
	protected InterstitialsAdsService mCachedAd;
	protected ConfigurationFetcherHelper mConfigurationFetcher;
	private boolean mLocationMgrEnabled;
	private Set<String> mLocations;
	private PublishingSDKAppInfo mAppInfo;
	private LocationInternalDelegate mDelegate;
	/**
	 * Set just before showing, so show callbacks are reported to the delegate under the location
	 * the app asked for rather than the provider's own location.
	 */
	private String mShownLocation;
	/**
	 * AdMob key used when an AdMob config entry has no key of its own.
	 */
	private String mLocalAdMobKey;

	public InterstitialsImpl(PublishingSDKAppInfo appInfo, Map<String, Object> config, AppLifeCycleMgr appLifeCycleMgr, String language, LocationInternalDelegate delegate) {
		super(appInfo);
		mDelegate = delegate;
		mAppInfo = appInfo;
		mLocationMgrEnabled = false;
		mLocations = new HashSet<String>();
		mConfigurationFetcher = new ConfigurationFetcherHelper(config, "interstitial", this);
		// The fallback AdMob key is read only outside MIXED_UNKNOWN audience mode; otherwise
		// mLocalAdMobKey stays null.
		if(ServiceManager.instance().getGlobalData().getAudience().getAudienceMode() != GlobalData.AudienceMode.MIXED_UNKNOWN) {
			initLocalAdMobKey(config);
		}
	}

	@Override
	public void connectionRestored() {
		// The outer check avoids posting needlessly. The inner check repeats it because another
		// UI-thread step may have cached an ad before the runnable runs.
		if(mCachedAd == null) {
			mAppInfo.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(mCachedAd == null) {
						cacheAd();
					}
				}
			});
		}
	}

	/**
	 * Returns true if an ad is already cached or a provider accepts a request. Acceptance only
	 * means loading began, and the loaded ad arrives later through onLocationLoaded. Example: with
	 * three providers and mIndex 0, if the first refuses and the second accepts, mIndex becomes 2.
	 * If the second later fails, onLocationFailed calls this again and the third is tried.
	 */
	public boolean cacheAd() {
		if(!isNetworkAvailable())
			return false;

		if(mCachedAd != null) {
			return true;
		}

		while (mAdsServices != null && mIndex < mAdsServices.size()) {
			// Advancing before the call keeps a refusing or failing provider from being retried on
			// the next call; the service used sits at mIndex - 1.
			mIndex++;
			InterstitialsAdsService ads = mAdsServices.get(mIndex - 1);

			if(ads.cacheAd()) {
				logAnalytics(Analytics.ANALYTICS_MEDIATION_PARAM_AD_REQUEST, ads.getName());
				return true;
			}
		}

		// After a full pass with no acceptance, rewind so the next attempt starts at the first
		// provider again.
		mIndex = 0;
		return false;
	}

	@Override
	public void onConfigurationFetched(boolean succeed) {
		List<InterstitialsAdsService> adsServices = new ArrayList<InterstitialsAdsService>();
		JSONArray interstitialsProviders = mConfigurationFetcher.getJSONArray(CONFIG_KEY_INTERSTITIAL_PROVIDERS);
		// With no providers array the current list is kept unchanged and no notifications are
		// sent.
		if(interstitialsProviders == null) {
			Log.w(TAG, "no interstitial ads provider is configured");
			return;
		}

		try {
			for(int i = 0; i < interstitialsProviders.length(); ++i) {
				JSONObject interstitialsProvider = interstitialsProviders.getJSONObject(i);
				if(!interstitialsProvider.has(CONFIG_KEY_INTERSTITIAL_PROVIDER)) {
					Log.e(TAG, "the provider at index: " + i + " is missing the key: " + CONFIG_KEY_INTERSTITIAL_PROVIDER);
					continue;
				}

				String adKey = "";
				if(interstitialsProvider.has(CONFIG_KEY_INTERSTITIAL_AD_KEY))
					adKey = interstitialsProvider.getString(CONFIG_KEY_INTERSTITIAL_AD_KEY);

				addProvider(adsServices, interstitialsProvider.getString(CONFIG_KEY_INTERSTITIAL_PROVIDER), adKey);
			}
		} catch (JSONException e) {
			Log.e(TAG, "failed to parse banners providers, exception: " + e.getMessage());
		}

		// The old list is kept so services absent from the new configuration can be stopped.
		List<InterstitialsAdsService> prevAdsServices = mAdsServices;

		mAdsServices = adsServices;

		if(prevAdsServices != null) {
			for(InterstitialsAdsService ads : prevAdsServices) {
				// Matching is by ad key only, not by provider name or object identity.
				if(!containsProvider(mAdsServices, ads)) {
					ads.stopAds();
					if(ads == mCachedAd) {
						mCachedAd = null;
					}
					// Removing a provider shifts positions, so the walk restarts from the first
					// provider.
					mIndex = 0;
				}
			}
		}

		// Picks the first service, in the new order, that already reports a loaded ad; reused
		// services keep their state.
		for(int i= 0; i < mAdsServices.size() ; i++) {
			InterstitialsAdsService ads = mAdsServices.get(i);

			if(ads != null && ads.getCached()) {
				mCachedAd = ads;
				break;
			}

		}

		mAppInfo.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// After this runs once the inherited flag is false, so every later fetch with no
				// cached ad reports failure for all locations. The failure notice is skipped only
				// while the flag is still true.
				Boolean failedBefore = !mFirstConfigurationFetched;
				mFirstConfigurationFetched = false;
				if(mCachedAd != null) {
					notifyOnLocationLoadedForAllLocations();
				} else {
					if(failedBefore) {
						notifyOnLocationFailedForAllLocations();
					}
				}
			}
		});

		// A zero delay still posts to the UI thread, so caching starts after this callback
		// returns.
		cacheInterstitial(0);

	}

	private boolean containsProvider(List<InterstitialsAdsService> list, InterstitialsAdsService ads) {
		for(InterstitialsAdsService temp : list) {
			// Equal ad keys count as the same provider.
			if(temp.getAdKey().compareTo(ads.getAdKey()) == 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Takes the adKey of the first entry that names a provider and has a key, whatever that
	 * provider is.
	 */
	private void initLocalAdMobKey(Map<String, Object> config) {
		JSONArray interstitialsProviders = mConfigurationFetcher.getJSONArray(CONFIG_KEY_INTERSTITIAL_PROVIDERS);
		if(interstitialsProviders == null) {
			return;
		}

		try {
			for(int i = 0; i < interstitialsProviders.length(); ++i) {
				JSONObject interstitialsProvider = interstitialsProviders.getJSONObject(i);
				if(!interstitialsProvider.has(CONFIG_KEY_INTERSTITIAL_PROVIDER)) {
					Log.e(TAG, "the provider at index: " + i + " is missing the key: " + CONFIG_KEY_INTERSTITIAL_PROVIDER);
					continue;
				}

				if(interstitialsProvider.has(CONFIG_KEY_INTERSTITIAL_AD_KEY)) {
					mLocalAdMobKey = interstitialsProvider.getString(CONFIG_KEY_INTERSTITIAL_AD_KEY);
					break;
				}
			}

		} catch (JSONException e) {
			Log.e(TAG, "failed to parse banners providers, exception: " + e.getMessage());
		}
	}

	protected JSONArray createJSONArray(String json) throws JSONException {
		return new JSONArray(json);
	}

	/**
	 * Returns quietly when any argument, the service manager or analytics is missing; otherwise it
	 * logs a one-field mediation event.
	 */
	public void logAnalytics(String field, String value) {
		if (field == null || value == null) {
			return;
		}
		if(ServiceManager.instance() == null)
			return;

		if(ServiceManager.instance().getAnalytics() == null)
			return;

		try {
			JSONObject simpleEvent = new JSONObject();
			simpleEvent.put(field, value);
			ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS, Analytics.ANALYTICS_MEDIATION_INTERSTITIAL_EVENT_TT_MEDIATION, simpleEvent, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	protected void addProvider(List<InterstitialsAdsService> adsServices, String provider, String adKey) {
		// An AdMob entry with an empty key falls back to mLocalAdMobKey. AdMob services are always
		// created anew, while other providers are first looked up for reuse.
		if (provider.equalsIgnoreCase(CONFIG_KEY_INTERSTITIAL_PROVIDER_ADMOB)) {
			if (adKey == null || adKey.length() == 0) {
				adKey = mLocalAdMobKey;
			}
		} else {
			if (reuseObjectIfExist(adsServices, provider, adKey))
				return;
		}

		if(provider.equalsIgnoreCase(CONFIG_KEY_INTERSTITIAL_PROVIDER_ADMOB)) {
			AdMobInterstitialsAdsService admobAds = new AdMobInterstitialsAdsService(mAppInfo, mConnectivity, mConfigurationFetcher, adKey, provider, this);
			adsServices.add(admobAds);
		} else if(provider.equalsIgnoreCase(CONFIG_KEY_INTERSTITIAL_PROVIDER_MILLENNIAL)) {
			NativeInterstitialsAdsService millennialAds =
					new NativeInterstitialsAdsService(mAppInfo, mConnectivity, mConfigurationFetcher, adKey,
							"com.privotec.publishingsdk.adsproviders.millennial.MillennialInterstitialsAdsProviders", provider, this);
			// Native services are added only when their provider class was loaded and constructed;
			// otherwise mInterstitialsAdsProviders stays null.
			if (millennialAds.mInterstitialsAdsProviders != null) {
				adsServices.add(millennialAds);
			}
		} else if (provider.equalsIgnoreCase(CONFIG_KEY_INTERSTITIAL_PROVIDER_INMOBI)) {
			// Exceptions from construction are logged instead of aborting the rest of the
			// configuration parse.
			try {
				NativeInterstitialsAdsService inmobiAds =
						new NativeInterstitialsAdsService(mAppInfo, mConnectivity, mConfigurationFetcher, adKey,
								"com.privotec.publishingsdk.adsproviders.inmobi.InMobiInterstitialsAdsProviders", provider, this);
				if (inmobiAds.mInterstitialsAdsProviders != null && inmobiAds != null) {
					adsServices.add(inmobiAds);
				} else {
					Log.e(TAG, "Inmobi interstitials were not initialized, service not created ! ");
				}
			}
			catch (Exception e)
			{
                Log.e(TAG, "Inmobi interstitials were not initialized "+e.getMessage());
            }
		} else if (provider.equalsIgnoreCase(CONFIG_KEY_INTERSTITIAL_PROVIDER_APPLOVIN)) {
			NativeInterstitialsAdsService applovinAds =
					new NativeInterstitialsAdsService(mAppInfo, mConnectivity, mConfigurationFetcher, adKey,
							"com.privotec.publishingsdk.adsproviders.applovin.AppLovinInterstitialsAdsProviders", provider, this);
			if (applovinAds.mInterstitialsAdsProviders != null) {
				adsServices.add(applovinAds);
			}
		} else if (provider.equalsIgnoreCase(CONFIG_KEY_INTERSTITIAL_PROVIDER_STARTAPP)) {
			if(adKey == null || adKey.isEmpty()) {
				return;
			}
			// The key must be two non-empty parts joined by ';'. "a;b" passes. "a;" splits to
			// ["a"] because trailing empty strings are dropped, and ";b" gives an empty first
			// part, so both are skipped.
			String[] parts = adKey.split(";");
			System.out.println(parts.length);
			if(parts.length == 2 && parts[0].length() > 0 && parts[1].length() > 0) {
				NativeInterstitialsAdsService startAppAds =
						new NativeInterstitialsAdsService(mAppInfo, mConnectivity, mConfigurationFetcher, adKey,
								"com.privotec.publishingsdk.adsproviders.startapp.StartAppInterstitialsAdsProviders", provider, this);
				if (startAppAds.mInterstitialsAdsProviders != null) {
					adsServices.add(startAppAds);
				}
			}
		}
		else {
			Log.e(TAG, "provider: " + provider + " is unknown");
		}
	}

	protected boolean reuseObjectIfExist(List<InterstitialsAdsService> adsServices, String provider, String adKey) {
		// This looks in the current mAdsServices, which still holds the previous list, because
		// onConfigurationFetched swaps lists only after building. The same object is carried into
		// the new list together with its cached state.
		if(mAdsServices == null) {
			return false;
		}

		for(InterstitialsAdsService adsService : mAdsServices) {
			if(provider.equals(adsService.getName()) && adKey.equals(adsService.getAdKey())) {
				adsServices.add(adsService);
				return true;
			}
		}

		return false;
	}

	@Override
	public void onLocationLoaded(String location, Object caller) {
		// The caller is the service whose ad just loaded; it becomes the ad shown for every
		// location.
		mCachedAd = (InterstitialsAdsService)caller;
		String adName = mCachedAd.getName();
		notifyOnLocationLoadedForAllLocations();
		logAnalytics(Analytics.ANALYTICS_MEDIATION_PARAM_AD_RECEIVED, adName);
	}

	private void notifyOnLocationLoadedForAllLocations() {
		// Locks the set object currently held; setLocations replaces that object rather than
		// editing it.
		synchronized (mLocations) {
			for(String location : mLocations) {
				mDelegate.onLocationLoaded(location, this);
			}
		}
	}

	private void notifyOnLocationFailedForAllLocations() {
		synchronized (mLocations) {
			for(String location : mLocations) {
				mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, this);
			}
		}
	}

	@Override
	public void onLocationFailed(String location, PublishingSDKErrors error, Object caller) {
		mAppInfo.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A failed load moves on to the next provider. If a full pass finds none that
				// accepts, every location is told it failed and the whole list is retried in 60
				// seconds.
				if (!cacheAd()) {
					notifyOnLocationFailedForAllLocations();
					cacheInterstitial(60000);
				}
			}
		});
	}

	@Override
	public void onShown(String location, Object caller) {
		mDelegate.onShown(mShownLocation, this);
		// The location is reported failed right after being shown because show cleared mCachedAd,
		// so it is no longer ready.
		mDelegate.onLocationFailed(mShownLocation, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, this);
	}

	@Override
	public void onShowFailed(String location, Object caller) {
		mDelegate.onShowFailed(mShownLocation, caller);
	}

	@Override
	public void onClosed(String location, Object caller) {
		mDelegate.onClosed(mShownLocation, this);
		// A positive delay defers cacheAd through a Handler, so caching the next ad runs after the
		// close callback finishes.
		cacheInterstitial(1);
	}

	@Override
	public void onClicked(String location, Object caller) {
		if (caller!=null) {
			// The caller is cast to InterstitialsAdsProviders; NativeInterstitialsAdsService
			// forwards the provider's own caller unchanged.
			InterstitialsAdsProviders adsProviders = (InterstitialsAdsProviders) caller;
			logAnalytics(Analytics.ANALYTICS_MEDIATION_PARAM_AD_CLICK, adsProviders.getName());
		}
		mDelegate.onClicked(mShownLocation, this);
	}

	@Override
	public void onRequiredAction(LocationMgrDelegate.Action action, Object object) {
		mDelegate.onRequiredAction(action, object);
	}


	private void cacheInterstitial(long millis) {
		final long delay = millis;
		mAppInfo.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A delay of zero or less caches at once on the UI thread. Otherwise a Handler
				// created on the UI thread runs cacheAd after the delay.
				if(delay <= 0) {
					cacheAd();
				}
				else {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							cacheAd();
						}
					}, delay);
				}
			}
		});
	}


	@Override
	public boolean isLocationReady(String location) {
		// Readiness is the same for every location: the source is enabled, the network is up, and
		// an ad is cached.
		if(!mEnabled) {
			Log.d(TAG,"location " + location + " is not ready, interstitial is disabled");
			return false;
		}

		if(!Utils.isNetworkAvailable(mAppInfo.getActivity())) {
			Log.d(TAG,"location " + location + " is not ready, nework is not available");
			return false;
		}

		return (mCachedAd != null);
	}

	@Override
	public boolean show(final String location) {
		if(!mEnabled) {
			Log.d(TAG,"do not show location " + location + ", interstitial is disabled");
			return false;
		}

		if(!Utils.isNetworkAvailable(mAppInfo.getActivity())) {
			Log.d(TAG,"do not show location " + location + ", nework is not available");
			return false;
		}

		// Returns true as soon as showing is posted; the outcome arrives later through onShown or
		// onShowFailed.
		if(mCachedAd != null) {
			mAppInfo.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mShownLocation = location;
					mCachedAd.show();

					try {
						JSONObject complexEvent = new JSONObject();
						complexEvent.put("platform", "ANDROID");
						complexEvent.put("location", location);
						complexEvent.put("adProvider", mCachedAd.getName());
						complexEvent.put("adStatus", "show");
						complexEvent.put("adType", "INTERSTITIAL");
						complexEvent.put("incentivizedAd", false);

						if (ServiceManager.instance().getAnalytics() != null) {
							ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_TARGET_DELTA_DNA, "adShow", complexEvent, false);
						}
					} catch (JSONException e) {
						Log.e(TAG, "failed to create complexEvent to log rewarded video onShow. exception -" + e.toString());
					}

					logAnalytics(Analytics.ANALYTICS_MEDIATION_PARAM_AD_IMPRESSION, mCachedAd.getName()!=null?mCachedAd.getName():"null");
					// The ad is consumed, and the next cacheAd call starts again from the first
					// provider.
					mCachedAd =null;
					mIndex =0;
				}
			});
			return true;
		}

		return false;
	}

	@Override
	public void setLocations(Map<String, Set<String>> locations) {
		Set<String> interstitialLocations = locations.get("interstitial");
		if(interstitialLocations != null) {
			// Locations missing from the new set are told their interstitial service is obsolete
			// before the set is replaced.
			for(String existedLocation : mLocations) {
				if(!interstitialLocations.contains(existedLocation)) {
					mDelegate.onLocationFailed(existedLocation, PublishingSDKErrors.PSDK_INTERSTITIAL_SERVICE_OBSOLETE_ERROR, this);
				}
			}
		}
		mLocations = interstitialLocations;
	}

	@Override
	public void clearLocations() {
		synchronized (mLocations) {
			mLocations.clear();
		}
	}

	@Override
	public void enable(boolean e) {
		// Repeating the current state does nothing. A change is recorded even offline, but
		// notifications are sent only when the network is available.
		if(e == mLocationMgrEnabled)
			return;

		mLocationMgrEnabled = e;

		if(Utils.isNetworkAvailable(mAppInfo.getActivity()) == false)
			return;

		if(mLocationMgrEnabled) {
			// Enabling reports loaded only when the source is enabled and an ad is cached;
			// disabling reports failure for every location.
			if(mEnabled && mCachedAd != null) {
				notifyOnLocationLoadedForAllLocations();
			}
		} else {
			notifyOnLocationFailedForAllLocations();
		}
	}

	@Override
	public boolean close()
	{
		return false;
	}

	@Override
	public boolean isClosedByBackButton() {
		return false;
	}

	public void updatePurchaseStatus(String placementId, int count) {

		// Only AdMob services receive purchase status; there are none before providers are configured.
		if(mAdsServices == null)
			return;
		for(InterstitialsAdsService service : mAdsServices) {
			if(service instanceof AdMobInterstitialsAdsService) {
				service.updatePurchaseStatus(placementId, count);
			}
		}

	}

	/**
	 * cacheAd checks the network through this method, whereas isLocationReady and show call Utils
	 * directly.
	 */
	protected boolean isNetworkAvailable() {
		return Utils.isNetworkAvailable(mAppInfo.getActivity());
	}

}
