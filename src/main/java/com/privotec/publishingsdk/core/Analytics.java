/*
 * Declares the shared analytics contract: string constants used as event names and parameter keys,
 * bit flags that choose which analytics backends receive an event, and the logging methods that
 * implementations provide. Fields in an interface are implicitly public static final, so each
 * constant is a compile-time string usable anywhere without an instance. Names marked EVENT are
 * event keys, and names marked PARAM are keys inside that event's data. The target flags are meant
 * to be OR-ed together and passed as the first argument of the bitmask form of logEvent.
 */
package com.privotec.publishingsdk.core;

import java.util.Map;

import org.json.JSONObject;

public interface Analytics {
	enum AnalyticsType {
		AT_GAME, AT_PSDK
	}

	/**
	 * Device keys: the OS name and the device model.
	 */
	public final String ANALYTICS_OS = "OS";
	public final String ANALYTICS_DEVICE_MODEL = "Device model";

	/**
	 * The runtime-config event and its outcome parameters: abort, failed, success and up to date.
	 */
	public final String ANALYTICS_RTC_EVENT_RUNTIME_CONFIG = "Run Time Config";
	public final String ANALYTICS_RTC_PARAM_ABORT = "Abort";
	public final String ANALYTICS_RTC_PARAM_FAILED = "Failed";
	public final String ANALYTICS_RTC_PARAM_SUCCESS = "Success";
	public final String ANALYTICS_RTC_PARAM_UPTODATE = "UpToDate";

	public final String ANALYTICS_APPSHELF_EVENT_INSTALLED_APPS_NUM = "Number Of Installed Apps";
	public final String ANALYTICS_APPSHELF_PARAM_INSTALLED_APPS_NUM = "Apps Num";
	public final String ANALYTICS_APPSHELF_PARAM_INSTALLED_LOCATION = "Location";

	public final String ANALYTICS_APPSHELF_EVENT_CLOSED = "AppShelf Closed";
	public final String ANALYTICS_APPSHELF_PARAM_CLOSED_SCROLL = "Scroll";

	public final String ANALYTICS_APPSHELF_EVENT_OPEN = "Application Shelf - Open App";
	public final String ANALYTICS_APPSHELF_PARAM_OPEN_APP_NAME = "App Name";
	public final String ANALYTICS_APPSHELF_PARAM_OPEN_APP_NUMBER = "App Number";
	public final String ANALYTICS_APPSHELF_PARAM_OPEN_TOTAL_APPS_COUNT = "Total Apps Count";
	public final String ANALYTICS_APPSHELF_PARAM_OPEN_PROMO_BOX_TYPE = "Promo Box Type";
	public final String ANALYTICS_APPSHELF_PARAM_APPSHELF_SKIN_TYPE = "App Shelf Skin Type";

	public final String ANALYTICS_APPSHELF_EVENT_USAGE = "Application Shelf Usage / Duration";
	
	public final String ANALYTICS_PROMO_PAGE_EVENT_USAGE = "TT Stand Usage / Duration";

	public final String ANALYTICS_REWARDEDADS_EVENT_VIEW = "Rewarded Ads View";
	public final String ANALYTICS_REWARDEDADS_EVENT_REWARD = "Rewarded Ads Reward Achieved";
	public final String ANALYTICS_REWARDEDADS_PARAM_COUNTER = "Times Per Session";
	public final String ANALYTICS_REWARDEDADS_PARAM_PROVIDER = "Ad Provider";
	
	public final String ANALYTICS_CONFIGURATION_FETCHER_REPORT = "ConfigurationFetcher time to report";
	public final String ANALYTICS_CONFIGURATION_FETCHER_TIME = "Time";
	public final String ANALYTICS_CONFIGURATION_FETCHER_CONNECTION = "Connection";

	public final String ANALYTICS_HOUSEADS_EVENT_HOUSE_ADS = "House ads";
	public final String ANALYTICS_HOUSEADS_EVENT_HOUSE_ADS_VIEW = "House ads View";
	public final String ANALYTICS_HOUSEADS_PARAM_BUNDLE_ID = "Bundle Id";
	
	public final String ANALYTICS_MEDIATION_BANNER_EVENT_TT_MEDIATION = "TT Mediation Banner Ads";
	public final String ANALYTICS_MEDIATION_INTERSTITIAL_EVENT_TT_MEDIATION = "TT Mediation Interstitial Ad";
	public final String ANALYTICS_MEDIATION_PARAM_AD_REQUEST = "Ad Request";
	public final String ANALYTICS_MEDIATION_PARAM_AD_RECEIVED = "Ad Received";
	public final String ANALYTICS_MEDIATION_PARAM_AD_IMPRESSION = "Ad Impression";
	public final String ANALYTICS_MEDIATION_PARAM_AD_CLICK = "Ad Click";
	
	public final String ANALYTICS_APPLICATION_LAUNCH_TIME = "Application Launch Time";
	public final String ANALYTICS_LOCATION_MGR_EVENT_IMPRESSION = "Location Manager Pop Ups - Impression";
	public final String ANALYTICS_LOCATION_MGR_EVENT_CLICK = "Location Manager Pop Ups - Click";
	public final String ANALYTICS_LOCATION_MGR_EVENT_LOCATION_SESSION_START_CACHE_TIME = "start session pop up cache - post launch";
	public final String ANALYTICS_LOCATION_MGR_PARAM_APPSHELF = "app shelf";
	public final String ANALYTICS_LOCATION_MGR_PARAM_INTERSTITIAL = "inter";
	public final String ANALYTICS_LOCATION_MGR_PARAM_CHARTBOOST = "CB";
	public final String ANALYTICS_LOCATION_MGR_PARAM_CAMPAIGN = "Promotion Page";
	public final String ANALYTICS_LOCATION_MGR_PARAM_VIEW = "View";
	public final String ANALYTICS_LOCATION_MGR_PARAM_REQUEST = "Request";

	/**
	 * Each target is a distinct single bit, so any combination fits in one long, e.g. 0x1 | 0x4 =
	 * 0x5 selects the first and third targets.
	 */
	final long ANALYTICS_TARGET_FLURRY = 0x1;
	final long ANALYTICS_TARGET_TT_ANALYTICS = 0x2;
	final long ANALYTICS_TARGET_DELTA_DNA = 0x4;
	/**
	 * 0x1 | 0x2 = 0x3, so the internal set covers the first two targets and leaves the 0x4 target
	 * out.
	 */
	final long ANALYTICS_PSDK_INTERNAL_TARGETS = ANALYTICS_TARGET_FLURRY
			| ANALYTICS_TARGET_TT_ANALYTICS;

	/**
	 * analyticsTargets is a bitmask built from the ANALYTICS_TARGET_ constants, and the JSON
	 * object holds the event's parameters keyed by the PARAM constants.
	 */
	void logEvent(long analyticsTargets, String key,
			JSONObject jsonDataDictionary, boolean includeState);

	void endLogEvent(String key, Object model);

	/**
	 * Deprecated JSON variant that takes no target mask, unlike the four-argument logEvent above.
	 */
	@Deprecated
	void logComplexEvent(String key, JSONObject jsonDataDictionary);

	/**
	 * Takes an engagement name plus extra JSON data, and reports the outcome as a boolean.
	 */
	boolean requestEngagement (String engagementName, JSONObject overlaySpecificData);
	
	/**
	 * Deprecated form that takes string pairs and a single boolean instead of a target bitmask.
	 */
	@Deprecated
	void logEvent(String key, Map<String, String> data, boolean useTTAnalytics);

	/**
	 * The price arrives as a String, even though the parameter name says double.
	 */
	void reportPurchase(String sku, String currency, String priceAsDouble);
}
