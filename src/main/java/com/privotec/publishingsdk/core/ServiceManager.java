package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.ViewGroup;

import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.PSDKTimeManager;
import com.privotec.publishingsdk.core.utils.PublishingSDKAppLogger;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.AnalyticsDelegate;
import com.privotec.publishingsdk.services.AppShelfService;
import com.privotec.publishingsdk.services.AppsFlyer;
import com.privotec.publishingsdk.services.Banners;
import com.privotec.publishingsdk.services.BannersDelegate;
import com.privotec.publishingsdk.services.ConfigurationDelegate;
import com.privotec.publishingsdk.services.ConfigurationFetcher;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.CrashTool;
import com.privotec.publishingsdk.services.DynamicAppExpansion;
import com.privotec.publishingsdk.services.DynamicAppExpansionDelegate;
import com.privotec.publishingsdk.services.ExternalConfigurationService;
import com.privotec.publishingsdk.services.GameLevelData;
import com.privotec.publishingsdk.services.InternalService;
import com.privotec.publishingsdk.services.LocationMgr;
import com.privotec.publishingsdk.services.LocationMgrDelegate;
import com.privotec.publishingsdk.services.PurchaseValidation;
import com.privotec.publishingsdk.services.PurchaseValidationImpl;
import com.privotec.publishingsdk.services.RewardedAdsDelegate;
import com.privotec.publishingsdk.services.RewardedAdsService;
import com.privotec.publishingsdk.services.RuntimeConfig;
import com.privotec.publishingsdk.services.SocialGameDelegate;
import com.privotec.publishingsdk.services.SocialGameService;
import com.privotec.publishingsdk.services.Splash;
import com.privotec.publishingsdk.services.SplashDelegate;
import com.privotec.publishingsdk.services.UnitySyncDelegate;
import com.privotec.publishingsdk.services.WebViewDelegate;
import com.privotec.publishingsdk.services.YouTubeWebView;
import com.privotec.publishingsdk.services.YouTubeWebViewDelegate;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceManager {
    private static final String TAG = ServiceManager.class.getSimpleName();

	/**
	 * Public so other code can read the SDK version under a fixed key; setup() logs
	 * PSDK_VERSION_VALUE on each start.
	 */
	public static final String PSDK_VERSION_KEY = "psdk_version";
	public static final String PSDK_VERSION_VALUE = "3.8.1";
	/**
	 * Section keys of psdk.json: each setupX method looks up its own key and skips the service
	 * when the key is absent, and the section must also carry "included": true for most services.
	 */
	private static final String PSDK_SERVICE_PARAM_GLOBAL = "global";
	private static final String PSDK_SERVICE_PARAM_LOCATION_MGR = "locationMgr";
	private static final String PSDK_SERVICE_PARAM_APP_SHELF = "appShelf";
	private static final String PSDK_SERVICE_PARAM_INTERSTITIAL = "interstitial";
	private static final String PSDK_SERVICE_PARAM_CHARTBOOST = "chartboost";
	private static final String PSDK_SERVICE_PARAM_RUNTIME_CONFIG = "runtimeConfig";
	private static final String PSDK_SERVICE_PARAM_GAME_LEVEL_DATA = "gameLevelData";
	private static final String PSDK_SERVICE_PARAM_REFERRALS = "referrals";
	private static final String PSDK_SERVICE_PARAM_BANNERS = "banners";
	private static final String PSDK_SERVICE_PARAM_CONFIGURATION_FETCHER = "configurationFetcher";
	private static final String PSDK_SERVICE_PARAM_EXT_CONFIGURATION = "externalConfiguration";
	private static final String PSDK_SERVICE_PARAM_APPSFLYER = "appsFlyer";
	private static final String PSDK_SERVICE_PARAM_ANALYTICS = "analytics";
	private static final String PSDK_SERVICE_PARAM_REWARDEDADS = "rewardedAds";
	private static final String PSDK_SERVICE_PARAM_SPLASH = "splash";
	private static final String PSDK_SERVICE_PARAM_SOCIALGAME = "socialGame";
	private static final String PSDK_SERVICE_PARAM_PROMOTIONPAGE = "promotionPage";
	/**
	 * Passed unchanged as the third argument of the CrashToolImpl constructor as well as used to
	 * find the section.
	 */
	private static final String PSDK_SERVICE_PARAM_DYNAMIC_APP_EXPANSION = "dynamicAppExpansion";
	private static final String PSDK_SERVICE_PARAM_CRASH_TOOL = "crashMonitoringTool";
	private static final String PSDK_SERVICE_PARAM_PURCHASE_VALIDATION = "purchaseValidation";
    /**
     * Optional section kept as raw JSON in mExperimentJson and handed to GlobalData in wire(); no
     * service is built from it here.
     */
    private static final String PSDK_SERVICE_PARAM_EXPERIMENT = "experiment";
	
	/**
	 * Fixed to false, so every "MULTI_DEX_SUPPORT && ..." test below is false: no dex asset is
	 * copied, the static loaders stay null, and loadClass() and loadAdProviderClass() resolve
	 * names with Class.forName.
	 */
	private static final Boolean MULTI_DEX_SUPPORT = false;

    /**
     * Creates the singleton only on the first call. Later calls keep the existing instance and its
     * GlobalParams, so a second start with another activity or global section still works on the
     * first values, apart from the language, which setLanguage() can change.
     */
    private static ServiceManager setup(Activity activity, Map<String, Object> config) {
        if (mServiceManager == null) {
            mServiceManager = new ServiceManager(activity, config);
        }
		return mServiceManager;
	}

	/**
	 * Returns whatever the last setup left in the static field: null before start, and also null
	 * when createServiceManager() stopped on a missing global key. The error log is the only
	 * signal; callers that dereference the result then throw.
	 */
	public static ServiceManager instance() {
		if (mServiceManager == null) {
			Log.e(TAG, "critical error - service manager instance is null. Most likely result in unhandled NullPointerException.");
		}
		return mServiceManager;
	}

    /**
     * No-op Analytics returned by getAnalytics() when no analytics service was created, so game
     * code needs no null check. Every report is dropped, and queries return false or null. It takes
     * the language as setLanguage() pushes it to the analytics service.
     */
    public class AnalyticsFake implements Analytics, AnalyticsExt, Language {

        @Override
        public void setLanguage(String language) {
        }

        @Override
        public void logEvent(long targets, String log, JSONObject params, boolean timed) {
        }

        @Override
        public void endLogEvent(String log, Object params) {
        }

        @Override
        public void logComplexEvent(String log, JSONObject params) {
        }

        @Override
        public boolean requestEngagement(String decisionPoint, JSONObject parameters) {
            return false;
        }

        @Override
        public void logEvent(String log, Map<String, String> params, boolean timed) {
        }

        @Override
        public void reportAttributionEvent(Map<String, String> data) {}

        @Override
        public void reportValidPurchase(String price, String currency, String productID) {}

        @Override
        public void reportPurchase(String price, String currency, String productID) {}

        @Override
        public void reportPurchaseStatus(String price, String currency, String productID, String purchaseStatus){
        }

        @Override
        public String getFlurryAPIKey() {
            return null;
        }

        @Override
        public String getCustomerUserId() {
            return null;
        }
        
        @Override
    	public boolean isFlurrySessionActive(){
    		return false;
    	}
    }


    public class AnalyticsExtFake implements AnalyticsExt {

        @Override
        public String getFlurryAPIKey() {
            return null;
        }

        @Override
        public void reportAttributionEvent(Map<String, String> data) {}

        @Override
        public void reportValidPurchase(String price, String currency, String productID) {}

        @Override
        public void reportPurchaseStatus(String price, String currency, String productID, String purchaseStatus){
        }

        @Override
        public String getCustomerUserId() {
            return null;
        }
        
        @Override
    	public boolean isFlurrySessionActive(){
    		return false;
    	}
    }

    // parameters
    protected class GlobalParams {
        /**
         * Values of the global section, read once in the constructor from the map
         * createServiceManager() builds; afterwards only language changes, through setLanguage().
         * The setupX and createX methods read these fields directly.
         */
        private boolean debugMode;
        private String store;
        private String language;
        private String googlePlayLicenceKey;
        private long sessionTime;
        private long restartTime;
        /**
         * Upper bound for the runtime config and game level data timeouts: setupRuntimeConfig(),
         * setupGameLevelData() and createRuntimeConfig() each keep the smaller of this value and
         * the section's own timeout, and wire() also hands it to AppLifeCycleMgr.
         */
        public long psdkReadyTimeout;
        private Activity activity;
        private String orientation;
        /**
         * Built from the activity in the constructor and passed to many service constructors
         * below, as well as to the logger, the time manager and GlobalData.
         */
        public PublishingSDKAppInfo appInfo;
        private String sdkVersion;
        private String gameEngine;
		
		/**
		 * Each value is read through ConfigurationFetcherHelper; the three numeric fields fall
		 * back to the AppLifeCycleMgr defaults when the key is absent, which matches the defaults
		 * createServiceManager() has already placed in the map, so both paths give the same
		 * numbers.
		 */
		public GlobalParams(Activity activity, Map<String, Object> config) {
			this.activity = activity;
			
			ConfigurationFetcherHelper helper = new ConfigurationFetcherHelper(config, null, null);

            store = helper.getString("store");
            language = helper.getString("language");
            orientation = helper.getString("orientation");
            sessionTime = helper.getLong("sessionTime", AppLifeCycleMgr.DEFAULT_SESSION_TIME);
            restartTime = helper.getLong("restartTime", AppLifeCycleMgr.DEFAULT_RESTART_TIME);
			psdkReadyTimeout = helper.getLong("psdkReadyTimeout", AppLifeCycleMgr.DEFAULT_PSDK_READY_TIMEOUT);
            sdkVersion = helper.getString("sdkVersion");
            gameEngine = helper.getString("gameEngine");

            appInfo = new PublishingSDKAppInfo(activity);
            googlePlayLicenceKey = helper.getString("googlePlayLicenceKey");
		}
	}
	
	/**
	 * Holder for one section's settings, filled by its setupX method and read by the matching
	 * createX method; a non-null holder is what makes wire() build the service, so a disabled or
	 * missing section leaves it null.
	 */
	private class LocationMgrParams {
		Map<String, Object> config;
	}
	
	private class InterstitialParams {
		Map<String, Object> config;
	}
	
	private class ChartboostParams {
		Map<String, Object> config;
	}

	private class AppShelfParams {
		private Map<String, Object> config;
	}

	private class PromotionPageParams {
		private Map<String, Object> config;
	}

	/**
	 * Shared by runtime config and game level data; timeout is stored already capped by
	 * psdkReadyTimeout and domain is given to the HttpConnector that createRuntimeConfig() builds.
	 */
	private class RuntimeConfigParams {
        protected long timeout;
        protected String domain;
	}
	
	/**
	 * Extends RuntimeConfigParams so wire() can pass it to createRuntimeConfig() when game level
	 * data is enabled; then one section supplies domain and timeout for both services.
	 */
	private class GameLevelDataParams extends RuntimeConfigParams {
        private String localBaseDir;
	}
	
	/**
	 * splashJsonConfig is the raw splash section with gamePlatformVersion added; isUnityGameEngine
	 * is true only when the global gameEngine is exactly the text unity.
	 */
	private class SplashParams  {
		JSONObject splashJsonConfig;
		boolean isUnityGameEngine;
	}
	
	/**
	 * keys is the rewardedAds section as a map plus store and appVersion, passed whole to the
	 * RewardedAdsServiceImpl constructor.
	 */
	private class RewardedAdsParams  {
		private Map<String, Object> keys;
	}
	
	/**
	 * Leaderboard and achievement id maps, read from the leaderboardsIds and achievementsIds
	 * entries of the socialGame section.
	 */
	private class SocialGameParams  {
		private Map<String, Object> mLeaderboard;
		private Map<String, Object> mAchievement;
	}

    private class BannersParams {
        Map<String, Object> config;
    }
	
	/**
	 * config comes from the configurationFetcher section and feeds ConfigurationFetcherImpl;
	 * extConfig comes from externalConfiguration, plus googlePlayLicenceKey when the global
	 * section has a non-empty one, and feeds ExternalConfiguration.
	 */
	private class ConfigurationFetcherParams {
		Map<String, Object> config;
        Map<String, Object> extConfig;
	}

	/**
	 * key is the appsFlyerKey entry; enablePurchaseTracking defaults to true when the section does
	 * not set it.
	 */
	private class AppsFlyerParams {
		String key;
		public boolean enablePurchaseTracking;
	}

	private class ReferralsParams {
		String trackingId;
	}

	private class AnalyticsParams {
		Map<String, Object> config;
	}
	
	private class DynamicAppExpansionParams {
		Map<String, Object> config;
	}

	/**
	 * Every key of the crash tool section copied as is, including the included flag itself.
	 */
	private class CrashMonitoringToolParams {
		private Map<String, Object> keys;
	}

	
	/**
	 * Set by the first wire() call before any service is built, so wiring runs at most once per
	 * instance.
	 */
	private boolean mWired = false;
	private SplashParams mSplashParams;
	protected GlobalParams mGlobalParams;
	private InterstitialParams mInterstitialParams;
	private ChartboostParams mChartboostParams;
	private AppShelfParams mAppShelfParams;
	private PromotionPageParams mPromotionPageParams;
	private LocationMgrParams mLocationMgrParams;
	private GameLevelDataParams mGameLevelDataParams;
	private RuntimeConfigParams mRuntimeConfigParams;
	private RewardedAdsParams mRewardedAdsParams;
	private SocialGameParams mSocialGameParams;
	private ReferralsParams mReferralsParams;
	private BannersParams mBannersParams;
	private ConfigurationFetcherParams mConfigurationFetcherParams;
	private AppsFlyerParams mAppsFlyerParams;
	private AnalyticsParams mAnalyticsParams;
	private DynamicAppExpansionParams mDynamicAppExpansionParams;
	private CrashMonitoringToolParams mCrashMonitoringToolParams;
    /**
     * Raw experiment section, when present, and the global section; both are handed to GlobalData
     * in wire().
     */
    private JSONObject mExperimentJson, mGlobalJson;

    // APIs
    private Analytics mAnalytics;
    private AnalyticsExt mAnalyticsExt;


	/**
	 * Created in wire(); the lifecycle manager is passed to many services, and the time manager,
	 * logger, analytics and Chartboost are registered with it. DelegateSyncMgr is passed in place
	 * of several game delegates.
	 */
	private AppLifeCycleMgr mAppLifeCycleMgr;
    private DelegateSyncMgr mDelegateSyncMgr;
	private Splash mSplash;
	private Banners mBanners;
    private AppsFlyer mAppsFlyer;
	private LocationMgr mLocationMgr;
	private RuntimeConfig mRuntimeConfig;
	private YouTubeWebView mYouTubeService;
	private AppShelfService mAppShelfService;
	private GameLevelData mGameLevelData;
	protected PublishingSDKAppLogger mLogger;
	private RewardedAdsService mRewardedAdsService;
	private SocialGameService mSocialGameService;
	protected ConfigurationFetcher mConfigurationFetcher;
	/**
	 * The singleton; assigned by the private setup(Activity, Map) and cleared by onDestroy().
	 */
	protected static ServiceManager mServiceManager;
	private DynamicAppExpansion mDynamicAppExpansion;
	private ExternalConfigurationService mExtConfiguration;
	private PSDKTimeManager mPsdkTimeManager;
	private CrashTool mCrashTool;
    private InternalService mGlobalData;

	private PurchaseValidation mPurchaseValidation;

	/**
	 * One lazily created loader per dex asset, static so they outlive an instance; with
	 * MULTI_DEX_SUPPORT false each one stays null.
	 */
	private static DexClassLoader mSplashDexClassLoader;
	private static DexClassLoader mYoutubeDexClassLoader;
    private static DexClassLoader mReferralsDexClassLoader;
	private static DexClassLoader mAppsFlyerDexClassLoader;
	private static DexClassLoader mAnalyticsDexClassLoader;
	private static DexClassLoader mSocialGameDexClassLoader;
	private static DexClassLoader mRewardedAdsDexClassLoader;
	private static DexClassLoader mDynamicAppExpansionDexClassLoader;
	private static DexClassLoader mMonetizationBannersDexClassLoader;
	private static DexClassLoader mConfigurationFetcherDexClassLoader;
	private static DexClassLoader mRuntimeConfigGameLevelDataDexClassLoader;
	
	// Delegates
    private static ViewGroup mBannersLayout;
    /**
     * Static so the game can set them before start(). Those passed in wire() or a createX method
     * are read there, so setting one after start() does not reach services already built;
     * mUnitySyncDelegate is read on each unitySyncMessage() call instead.
     */
    private static BannersDelegate mBannersDelegate;
    private static WebViewDelegate mWebViewDelegate;
	private static RewardedAdsDelegate mRewardedAdsDelegate;
	private static SocialGameDelegate mSocialGameDelegate;
	private static LocationMgrDelegate mLocationMgrDelegate;
	private static DynamicAppExpansionDelegate mDynamicAppExpansionDelegate;
	private static ConfigurationDelegate mConfigurationDelegate;
	private static SplashDelegate mSplashDelegate;
	private static AnalyticsDelegate mAnalyticsDelegate;
	private static UnitySyncDelegate mUnitySyncDelegate;

    /**
     * Static because setup(String, ...) uses it right after createServiceManager() returns; the
     * constructor assigns it from the activity.
     */
    private static LocalStorage mLocalStorage;

	/**
	 * Reached only through setup(Activity, Map). GlobalParams must exist before any setupX method
	 * runs, since they read store, language, sdkVersion and psdkReadyTimeout from it.
	 */
	protected ServiceManager(Activity activity, Map<String, Object> config) {
		mGlobalParams = new GlobalParams(activity, config);
        mLocalStorage = new LocalStorage(activity);
	}

	/**
	 * Clears the singleton, the banner layout and five of the delegates, so a later start builds a
	 * new instance and needs those delegates set again. The configuration, splash, analytics,
	 * dynamic expansion and Unity sync delegates are left as they are.
	 */
	private void onDestroy() {
		mServiceManager = null;
		mBannersLayout = null;
    	mBannersDelegate = null;
        mWebViewDelegate = null;
		mRewardedAdsDelegate = null;
		mSocialGameDelegate = null;
		mLocationMgrDelegate = null;
	}


	/**
	 * The ConfigurationFetcher check runs before the included flag is read, so even a present but
	 * disabled appsFlyer section throws when no configurationFetcher section exists. The
	 * RuntimeException is not a JSONException, so it passes the catch below and leaves setup() and
	 * start().
	 */
	private void setupAppsFlyer(JSONObject json) {
		if ( !json.has(PSDK_SERVICE_PARAM_APPSFLYER)) {
			Log.d(TAG, "do not setup AppsFlyer, psdk do not contain the key " + PSDK_SERVICE_PARAM_APPSFLYER);
			return;
		}
		
		// AppsFlyer must use ConfigurationFetcher
		if (mConfigurationFetcherParams == null) {
			throw new RuntimeException("Invalid configuration, ConfigurationFetcher is disabled and AppsFlyer is depended on it");
		}
		
		try {
			JSONObject appsFlyerParams = json.getJSONObject(PSDK_SERVICE_PARAM_APPSFLYER);
			if ( !isServiceIncluded(appsFlyerParams)) {
				Log.d(TAG, "AppsFlyer is disabled");
				return;
			}
			
			ConfigurationFetcherHelper appsFlyerConfig = new ConfigurationFetcherHelper(appsFlyerParams, null, null);

			// Only the first setup on an instance fills the holder; a later start with a different
			// key keeps the first one.
			if (mAppsFlyerParams == null) {
				mAppsFlyerParams = new AppsFlyerParams();
				mAppsFlyerParams.key = appsFlyerConfig.getString("appsFlyerKey");
				mAppsFlyerParams.enablePurchaseTracking = appsFlyerConfig.getBool("enablePurchaseTracking", true);
			}
			
		} catch (JSONException e) {
			Log.e(TAG, "failed to parse appsflyer config - " + e.toString());
		}
	}

	/**
	 * Needs no ConfigurationFetcher. Only trackingId is kept, and createReferrals() passes it to
	 * the Referrals constructor with the activity.
	 */
	private void setupReferrals(JSONObject json) {
		if ( !json.has(PSDK_SERVICE_PARAM_REFERRALS)) {
			return;
		}

		try {
			JSONObject referralsParams = json.getJSONObject(PSDK_SERVICE_PARAM_REFERRALS);
			if ( !isServiceIncluded(referralsParams)) {
				Log.d(TAG, "Referrals is disabled");
				return;
			}

			if (mReferralsParams == null) {
				mReferralsParams = new ReferralsParams();
				ConfigurationFetcherHelper referralsParamConfig = new ConfigurationFetcherHelper(referralsParams, null, null);
				mReferralsParams.trackingId = referralsParamConfig.getString("trackingId");
			}

		} catch (JSONException e) {
			Log.e(TAG, "failed to parse refferals config - " + e.toString());
		}
	}


	/**
	 * Like AppsFlyer, the ConfigurationFetcher dependency is checked before the included flag, so
	 * a present but disabled analytics section still throws without a configurationFetcher
	 * section.
	 */
	private void setupAnalytics(JSONObject json) {
		if ( !json.has(PSDK_SERVICE_PARAM_ANALYTICS)) {
			Log.d(TAG, "do not setup Analytics, psdk do not contain the key " + PSDK_SERVICE_PARAM_ANALYTICS);
			return;
		}

		// Analytics must use ConfigurationFetcher
		if (mConfigurationFetcherParams == null) {
			throw new RuntimeException("Invalid configuration, ConfigurationFetcher is disabled and Analytics is depended on it");
		}
		
		try {
			JSONObject analyticsParams = json.getJSONObject(PSDK_SERVICE_PARAM_ANALYTICS);
			if ( !isServiceIncluded(analyticsParams)) {
				Log.d(TAG, "Analytics is disabled");
				return;
			}
			
			if (mAnalyticsParams == null) {
				mAnalyticsParams = new AnalyticsParams();
				ConfigurationFetcherHelper analyticsParamsConfig = new ConfigurationFetcherHelper(analyticsParams, null, null);
				// store, gamePlatformVersion and psdkLang are added to the section's own entries,
				// so the analytics implementation gets them in one map; a section entry with one
				// of these names is overwritten.
				mAnalyticsParams.config = analyticsParamsConfig.getMap();
                mAnalyticsParams.config.put("store", mGlobalParams.store);
                mAnalyticsParams.config.put("gamePlatformVersion", mGlobalParams.sdkVersion);
                mAnalyticsParams.config.put("psdkLang", mGlobalParams.language );
                // setup isFirstSessionAfterInstall
                boolean isFirstSessionAfterInstall = mLocalStorage.getBoolean("psdkFirstInstall", true);

                // a cached configuration file means the app has already run before
                String configFilePath = mGlobalParams.appInfo.getCacheDir() + "/ttpsdk/configuration.json";
                PublishingSDKFileUtils fileUtils = new PublishingSDKFileUtils();
                // Trace: very first launch, setup() has just stored psdkFirstInstall true and no
                // cache file exists, so the flag is true; any later launch, setup() stored false;
                // a launch with cleared storage but an existing cache file reads true from storage
                // and is forced to false here.
                if (fileUtils.isFileExist(configFilePath)) {
                    isFirstSessionAfterInstall = false;
                }
                mAnalyticsParams.config.put("isFirstSessionAfterInstall", isFirstSessionAfterInstall);
			}
			
		} catch (JSONException e) {
			Log.e(TAG, "failed to parse analytics config - " + e.toString());
		}
	}

	/**
	 * Copies every key of the section into a plain map without ConfigurationFetcherHelper, so
	 * nested objects and arrays stay org.json values in the map passed to CrashToolImpl.
	 */
	private void setupCrashTool(JSONObject json) {
		if ( !json.has(PSDK_SERVICE_PARAM_CRASH_TOOL)) {
			Log.d(TAG, "do not setup CrashTool, psdk do not contain the key " + PSDK_SERVICE_PARAM_CRASH_TOOL);
			return;
		}

		// CrashTool must use ConfigurationFetcher
		if (mConfigurationFetcherParams == null) {
			throw new RuntimeException("Invalid configuration, ConfigurationFetcher is disabled and Analytics is depended on it");
		}

		try {
			JSONObject ctParams = json.getJSONObject(PSDK_SERVICE_PARAM_CRASH_TOOL);
			if ( !isServiceIncluded(ctParams)) {
				Log.d(TAG, "CrashTool is disabled");
				return;
			}
			
			// Built once per instance; a later start keeps the first set of keys.
			if (mCrashMonitoringToolParams == null) {
                mCrashMonitoringToolParams = new CrashMonitoringToolParams();
				mCrashMonitoringToolParams.keys = new HashMap<String, Object>();
                for(Iterator<String> iter = ctParams.keys(); iter.hasNext();) {
                    String key = iter.next();
                    mCrashMonitoringToolParams.keys.put(key, ctParams.get(key));
                }
			}

		} catch (JSONException e) {
			Log.e(TAG, "failed to parse CrashTool config - " + e.toString());
		}
	}

	/**
	 * No ConfigurationFetcher dependency. When this section is included, wire() uses its domain
	 * and timeout for RuntimeConfig as well and ignores the runtimeConfig section.
	 */
	private void setupGameLevelData(JSONObject json) {
		if ( !json.has(PSDK_SERVICE_PARAM_GAME_LEVEL_DATA)) {
			return;
		}

		try {
			JSONObject gameLevelDataParams = json.getJSONObject(PSDK_SERVICE_PARAM_GAME_LEVEL_DATA);
			if ( !isServiceIncluded(gameLevelDataParams)) {
				Log.d(TAG, "GameLevelData is disabled");
				return;
			}
			
			if (mGameLevelDataParams == null) {
				mGameLevelDataParams = new GameLevelDataParams();
                ConfigurationFetcherHelper gameLevelDataParamsConfig = new ConfigurationFetcherHelper(gameLevelDataParams, null, null);
                mGameLevelDataParams.domain = gameLevelDataParamsConfig.getString("domain");
                // Trace with psdkReadyTimeout 10000: timeout 3000 stores 3000; timeout 20000
                // stores 10000; no timeout entry gives the default -1, and min(-1, 10000) stores
                // -1.
                mGameLevelDataParams.timeout = Math.min( gameLevelDataParamsConfig.getInt("timeout", -1), mGlobalParams.psdkReadyTimeout );

                mGameLevelDataParams.localBaseDir = gameLevelDataParamsConfig.getString("localBaseDir");
			}
			
		} catch (JSONException e) {
			Log.e(TAG, "failed to parse gld config - " + e.toString());
		}
	}

	/**
	 * Only used by wire() when game level data was not set up, because wire() checks
	 * mGameLevelDataParams first.
	 */
	private void setupRuntimeConfig(JSONObject json) {
		if ( !json.has(PSDK_SERVICE_PARAM_RUNTIME_CONFIG)) {
			return;
		}

		try {
			JSONObject runtimeConfigParam = json.getJSONObject(PSDK_SERVICE_PARAM_RUNTIME_CONFIG);
			if ( !isServiceIncluded(runtimeConfigParam)) {
				Log.d(TAG, "Runtime Config is disabled");
				return;
			}
			
			if (mRuntimeConfigParams == null) {
				mRuntimeConfigParams = new RuntimeConfigParams();
                ConfigurationFetcherHelper runtimeConfigParamConfig = new ConfigurationFetcherHelper(runtimeConfigParam, null, null);
                mRuntimeConfigParams.domain = runtimeConfigParamConfig.getString("domain");
                // Same capping as game level data: with psdkReadyTimeout 8000, a timeout of 5000
                // stays 5000 and a missing one stays -1.
                mRuntimeConfigParams.timeout = Math.min( runtimeConfigParamConfig.getInt("timeout", -1), mGlobalParams.psdkReadyTimeout );
			}
			
		} catch (JSONException e) {
			Log.e(TAG, "failed to parse runtimeconfig config - " + e.toString());
		}
	}

	/**
	 * Returns silently unless setRewardedAdsDelegate() ran before start. The included flag is read
	 * before the ConfigurationFetcher check, so a disabled rewardedAds section never throws, while
	 * an included one throws without a configurationFetcher section.
	 */
	private void setupRewardedAdsDelegate(JSONObject json) {
		if (mRewardedAdsDelegate == null || !json.has(PSDK_SERVICE_PARAM_REWARDEDADS)) {
			return;
		}
	
		try {
			JSONObject rewardedAdsParam = json.getJSONObject(PSDK_SERVICE_PARAM_REWARDEDADS);
			if ( !isServiceIncluded(rewardedAdsParam)) {
				Log.d(TAG, "RewardedAds is disabled");
				return;
			}
			
			// RewardedAds must use ConfigurationFetcher
			if (mConfigurationFetcherParams == null) {
				throw new RuntimeException("Invalid configuration, ConfigurationFetcher is disabled and RewardedAds is depended on it");
			}
			
			if (mRewardedAdsParams == null) {
				mRewardedAdsParams = new RewardedAdsParams();
                ConfigurationFetcherHelper rewardedAdsParamConfig = new ConfigurationFetcherHelper(rewardedAdsParam, null, null);
                // store and appVersion are added for the service.
                Map<String, Object> keys = rewardedAdsParamConfig.getMap();
                keys.put("store", mGlobalParams.store);
                keys.put("appVersion", mGlobalParams.appInfo.getAppVer());
                mRewardedAdsParams.keys = keys;
			}
		} catch (JSONException e) {
			Log.e(TAG, "failed to parse rewarded ads config - " + e.toString());
		}
	}

	/**
	 * Must be called before start(): setupRewardedAdsDelegate() skips the service while this is
	 * null, and wire() passes the value to DelegateSyncMgr once.
	 */
	public static void setRewardedAdsDelegate(RewardedAdsDelegate delegate) {
		mRewardedAdsDelegate = delegate;
	}

	/**
	 * Requires setSocialGameDelegate() before start, an included socialGame section and a
	 * configurationFetcher section; the last matters because createSocialGameService() registers
	 * the service with mConfigurationFetcher.
	 */
	private void setupSocialGameService(JSONObject json) {
		if (mSocialGameDelegate == null || !json.has(PSDK_SERVICE_PARAM_SOCIALGAME)) {
			return;
		}
	
		try {
			JSONObject socialGameParam = json.getJSONObject(PSDK_SERVICE_PARAM_SOCIALGAME);
			if ( !isServiceIncluded(socialGameParam)) {
				Log.d(TAG, "SocialGame is disabled");
				return;
			}
			
			// SocialGame must use ConfigurationFetcher
			if (mConfigurationFetcherParams == null) {
				throw new RuntimeException("Invalid configuration, ConfigurationFetcher is disabled and SocialGame is depended on it");
			}
			
			if (mSocialGameParams == null) {
				mSocialGameParams = new SocialGameParams();
                ConfigurationFetcherHelper socialGameParamConfig = new ConfigurationFetcherHelper(socialGameParam, null, null);
                // Both id maps are read from nested entries of the section and passed to the
                // SocialGameServiceImpl constructor in this order, leaderboards first.
                mSocialGameParams.mLeaderboard = socialGameParamConfig.getMap("leaderboardsIds");
                mSocialGameParams.mAchievement = socialGameParamConfig.getMap("achievementsIds");
			}
		} catch (JSONException e) {
			Log.e(TAG, "failed to parse social game config - " + e.toString());	
		}
	}

	/**
	 * Must be called before start(): setupSocialGameService() skips the service while this is
	 * null, and wire() passes the value to DelegateSyncMgr.
	 */
	public static void setSocialGameDelegate(SocialGameDelegate delegate) {
		mSocialGameDelegate = delegate;
	}

    /**
     * No ConfigurationFetcher dependency and no delegate requirement, so mSplashDelegate may still
     * be null when createSplash() passes it. Unlike the other setups, a present section is re-read
     * on each call and replaces the stored config; a disabled section or a parse failure sets the
     * holder to null so wire() builds no splash.
     */
    private void setupSplash(JSONObject json) {
		if ( !json.has(PSDK_SERVICE_PARAM_SPLASH)) {
			return;
		}
		
        JSONObject splashParam = null;
		try {
			if (mSplashParams == null) {
				mSplashParams = new SplashParams();
			}
			
		    mSplashParams.splashJsonConfig = json.getJSONObject(PSDK_SERVICE_PARAM_SPLASH);
	        if (mSplashParams.splashJsonConfig == null || !isServiceIncluded(mSplashParams.splashJsonConfig)) {
	        	Log.d(TAG, "Splash is disabled");
	        	mSplashParams = null;
	        	return;
	        }
	        
	        // createServiceManager leaves gameEngine null when the key is absent: no Unity engine.
	        mSplashParams.isUnityGameEngine = "unity".equals(mGlobalParams.gameEngine);
	        // put changes the splash object inside the parsed json in place, so the
	        // gamePlatformVersion entry is also visible to anything that later reads that section
	        // from json.
	        mSplashParams.splashJsonConfig.put("gamePlatformVersion", mGlobalParams.sdkVersion);
	        
		} catch (JSONException e) {
			Log.e(TAG, "failed to parse splash params - " + e.toString());
			mSplashParams = null;
		}		
	}

    /**
     * Both values must be non-null before start for setupBanners() to proceed; unityStart() fills
     * a missing layout from the activity's content view when a delegate is set.
     */
    public static void setBannersDelegateAndLayout(ViewGroup layout, BannersDelegate delegate) {
		mBannersLayout = layout;
		mBannersDelegate = delegate;
	}

	/**
	 * Read by createAnalytics() when wire() runs; analytics is built even when this is still null,
	 * and the null is passed on.
	 */
	public static void setAnalyticsDelegate(AnalyticsDelegate delegate) {
		mAnalyticsDelegate = delegate;
	}

    /**
     * Passed to DelegateSyncMgr and to the app shelf and promotion page constructors; null is
     * passed on as is.
     */
    public static void setWebViewDelegate(WebViewDelegate delegate) {
        mWebViewDelegate = delegate;
    }

    /**
     * Read on each unitySyncMessage() call, so unlike the other delegates it may be set at any
     * time.
     */
    public static void setUnitySyncDelegate(UnitySyncDelegate delegate) {
        mUnitySyncDelegate = delegate;
    }
	
	/**
	 * setupDynamicAppExpansion() skips the service while this is null; the value itself reaches
	 * the service only through DelegateSyncMgr.
	 */
	public static void setDynamicAppExpansionDelegate(DynamicAppExpansionDelegate delegate) {
		mDynamicAppExpansionDelegate = delegate;
	}
    
	/**
	 * Passed to the ConfigurationFetcherImpl constructor when wire() builds it; null is passed on
	 * as is.
	 */
	public static void setConfigurationDelegate(ConfigurationDelegate delegate) {
        mConfigurationDelegate = delegate;
    }
	
	/**
	 * Passed to the SplashImpl constructor; splash is built whether or not this is set.
	 */
	public static void setSplashDelegate(SplashDelegate delegate) {
        mSplashDelegate = delegate;
    }

	/**
	 * Runs first in setup() because LocationMgr, Analytics, CrashTool, AppsFlyer, RewardedAds,
	 * SocialGame and Banners throw when mConfigurationFetcherParams is null. There is no included
	 * check: the section's presence alone enables the fetcher.
	 */
	private void setupConfigurationFetcher(JSONObject json) {
		if ( !json.has(PSDK_SERVICE_PARAM_CONFIGURATION_FETCHER)) {
			return;
		}
		
		try {
			JSONObject configurationFetcherParam = json.getJSONObject(PSDK_SERVICE_PARAM_CONFIGURATION_FETCHER);
			if (mConfigurationFetcherParams == null) {
				mConfigurationFetcherParams = new ConfigurationFetcherParams();
                ConfigurationFetcherHelper configurationFetcherParamConfig = new ConfigurationFetcherHelper(configurationFetcherParam, null, null);
                mConfigurationFetcherParams.config = configurationFetcherParamConfig.getMap();
			}
            // getJSONObject throws JSONException when externalConfiguration is absent; the catch
            // below then logs it, config is already filled and extConfig stays unset.
            JSONObject configurationFetcherParamExt = json.getJSONObject(PSDK_SERVICE_PARAM_EXT_CONFIGURATION);
            if (configurationFetcherParamExt == null) {
                Log.v(TAG, "No External configuration section in configuration");
                return;
            }

            ConfigurationFetcherHelper configurationFetcherParamConfigExt = new ConfigurationFetcherHelper(configurationFetcherParamExt, null, null);
            mConfigurationFetcherParams.extConfig = configurationFetcherParamConfigExt.getMap();

            // The licence key from the global section is added only when non-empty, so an empty
            // string leaves extConfig without it.
            if (mGlobalParams.googlePlayLicenceKey != null && !mGlobalParams.googlePlayLicenceKey.isEmpty()) {
                mConfigurationFetcherParams.extConfig.put("googlePlayLicenceKey", mGlobalParams.googlePlayLicenceKey);
            }

		} catch (JSONException e) {
			Log.e(TAG, "failed to parse configuration fetcher config - " + e.toString());
		}
	}

	/**
	 * Requires the banner layout and delegate before start, an included banners section and a
	 * configurationFetcher section; the included check comes first, so a disabled section never
	 * throws.
	 */
	private void setupBanners(JSONObject json) {
		if (mBannersLayout == null || mBannersDelegate == null || !json.has(PSDK_SERVICE_PARAM_BANNERS)) {
			return;
		}
	
		try {
			JSONObject bannersParam = json.getJSONObject(PSDK_SERVICE_PARAM_BANNERS);
			if ( !isServiceIncluded(bannersParam)) {
				Log.d(TAG, "Banners is disabled");
				return;
			}
			
			// Banners must use ConfigurationFetcher
			if (mConfigurationFetcherParams == null) {
				throw new RuntimeException("Invalid configuration, ConfigurationFetcher is disabled and Banners is depended on it");
			}
			
			if (mBannersParams == null) {
				mBannersParams = new BannersParams();
                ConfigurationFetcherHelper bannersParamConfig = new ConfigurationFetcherHelper(bannersParam, null, null);
                mBannersParams.config = bannersParamConfig.getMap();
			}
		} catch (JSONException e) {
			Log.e(TAG, "failed to parse banner config - " + e.toString());
		}
	}
	
    /**
     * Converts recursively: nested objects become maps, while arrays and JSON null stay as
     * org.json returns them. Example: {"included":true,"expansions":{"a":"b"}} gives a map with
     * included=true and expansions mapped to a nested map a=b.
     */
    public Map<String, Object> jsonObjectToMap(JSONObject json) throws JSONException {
            Iterator<?> it = json.keys();
            Map<String, Object> keyValues = new HashMap<String, Object>();
            while(it.hasNext()) {
                    String key = (String) it.next();
                    Object value = json.get(key);
                    if (value instanceof JSONObject) {
                            value = jsonObjectToMap((JSONObject) value);
                    }
                    keyValues.put(key,value);
            }
            return keyValues;
    }

	/**
	 * Requires setDynamicAppExpansionDelegate() before start and an included section; no
	 * ConfigurationFetcher dependency.
	 */
	private void setupDynamicAppExpansion(JSONObject json) {
		if (mDynamicAppExpansionDelegate == null) {
			return;
		}
		
		if ( !json.has(PSDK_SERVICE_PARAM_DYNAMIC_APP_EXPANSION)) {
			return;
		}

		try {
			JSONObject dynamicAppExpansionParams = json.getJSONObject(PSDK_SERVICE_PARAM_DYNAMIC_APP_EXPANSION);
			if ( !isServiceIncluded(dynamicAppExpansionParams)) {
				Log.d(TAG, "Dynamic App Expansion is disabled");
				return;
			}
			
			if (mDynamicAppExpansionParams == null) {
				mDynamicAppExpansionParams = new DynamicAppExpansionParams();
                // Nested objects become maps, so the expansions are a Map as
                // getDynamicAppExpansionContentMap() hands them on.
                mDynamicAppExpansionParams.config = jsonObjectToMap(dynamicAppExpansionParams);
			}
			
		} catch (JSONException e) {
			Log.e(TAG, "failed to parse dynamic app expansion config - " + e.toString());
		}
	}

	/**
	 * Stores the new language and pushes it to each built service that takes language changes,
	 * casting each to Language, so those implementations must implement it or the cast throws
	 * ClassCastException. An AnalyticsFake installed by getAnalytics() implements Language, so the
	 * cast holds for it too. Interstitials receive the language only in their constructor and are
	 * not updated here.
	 */
	public void setLanguage(String language) {
		mGlobalParams.language = language;

		if (mAnalytics != null) {
			((Language)mAnalytics).setLanguage(language);
		}

        if (mAppShelfService != null) {
            ((Language)mAppShelfService).setLanguage(language);
        }

        if (mGameLevelData != null) {
			((Language)mGameLevelData).setLanguage(language);
		}
		
		if (mConfigurationFetcher != null) {
			((Language)mConfigurationFetcher).setLanguage(language);
		}
		
		if (mBanners != null) {
			((Language)mBanners).setLanguage(language);
		}
	}
	
	/**
	 * Reflects the latest setLanguage() call, otherwise the start() argument or the psdk.json
	 * value.
	 */
	public String getLanguage() {
		return mGlobalParams.language;
	}
    
    /**
     * Does nothing before wire() has created the logger. Levels 0 to 3 are kept and anything else
     * resets to 0: 2 stays 2, while 7 and -1 become 0.
     */
    public void setLogLevel(int level) {
    	if (mLogger == null) {
    		return;
    	}
    	if (level < 0 || level > 3) {
    		mLogger.mLogLevel = 0; // default
    	}
    	else {
    		mLogger.mLogLevel = level;
    	}
    }

    /**
     * Passes a null language, so createServiceManager() requires and uses the language of the
     * global section.
     */
    @Deprecated
    public static ServiceManager unityStart(String configJson, Activity activity, StartupDelegate delegate) {
        return unityStart(configJson, activity, null, delegate);
    }

	/**
	 * Runs the whole setup on the UI thread and blocks the calling thread until it finishes, then
	 * returns the instance, or null when setup failed or the wait was interrupted.
	 */
	public static ServiceManager unityStart(final String configJson, final Activity activity, final String language,
                                            final StartupDelegate delegate) {
        // A null activity returns null before any static state is touched.
        if (activity == null) {
            Log.e(TAG, "unityStart:: null activity !!");
            return null;
        }

		// Fills the layout only when the game set a banners delegate without one;
		// android.R.id.content is the view holding the activity's own content.
		if (mBannersDelegate != null && mBannersLayout == null) {
    		mBannersLayout = (ViewGroup)activity.getWindow().getDecorView().findViewById(android.R.id.content);
    	}
		
		// return value holder
	    final ArrayList<ServiceManager> serviceManagerHolder = new ArrayList<ServiceManager>();
	    // The holder lets the UI-thread runnable hand back its result; index 0 starts as null so
	    // an interrupted wait returns null.
	    serviceManagerHolder.add(null);
	    
		// setup runs on the UI thread while the calling thread waits for it
		final Runnable startOnUiThread = new Runnable() {
			@Override
			public void run() {
				// The runnable locks itself, the same object the caller locks, so it cannot enter
				// until the caller's wait() has released the lock; its notify() therefore never
				// comes before the wait.
				synchronized (this)
				{
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(final Void... params) {
							return null;
						}
					};

                    // Runs the shared setup with the JSON text, exactly as start() does after
                    // reading the asset.
                    serviceManagerHolder.set(0, setup(configJson, activity, delegate, language));
					notify();
				}
			}
		};
		
		// Holding the lock while posting keeps the runnable blocked at its synchronized block
		// until wait() below starts.
		synchronized (startOnUiThread)
		{
			activity.runOnUiThread(startOnUiThread);
			
			try {
				// Releases the lock and sleeps until the runnable calls notify(); on interrupt the
				// result is set to null while setup may still run later on the UI thread.
				startOnUiThread.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
		    	serviceManagerHolder.set(0, null);
			}
		}
		
		Log.d(TAG, "unityStart return with " + serviceManagerHolder.get(0));

		return serviceManagerHolder.get(0);
	}

    @Deprecated
    public static ServiceManager start(final Activity activity, final StartupDelegate delegate) {
        // a null language falls back to the one in psdk.json
        return start(activity, delegate, null);
    }

	/**
	 * Reads psdk.json from the app's assets into a string and runs setup() on the calling thread,
	 * unlike unityStart(). A missing asset returns null before any state is touched.
	 */
	public static ServiceManager start(final Activity activity, final StartupDelegate delegate,
                                       final String language) {
    	String configJson = null;
    	AssetManager assetManager = activity.getAssets();
    	try {
    		InputStream is = assetManager.open("psdk.json");
    		PublishingSDKFileUtils utils = new PublishingSDKFileUtils();
    		configJson = utils.convertStreamToString(is);
    	}
    	catch (IOException e) {
    		Log.e(TAG, "start: failed to get InputStrem for psdk.json (is the file missing from assets?), exception: " + e.getMessage());
    		return null;
    	}
    	
    	// A non-empty language argument overrides the language of the global section inside
    	// createServiceManager().
    	return setup(configJson, activity, delegate, language);
	}
	
    /**
     * Shared by start() and unityStart(): parse, create the singleton, record the first-run flag,
     * fill the parameter holders, keep the experiment and global sections, then wire the services.
     * Returns null on a parse error, a missing required global key or a failed wire().
     */
    private static ServiceManager setup(String configJson, Activity activity, StartupDelegate delegate, String language) {

    	JSONObject json = null;
    	try {
			json = new JSONObject(configJson);

            // false means the global section is absent or lacks store, orientation or, with no
            // language argument, language; nothing else is set up then.
            if (!createServiceManager(json, activity, language)) {
                return null;
            }


            // Marks the first run: on the very first start the key is absent and becomes true, on
            // every later start it becomes false. setupAnalytics() reads it soon after, so this
            // must stay before the setup calls.
            if (!mLocalStorage.hasKey("psdkFirstInstall")) {
                mLocalStorage.setBoolean("psdkFirstInstall", true);
            }
            else {
                mLocalStorage.setBoolean("psdkFirstInstall", false);
            }

			Log.i(TAG, "PSDK VERSION "+PSDK_VERSION_VALUE);
			
			// Setup and verify that all services that supposed to be included are declared in the policy, otherwise will not be included
			mServiceManager.setupConfigurationFetcher(json);
            mServiceManager.setupCrashTool(json);
			mServiceManager.setupAnalytics(json);
			mServiceManager.setupLocationMgrService(json);
			mServiceManager.setupAppShelfService(json);
			mServiceManager.setupInterstitialService(json);
			mServiceManager.setupChartboostService(json);
			mServiceManager.setupPromotionPageService(json);
			mServiceManager.setupRewardedAdsDelegate(json);
			mServiceManager.setupSocialGameService(json);
            mServiceManager.setupSplash(json);
			mServiceManager.setupRuntimeConfig(json);
			mServiceManager.setupGameLevelData(json);
			mServiceManager.setupBanners(json);
            mServiceManager.setupAppsFlyer(json);
			mServiceManager.setupReferrals(json);
			mServiceManager.setupDynamicAppExpansion(json);
            // experiment is optional; global was already required by createServiceManager(), so
            // its getJSONObject succeeds here.
            if (json.has(PSDK_SERVICE_PARAM_EXPERIMENT)) {
                mServiceManager.mExperimentJson = json.getJSONObject(PSDK_SERVICE_PARAM_EXPERIMENT);
            }
            mServiceManager.mGlobalJson = json.getJSONObject(PSDK_SERVICE_PARAM_GLOBAL);
		} catch (JSONException e) {
			Log.e(TAG, "failed to parse the file psdk.json, exception: " + e.getMessage());

			return null;
		}
	    
	    // wire() returns false when any service fails to build; the instance stays in
	    // mServiceManager, but the caller gets null.
	    if (!mServiceManager.wire(delegate, json)) {
	    	return null;
	    }

		return mServiceManager;
    }

	/**
	 * Requires LocationMgr to be included as well, since createPromotionPageService() hands the
	 * service to the location manager; store and orientation are added to the section's entries.
	 */
	private void setupPromotionPageService(JSONObject json) {
		if ( !json.has(PSDK_SERVICE_PARAM_PROMOTIONPAGE)) {
			return;
		}

		try {
			JSONObject promotionPageParam = json.getJSONObject(PSDK_SERVICE_PARAM_PROMOTIONPAGE);
			if ( !isServiceIncluded(promotionPageParam)) {
				Log.d(TAG, "promotionPage is disabled");
				return;
			}
			
			if ( !isLocationMgrServiceIncluded(json) ) {
				Log.d(TAG, "do not setup promotionPage, because LocationMgr is disabled");
				return;
			}
			
			if (mPromotionPageParams == null) {
				mPromotionPageParams = new PromotionPageParams();
                ConfigurationFetcherHelper promotionPageParamConfig = new ConfigurationFetcherHelper(promotionPageParam, null, null);
                mPromotionPageParams.config = promotionPageParamConfig.getMap();
                mPromotionPageParams.config.put("store", mGlobalParams.store);
                mPromotionPageParams.config.put("orientation", mGlobalParams.orientation);
            }
			
		} catch (JSONException e) {
			Log.e( TAG, "falied to parse appshelf config - " + e.toString());
		}
	}

	/**
	 * Requires an included appShelf section and an included LocationMgr; the service is built
	 * inside the LocationMgr block of wire() and added to the location manager.
	 */
	private void setupAppShelfService(JSONObject json) {
		if ( !json.has(PSDK_SERVICE_PARAM_APP_SHELF)) {
			return;
		}

		try {
			JSONObject appShelfParam = json.getJSONObject(PSDK_SERVICE_PARAM_APP_SHELF);
			if ( !isServiceIncluded(appShelfParam)) {
				Log.d(TAG, "appShelf is disabled");
				return;
			}
			
			if ( !isLocationMgrServiceIncluded(json) ) {
				Log.d(TAG, "do not setup appShelf, because LocationMgr is disabled");
				return;
			}
			
			if (mAppShelfParams == null) {
				mAppShelfParams = new AppShelfParams();
                ConfigurationFetcherHelper appShelfParamConfig = new ConfigurationFetcherHelper(appShelfParam, null, null);
                mAppShelfParams.config = appShelfParamConfig.getMap();
			}
			
		} catch (JSONException e) {
			Log.e( TAG, "falied to parse appshelf config - " + e.toString());
		}
	}

	/**
	 * Requires an included interstitial section and an included LocationMgr; the resulting service
	 * is only handed to the location manager and not kept in a field.
	 */
	private void setupInterstitialService(JSONObject json) {
		if ( !json.has(PSDK_SERVICE_PARAM_INTERSTITIAL)) {
			return;
		}
	
		try {
			JSONObject interstitialParam = json.getJSONObject(PSDK_SERVICE_PARAM_INTERSTITIAL);
			if ( !isServiceIncluded(interstitialParam)) {
				Log.d(TAG, "interstitial is disabled");
				return;
			}
			
			if ( !isLocationMgrServiceIncluded(json) ) {
				Log.d(TAG, "do not setup interstitial, because LocationMgr is disabled");
				return;
			}
			
			if (mInterstitialParams == null) {
				mInterstitialParams = new InterstitialParams();
                ConfigurationFetcherHelper interstitialParamConfig = new ConfigurationFetcherHelper(interstitialParam, null, null);
                mInterstitialParams.config = interstitialParamConfig.getMap();
			}
			
		} catch (JSONException e) {
			Log.e( TAG, "falied to parse interstital config - " + e.toString());
		}
	}

    /**
     * Shallow copy: nested objects stay JSONObject values, unlike jsonObjectToMap(), which
     * converts them to maps.
     */
    private Map<String, Object> jsonKeyValueToMap(JSONObject configObj) throws JSONException {
        Map<String, Object> config = new HashMap<String, Object>();
        for (Iterator<String> keys = configObj.keys(); keys.hasNext(); ){
            String key = keys.next();
            config.put(key, configObj.get(key));
        }

        return config;
    }

	/**
	 * Requires an included chartboost section and an included LocationMgr; wire() builds it after
	 * the location manager and also registers it with the lifecycle manager.
	 */
	private void setupChartboostService(JSONObject json) {
		if ( !json.has(PSDK_SERVICE_PARAM_CHARTBOOST)) {
			return;
		}
	
		try {
			JSONObject chartboostParam = json.getJSONObject(PSDK_SERVICE_PARAM_CHARTBOOST);
			if ( !isServiceIncluded(chartboostParam)) {
				Log.d(TAG, "chartboost is disabled");
				return;
			}
			
			if ( !isLocationMgrServiceIncluded(json) ) {
				Log.d(TAG, "do not setup chartboost, because LocationMgr is disabled");
				return;
			}
			
			if (mChartboostParams == null) {
				mChartboostParams = new ChartboostParams();
                ConfigurationFetcherHelper chartboostParamConfig = new ConfigurationFetcherHelper(chartboostParam, null, null);
                mChartboostParams.config = chartboostParamConfig.getMap();
			}
			
		} catch (JSONException e) {
			Log.e( TAG, "falied to parse chartboost config - " + e.toString());
		}
	}
	
	/**
	 * Required for LocationMgr and, through isLocationMgrServiceIncluded(), for app shelf,
	 * interstitial, chartboost and promotion page; must be set before start().
	 */
	public static void setLocationMgrDelegate(LocationMgrDelegate delegate) {
		mLocationMgrDelegate = delegate;
	}
	
	/**
	 * Uses the same test as the location-based services, so their holders are filled only when
	 * this one is, or when a missing configurationFetcher section throws first.
	 */
	private void setupLocationMgrService(JSONObject json) {
		if ( !isLocationMgrServiceIncluded(json)) {
			return;  
		}
	
		try {
			JSONObject locationMgrParam = json.getJSONObject(PSDK_SERVICE_PARAM_LOCATION_MGR);
			
			// Location manager must use ConfigurationFetcher
			if (mConfigurationFetcherParams == null) {
				throw new RuntimeException("Invalid configuration, ConfigurationFetcher is disabled and LocationMgr is depended on it");
			}
			
			if (mLocationMgrParams == null) {
				mLocationMgrParams = new LocationMgrParams();
                ConfigurationFetcherHelper locationMgrParamConfig = new ConfigurationFetcherHelper(locationMgrParam, null, null);
                mLocationMgrParams.config = locationMgrParamConfig.getMap();
			}
		} catch (JSONException e) {
			Log.e(TAG, "failed to parse location manager config - " + e.toString());
		}
	}
	
	/**
	 * True only when the location delegate is set, the section exists and its included flag is
	 * true; a parse error counts as not included.
	 */
	private boolean isLocationMgrServiceIncluded(JSONObject json) {
        if (mLocationMgrDelegate != null && json.has(PSDK_SERVICE_PARAM_LOCATION_MGR)) {
            try {
                JSONObject locationMgrParam = json.getJSONObject(PSDK_SERVICE_PARAM_LOCATION_MGR);
                if ( isServiceIncluded(locationMgrParam)) {
                    return true;
                }
                else {
                    Log.d(TAG, "LocationMgr is disabled");
                }
            } catch (JSONException e) {
                Log.e(TAG, "failed to parse location manager config, setting included flag as false - " + e.toString());
            }
        }

        return false;
	}

    /**
     * A missing flag, or a value getBoolean cannot read as a boolean, counts as disabled;
     * org.json's getBoolean also accepts the strings true and false.
     */
    private boolean isServiceIncluded(JSONObject param) {
        if (param.has("included")) {
            try {
                return param.getBoolean("included");
            } catch (JSONException e) {
                Log.e( TAG, "failed to parse included flag, setting to false - " + e.toString());
            }
        }

        return false;
    }

    /**
     * Checks the global section, copies its values into the map GlobalParams reads, and creates
     * the singleton. store and orientation are always required and language is required unless
     * given as an argument; the other values fall back to defaults. A wrongly typed value throws
     * JSONException to setup().
     */
    private static boolean createServiceManager(JSONObject json, Activity activity, String language) throws JSONException {
		if ( !json.has(PSDK_SERVICE_PARAM_GLOBAL)) {
			Log.e(TAG, "failed to get global paramters from psdk.json, can't create ServiceManager");
			return false;
		}

		JSONObject globalParam = json.getJSONObject(PSDK_SERVICE_PARAM_GLOBAL);
        Map<String, Object> config = new HashMap<String, Object>();


        if ( !globalParam.has("store")) {
			Log.e(TAG, "'store' is missing from the gloabl data at the file psdk.json, can't create ServiceManager");
			return false;
		}
        config.put("store", globalParam.getString("store"));

        // A non-empty argument wins over psdk.json; with null or empty, the global language key
        // becomes required.
        String lang = null;
        if (language != null && !language.isEmpty()) {
            lang = language;
        }
        else {
            if ( !globalParam.has("language")) {
                Log.e(TAG, "'language' is missing from the gloabl data at the file psdk.json, can't create ServiceManager");
                return false;
            }
            lang = globalParam.getString("language");
        }
        config.put("language", lang);

        if ( !globalParam.has("orientation")) {
			Log.e(TAG, "'orientation' is missing from the gloabl data at the file psdk.json, can't create ServiceManager");
			return false;
		}        
        config.put("orientation", globalParam.getString("orientation"));

        // These defaults match the fallbacks in GlobalParams.
        long sessionTime = AppLifeCycleMgr.DEFAULT_SESSION_TIME;
        if (globalParam.has("sessionTime")) {
            sessionTime = globalParam.getLong("sessionTime");
        }
        config.put("sessionTime", sessionTime);


        long restartTime = AppLifeCycleMgr.DEFAULT_RESTART_TIME;
        if (globalParam.has("restartTime")) {
            restartTime = globalParam.getLong("restartTime");
        }
        config.put("restartTime", restartTime);


        // sdkVersion falls back to the text unknown, which analytics, splash and the configuration
        // fetcher then receive.
        String sdkVersion = "unknown";
        if (globalParam.has("sdkVersion")) {
            sdkVersion = globalParam.getString("sdkVersion");
        }
        config.put("sdkVersion", sdkVersion);

        // gameEngine stays null when absent; HashMap accepts the null value, and setupSplash()
        // then sees no Unity engine.
        String gameEngine = null;
        if (globalParam.has("gameEngine")) {
            gameEngine = globalParam.getString("gameEngine");
        }
        config.put("gameEngine", gameEngine);

        long psdkReadyTimeout = AppLifeCycleMgr.DEFAULT_PSDK_READY_TIMEOUT;
        if (globalParam.has("psdkReadyTimeout")) {
            psdkReadyTimeout = globalParam.getLong("psdkReadyTimeout");
        }
        config.put("psdkReadyTimeout", psdkReadyTimeout);

        // isNull keeps a JSON null from being read, since getString would turn it into the text
        // null. The value is written to the preferences file named after the package, under the
        // AdvertisingIdClient.AdInfo keys, together with testIDFA true and limitAdTrackingEnabled
        // false.
        if ( globalParam.has("idfaForTesting") && !globalParam.isNull("idfaForTesting") ) {
            String idfaForTesting = globalParam.getString("idfaForTesting");
            if ( idfaForTesting != null ) {
                SharedPreferences prefs = activity.getSharedPreferences( activity.getPackageName() , 0);
		        prefs.edit().putString("com.privotec.publishingsdk.core.utils.AdvertisingIdClient.AdInfo.advertisingId", idfaForTesting ).commit();
			    prefs.edit().putBoolean("testIDFA", true ).commit();
			    prefs.edit().putBoolean("com.privotec.publishingsdk.core.utils.AdvertisingIdClient.AdInfo.limitAdTrackingEnabled", false).commit();
            }
        }

        if (globalParam.has("googlePlayLicenceKey")) {
            config.put("googlePlayLicenceKey", globalParam.getString("googlePlayLicenceKey"));
        }

        boolean debugMode = true;
        config.put("debugMode", debugMode);

		// Creates the singleton from this map; if one already exists, the map is dropped and the
		// old values stay.
		setup(activity, config);

        return true;
    }

	/**
	 * Builds the shared managers, then each service whose holder is non-null, in an order where
	 * dependencies come first: runtime config and the configuration fetcher before social game,
	 * the location manager before the services added to it. Any exception stops wiring and returns
	 * false.
	 */
	private boolean wire(final StartupDelegate delegate, JSONObject json) {
		if (mWired) {
			return true;
		}
		
		mWired = true;
        // DelegateSyncMgr receives the banner, web view, rewarded ads, social game, location and
        // dynamic expansion delegates as they are now; later setter calls do not reach it.
        mDelegateSyncMgr = new DelegateSyncMgr(mGlobalParams.appInfo, delegate, mBannersDelegate, mWebViewDelegate, mRewardedAdsDelegate, mSocialGameDelegate, mLocationMgrDelegate, mDynamicAppExpansionDelegate);
		mAppLifeCycleMgr = new AppLifeCycleMgr(mDelegateSyncMgr, mGlobalParams.activity);
        mAppLifeCycleMgr.setConfigParams(mGlobalParams.sessionTime, mGlobalParams.restartTime, mGlobalParams.psdkReadyTimeout);
        mPsdkTimeManager = new PSDKTimeManager(mGlobalParams.appInfo );
        mAppLifeCycleMgr.register(mPsdkTimeManager);
		
		mLogger = new PublishingSDKAppLogger(mGlobalParams.store, mGlobalParams.appInfo);
	    // Logging starts at level 0 until setLogLevel() changes it.
	    mLogger.mLogLevel = 0;
	    mAppLifeCycleMgr.register(mLogger);

        Utils.initAdvertisingId( mGlobalParams.appInfo.getActivity());

		try {
			// Splash is built first and handed to the lifecycle manager as well as being kept in
			// mSplash.
			if (mSplashParams != null) {
				Log.d(TAG, "create and initialize SplashImpl object");
                createSplash();
                mAppLifeCycleMgr.setSplash( mSplash );
			}

            // Game level data takes precedence: its holder, a RuntimeConfigParams subclass,
            // configures RuntimeConfig, and the runtimeConfig section is then ignored.
            if (mGameLevelDataParams != null) {
                Log.d(TAG, "create and initialize GameLevelDataImpl and RuntimeConfigImpl objects");
                createRuntimeConfig(mGameLevelDataParams);
                initializeGameLevelData();
            }
            else if (mRuntimeConfigParams != null) {
                Log.d(TAG, "create and initialize RuntimeConfigImpl object");
                createRuntimeConfig(mRuntimeConfigParams);
            }
			
			if (mConfigurationFetcherParams != null) {
				Log.d(TAG, "create and initialize ConfigurationFetcherImpl object");
                createConfigurationFetcherService();
			}

            // GlobalData is created whatever the config, once wiring reaches this point, so
            // reportLevel() and getAudience() work after that.
            mGlobalData = new GlobalData(mGlobalParams.appInfo, mGlobalParams.orientation, mAppLifeCycleMgr, mServiceManager.mExperimentJson, mServiceManager.mGlobalJson);

			if (mCrashMonitoringToolParams != null) {
				Log.d(TAG, "create and initialize CrashMonitoringTool");
				createCrashTool();
			}

			// The purchaseValidation section is optional and has no included check: when absent,
			// getJSONObject throws, the error is logged and an empty object gives an empty config,
			// so PurchaseValidationImpl is built in every case.
			JSONObject params = null;
            try {
                params = json.getJSONObject(PSDK_SERVICE_PARAM_PURCHASE_VALIDATION);
            } catch (JSONException e) {
                Log.e(TAG, "failed to parse purchase validation config - " + e.toString());
                params = new JSONObject();
            }

            ConfigurationFetcherHelper purchaseValidationConfig = new ConfigurationFetcherHelper(params, null, null);
            mPurchaseValidation = new PurchaseValidationImpl(mGlobalParams.appInfo, mGlobalParams.store, purchaseValidationConfig.getMap());

			
			if (mAnalyticsParams != null) {
				Log.d(TAG, "create and initialize AnalyticsImpl object");
                createAnalytics();
				// Analytics must also implement AppLifeCycleDelegate, or this cast throws and
				// wire() returns false.
				mAppLifeCycleMgr.register((AppLifeCycleDelegate)mAnalytics);
			}
			
			if (mBannersParams != null) {
				Log.d(TAG, "create and initialize BannersImpl object");
                createBannersService();
			}
			
			// Location-based services are built only inside this block, after createLocationMgr(),
			// because each one is handed to mLocationMgr or receives it in its constructor.
			if (mLocationMgrParams != null) {
				Log.d(TAG, "create and initialize LocationMgrImpl object");
                createLocationMgr();
				
				if (mAppShelfParams != null) {
					Log.d(TAG, "create and initialize AppShelfServiceImpl object");
                    createAppShelfService();
				}
				
				if (mInterstitialParams != null) {
					Log.d(TAG, "create and initialize InterstitialsImpl object");
                    createInterstitialService();
				}
				
				if (mChartboostParams != null) {
					Log.d(TAG, "create and initialize ChartboostImpl object");
                    createChartboostService();
				}
				
				if (mPromotionPageParams != null) {
					Log.d(TAG, "create and initialize PromotionPageImpl object");
                    createPromotionPageService();
				}
			}
			
			if (mRewardedAdsParams != null) {
				Log.d(TAG, "create and initialize RewardedAdsImpl object");
                createRewardedAdsService();
			}

			// Must follow createConfigurationFetcherService(), since createSocialGameService()
			// registers with mConfigurationFetcher.
			if (mSocialGameParams != null) {
				Log.d(TAG, "create and initialize SocialGameImpl object");
                createSocialGameService();
			}

			if (mAppsFlyerParams != null) {
                createAppsFlyer();
			}

			if (mReferralsParams != null) {
                createReferrals();
			}

			if (mDynamicAppExpansionParams != null) {
                createDynamicAppExpansion();
			}

		} catch (Exception e)
		{
			// Services built before the failure keep their fields, later ones stay null, and
			// setup() returns null.
			Log.e(TAG, e.toString());
			return false;
		}

		return true;
	}
	
	/**
	 * These getters return null when the service was disabled or wire() failed before building it.
	 */
	public RuntimeConfig getRuntimeConfig() {
		return mRuntimeConfig;
	}

	public AppShelfService getAppShelfService() {
		return mAppShelfService;
	}

	public AppLifeCycleMgr getAppLifeCycleMgr() {
		return mAppLifeCycleMgr;
    }

    public LocationMgr getLocationMgr() {
		return mLocationMgr;
	}

	public Analytics getAnalytics() {
		if (mAnalytics == null) {
			Log.w(TAG, "analytics service was not initiated - a stub place holder will recieve all analytics calls");
			mAnalytics = new AnalyticsFake(); 
		}
		return mAnalytics;
	}

	public AnalyticsExt getAnalyticsExt() {
		if (mAnalyticsExt == null)
			mAnalyticsExt = new AnalyticsExtFake();
		return mAnalyticsExt;
	}

	public GameLevelData getGameLevelData() {
		return mGameLevelData;
	}
	
	public PublishingSDKAppLogger getLogger()
	{
		return mLogger;
	}
	
	public RewardedAdsService getRewardedAdsService() {
		return mRewardedAdsService;
	}

	public SocialGameService getSocialGameService() {
		return mSocialGameService;
	}
	
	public YouTubeWebView getYouTubeService() {
		return mYouTubeService;
	}
	
	public Banners getBanners() {
    	return mBanners;
	}
	
	public ConfigurationFetcher getConfigurationFetcher() {
		return mConfigurationFetcher;
	}
	
	public AppsFlyer getAppsFlyer() {
		return mAppsFlyer;
	}

	public DynamicAppExpansion getDynamicAppExpansion() {
		return mDynamicAppExpansion;
	}

	public CrashTool getCrashMonitoringToolService() {
		return mCrashTool;
	}

	/**
	 * Non-null after a wire() that reached purchase validation, since that service is built with
	 * or without its section.
	 */
	public PurchaseValidation getPurchaseValidationService() {
		return mPurchaseValidation;
	}

	public ExternalConfigurationService getExtConfiguration() {
		return mExtConfiguration;
	}
	
	public boolean isYoutubeSupported() {
		// YouTube support is disabled
		return false;
	}

	// ***** Dynamic Load *****
	// Helpers 
	
	private DexClassLoader createDexClassLoader(String dexFile) {
		
		// Copies assets/ttpsdk/dex/dexFile into the app-private dex directory, then builds a
		// loader over that copy with optimized output in the private outdex directory and the
		// app's class loader as parent.
		File dexInternalStoragePath = new File(mGlobalParams.activity.getDir("dex", Context.MODE_PRIVATE), dexFile);
		// Copies in 8 KiB chunks while read returns a positive count.
		int BUF_SIZE = 8 * 1024;

		BufferedInputStream bis = null;
		OutputStream dexWriter = null;
		
		try {
			bis = new BufferedInputStream(mGlobalParams.activity.getAssets().open("ttpsdk/dex/" + dexFile));
			dexWriter = new BufferedOutputStream(new FileOutputStream(dexInternalStoragePath));
			byte[] buf = new byte[BUF_SIZE];
			int len;
			while ((len = bis.read(buf, 0, BUF_SIZE)) > 0) {
				dexWriter.write(buf, 0, len);
			}
			dexWriter.close();
			bis.close();
		} catch (Exception e) {
			// A failed copy is only logged; a loader is still returned for the path, and a missing
			// class then surfaces as ClassNotFoundException from that loader.
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", Exception: " + e.getMessage());
		}
		
		File optimizedDexOutputPath = mGlobalParams.activity.getDir("outdex", Context.MODE_PRIVATE);
		return new DexClassLoader(dexInternalStoragePath.getAbsolutePath(), 
								  optimizedDexOutputPath.getAbsolutePath(), 
								  null, 
								  mGlobalParams.activity.getClassLoader());
	}
	
	/**
	 * Uses the given dex loader only with MULTI_DEX_SUPPORT on and debugMode off; otherwise the
	 * loader argument is ignored and Class.forName resolves the name, so a null loader is
	 * acceptable here.
	 */
	private Class<?> loadClass(String className, DexClassLoader dexClassLoader) throws ClassNotFoundException {
		if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode) {
			return dexClassLoader.loadClass(className);
		}
		else {
			return Class.forName(className);
		}
	}
	
	/**
	 * Public so ad provider code can resolve classes the same way; it uses the shared monetization
	 * loader under the same condition.
	 */
	public Class<?> loadAdProviderClass(String className) throws ClassNotFoundException {
		if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode) {
			return mMonetizationBannersDexClassLoader.loadClass(className);
		}
		else {
			return Class.forName(className);
		}
	}
	
	// YouTube Service
	public boolean createYouTubeWebView(int width, int height, int posX, int posY, YouTubeWebViewDelegate delegate) {

		// Creates the view, then adds it to one YouTube service that is built on first use;
		// returns false if either step fails. Errors are logged rather than thrown.
		if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mYoutubeDexClassLoader == null) {
			mYoutubeDexClassLoader = createDexClassLoader("youtube.dex");
			if (mYoutubeDexClassLoader == null) {
				Log.e(TAG, "failed to load youtube.dex");
			}
		}
			
		YouTubeWebView view = createYouTubeWebViewImpl(width, height, posX, posY, delegate);
		if (view == null) {
			return false;
		}
		return addYouTubeViewToService(view, delegate);
	}

	/**
	 * Builds YouTubeWebViewImpl by reflection with the activity, size, position and delegate; each
	 * reflection failure is logged and gives null instead of throwing.
	 */
	private YouTubeWebView createYouTubeWebViewImpl(int width, int height, int posX, int posY, YouTubeWebViewDelegate  delegate) {
		Class<?> cls = null;
		Constructor<?> ctor = null;
		try {
			cls = loadClass("com.privotec.publishingsdk.youtube.YouTubeWebViewImpl", mYoutubeDexClassLoader);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file psdkyoutube.jar included in the project?");
			return null;
		}


		try {
			// getDeclaredConstructor matches exact parameter types, so int.class requires
			// primitive int parameters; newInstance unboxes the boxed ints it receives.
			ctor = cls.getDeclaredConstructor(Activity.class, int.class, int.class, int.class, int.class, YouTubeWebViewDelegate.class);
			ctor.setAccessible(true);
		} catch (NoSuchMethodException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
			return null;
		} catch (SecurityException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
			return null;
		}

		Object objYouTube = null;
		try {
			objYouTube = ctor.newInstance(mGlobalParams.activity, width, height, posX, posY, delegate);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
			return null;
		} catch (InvocationTargetException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
			return null;
		} catch (InstantiationException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
			return null;
		} catch (IllegalAccessException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
			return null;
		}
		
		return (YouTubeWebView)objYouTube;		
	}

	/**
	 * Invokes YouTubeWebViewService.addView(view) on mYouTubeService by reflection, creating the
	 * service first when the field is null; reflection failures give false.
	 */
	private boolean addYouTubeViewToService(YouTubeWebView view, YouTubeWebViewDelegate delegate) {

		if (mYouTubeService == null) {
			mYouTubeService = createYouTubeService(delegate);
			if (mYouTubeService == null) {
				return false;
			}
		}
		
		Class<?> cls = null;
		try {
			cls = loadClass("com.privotec.publishingsdk.youtube.YouTubeWebViewService", mYoutubeDexClassLoader);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file psdkyoutube.jar included in the project?");
			return false;
		}
		
		Method addViewMethod = null;
		try {
			// addView is looked up on YouTubeWebViewService with a YouTubeWebView parameter, so
			// the service class must declare that exact signature.
			addViewMethod = cls.getDeclaredMethod("addView", YouTubeWebView.class);
			addViewMethod.setAccessible(true);
		} catch (SecurityException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
			return false;
		} catch (NoSuchMethodException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
			return false;
		}
		
		try {
			addViewMethod.invoke(mYouTubeService, view);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
			return false;
		} catch (IllegalAccessException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
			return false;
		} catch (InvocationTargetException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
			return false;
		}
	
		return true;
	}

	/**
	 * The service object is cast to YouTubeWebView, so YouTubeWebViewService must implement that
	 * interface; the cast is outside the try blocks and a ClassCastException would propagate.
	 */
	private YouTubeWebView createYouTubeService(YouTubeWebViewDelegate delegate) {
		Class<?> cls = null;
		Constructor<?> ctor = null;
		try {
			cls = loadClass("com.privotec.publishingsdk.youtube.YouTubeWebViewService", mYoutubeDexClassLoader);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file psdkyoutube.jar included in the project?");
			return null;
		}


		try {
			ctor = cls.getDeclaredConstructor(YouTubeWebViewDelegate.class);
			ctor.setAccessible(true);
		} catch (NoSuchMethodException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
			return null;
		} catch (SecurityException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
			return null;
		}

		Object objYouTube = null;
		try {
			objYouTube = ctor.newInstance(delegate);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
			return null;
		} catch (InvocationTargetException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
			return null;
		} catch (InstantiationException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
			return null;
		} catch (IllegalAccessException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
			return null;
		}

		return (YouTubeWebView)objYouTube;
	}

	// Splash 
	private void createSplash() throws Exception {

		// From here on every createX method logs and rethrows each reflection failure, so wire()
		// stops at the first one and returns false.
		if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mSplashDexClassLoader == null) {
			mSplashDexClassLoader = createDexClassLoader("splash.dex");
			if (mSplashDexClassLoader == null) {
				Log.e(TAG, "failed to load splash.dex");
			}
		}
		
		Class<?> cls = null;
		try {
			cls = loadClass("com.privotec.publishingsdk.splash.SplashImpl", mSplashDexClassLoader);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file splash.jar included in the project?");
			throw e;
		}
		
		Constructor<?> ctor = null;
		try {
			// Boolean.class, not boolean.class: getDeclaredConstructor matches exactly, so
			// SplashImpl must declare the boxed type; the boolean field is autoboxed by
			// newInstance.
			ctor = cls.getDeclaredConstructor(Activity.class, AppLifeCycleMgr.class, String.class, JSONObject.class, Boolean.class, SplashDelegate.class);
			ctor.setAccessible(true);
		} catch (NoSuchMethodException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
			throw e;
		} catch (SecurityException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
			throw e;
		}

		Object objSplash = null;
		try {
			// mSplashDelegate may be null here and is passed as is.
			objSplash = ctor.newInstance(mGlobalParams.activity, mAppLifeCycleMgr, mGlobalParams.orientation, mSplashParams.splashJsonConfig, mSplashParams.isUnityGameEngine, mSplashDelegate);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
			throw e;
		} catch (InvocationTargetException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
			throw e;
		} catch (InstantiationException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
			throw e;
		} catch (IllegalAccessException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
			throw e;
		}
		
		mSplash = (Splash)objSplash;
	}

	/**
	 * Resolved with Class.forName directly, so it never uses the monetization dex loader; the
	 * instance is not kept in a field but handed to the location manager.
	 */
	private void createPromotionPageService() throws Exception {

		Class<?> cls = null;
		try {
			cls = Class.forName("com.privotec.publishingsdk.monetization.promotionpage.PromotionPageImpl");
		} catch (ClassNotFoundException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file monetization.jar included in the project?");
			throw e;
		}
		
		Constructor<?> ctor = null;
		try {
			ctor = cls.getDeclaredConstructor(AppLifeCycleMgr.class, Map.class, PublishingSDKAppInfo.class, WebViewDelegate.class, LocationInternalDelegate.class);
			ctor.setAccessible(true);
		} catch (NoSuchMethodException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
			throw e;
		} catch (SecurityException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
			throw e;
		}

		Object objPromotionPageService = null;
		try {
			// mLocationMgr fills the LocationInternalDelegate slot, so it must be an instance of
			// that interface or newInstance throws IllegalArgumentException; createLocationMgr()
			// must have run first.
			objPromotionPageService = ctor.newInstance(mAppLifeCycleMgr, mPromotionPageParams.config, mGlobalParams.appInfo, mWebViewDelegate, mLocationMgr);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
			throw e;
		} catch (InvocationTargetException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
			throw e;
		} catch (InstantiationException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
			throw e;
		} catch (IllegalAccessException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
			throw e;
		}
		
		addSourceToLocationMgr("promotionPage", objPromotionPageService);
	}

	private void createAppShelfService() throws Exception {

		if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mMonetizationBannersDexClassLoader == null) {
			mMonetizationBannersDexClassLoader = createDexClassLoader("monetization_banners.dex");
			if (mMonetizationBannersDexClassLoader == null) {
				Log.e(TAG, "failed to load monetization_banners.dex");
			}
		}
		
		Class<?> cls = null;
		try {
			cls = loadClass("com.privotec.publishingsdk.monetization.appshelf.AppShelfServiceImpl", mMonetizationBannersDexClassLoader);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file monetization.jar included in the project?");
			throw e;
		}
		
		Constructor<?> ctor = null;
		try {
			// Three String parameters in a row: the arguments below must follow the order store,
			// map, language, orientation, since swapping two of them would still reach the
			// constructor.
			ctor = cls.getDeclaredConstructor(AppLifeCycleMgr.class, String.class, Map.class, String.class, String.class, PublishingSDKAppInfo.class, LocationInternalDelegate.class, WebViewDelegate.class);
			ctor.setAccessible(true);
		} catch (NoSuchMethodException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
			throw e;
		} catch (SecurityException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
			throw e;
		}

		Object objAppShelfService = null;
		try {
			objAppShelfService = ctor.newInstance(mAppLifeCycleMgr, mGlobalParams.store, mAppShelfParams.config, mGlobalParams.language, mGlobalParams.orientation, mGlobalParams.appInfo, mLocationMgr, mWebViewDelegate);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
			throw e;
		} catch (InvocationTargetException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
			throw e;
		} catch (InstantiationException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
			throw e;
		} catch (IllegalAccessException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
			throw e;
		}
		
		// Kept in a field so getAppShelfService() and setLanguage() can reach it, then added to
		// the location manager under the appShelf name.
		mAppShelfService = (AppShelfService)objAppShelfService;
		addSourceToLocationMgr("appShelf", mAppShelfService);
	}
	
	private void createInterstitialService() throws Exception {

		if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mMonetizationBannersDexClassLoader == null) {
			mMonetizationBannersDexClassLoader = createDexClassLoader("monetization_banners.dex");
			if (mMonetizationBannersDexClassLoader == null) {
				Log.e(TAG, "failed to load monetization_banners.dex");
			}
		}
		
		Class<?> cls = null;
		try {
			cls = loadClass("com.privotec.publishingsdk.monetization.interstitials.InterstitialsImpl", mMonetizationBannersDexClassLoader);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file monetization.jar included in the project?");
			throw e;
		}
		
		Constructor<?> ctor = null;
		try {
			ctor = cls.getDeclaredConstructor(PublishingSDKAppInfo.class, Map.class, AppLifeCycleMgr.class, String.class, LocationInternalDelegate.class);
			ctor.setAccessible(true);
		} catch (NoSuchMethodException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
			throw e;
		} catch (SecurityException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
			throw e;
		}

		Object objInterstitials = null;
		try {
			objInterstitials = ctor.newInstance(mGlobalParams.appInfo, mInterstitialParams.config, mAppLifeCycleMgr, mGlobalParams.language, mLocationMgr);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
			throw e;
		} catch (InvocationTargetException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
			throw e;
		} catch (InstantiationException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
			throw e;
		} catch (IllegalAccessException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
			throw e;
		}
		
		// Not kept in a field; the location manager is the only holder this class gives it.
		addSourceToLocationMgr("interstitial", objInterstitials);
	}

	private void createChartboostService() throws Exception {

		if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mMonetizationBannersDexClassLoader == null) {
			mMonetizationBannersDexClassLoader = createDexClassLoader("monetization_banners.dex");
			if (mMonetizationBannersDexClassLoader == null) {
				Log.e(TAG, "failed to load monetization_banners.dex");
			}
		}
		
		Class<?> cls = null;
		try {
			cls = loadClass("com.privotec.publishingsdk.monetization.chartboost.ChartboostImpl", mMonetizationBannersDexClassLoader);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file monetization.jar included in the project?");
			throw e;
		}
		
		Constructor<?> ctor = null;
		try {
			ctor = cls.getDeclaredConstructor(PublishingSDKAppInfo.class, Map.class, LocationInternalDelegate.class);
			ctor.setAccessible(true);
		} catch (NoSuchMethodException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
			throw e;
		} catch (SecurityException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
			throw e;
		}

		Object objChartboost = null;
		try {
			objChartboost = ctor.newInstance(mGlobalParams.appInfo, mChartboostParams.config, mLocationMgr);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
			throw e;
		} catch (InvocationTargetException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
			throw e;
		} catch (InstantiationException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
			throw e;
		} catch (IllegalAccessException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
			throw e;
		}
		
		addSourceToLocationMgr("chartboost", objChartboost);
		// Chartboost must also implement AppLifeCycleDelegate, or the cast throws and wire()
		// returns false.
		mAppLifeCycleMgr.register((AppLifeCycleDelegate)objChartboost);
	}

	/**
	 * Calls LocationMgrImpl.addSource(service, source) on mLocationMgr by reflection; the names
	 * passed are the same as the psdk.json section keys. mLocationMgr must already be built.
	 */
	private void addSourceToLocationMgr(String service, Object objSource) throws Exception {
		
		if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mMonetizationBannersDexClassLoader == null) {
			mMonetizationBannersDexClassLoader = createDexClassLoader("monetization_banners.dex");
			if (mMonetizationBannersDexClassLoader == null) {
				Log.e(TAG, "failed to load monetization_banners.dex");
			}
		}
		
		Class<?> locationCls = null;
		try {
			locationCls = loadClass("com.privotec.publishingsdk.monetization.locationmgr.LocationMgrImpl", mMonetizationBannersDexClassLoader);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file monetization.jar included in the project?");
			throw e;
		}
		
		Method addLocationMethod = null;
		try {
			addLocationMethod = locationCls.getDeclaredMethod("addSource", String.class, Object.class);
			addLocationMethod.setAccessible(true);
		} catch (SecurityException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
			throw e;
		} catch (NoSuchMethodException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
			throw e;
		}
		
		try {
			addLocationMethod.invoke(mLocationMgr, service, objSource);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
			throw e;
		} catch (IllegalAccessException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
			throw e;
		} catch (InvocationTargetException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
			throw e;
		}
	}	
	
	private void createLocationMgr() throws Exception {
		if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mMonetizationBannersDexClassLoader == null) {
			mMonetizationBannersDexClassLoader = createDexClassLoader("monetization_banners.dex");
			if (mMonetizationBannersDexClassLoader == null) {
				Log.e(TAG, "failed to load monetization_banners.dex");
			}
		}
		
		Class<?> cls = null;
		try {
			cls = loadClass("com.privotec.publishingsdk.monetization.locationmgr.LocationMgrImpl", mMonetizationBannersDexClassLoader);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file monetization.jar included in the project?");
			throw e;
		}
		
		Constructor<?> ctor = null;
		try {
			// mDelegateSyncMgr is passed in the DelegateSyncMgr slot, so the location manager
			// reports through the sync manager that holds the game's location delegate.
			ctor = cls.getDeclaredConstructor(PublishingSDKAppInfo.class, Map.class, AppLifeCycleMgr.class, DelegateSyncMgr.class);
			ctor.setAccessible(true);
		} catch (NoSuchMethodException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
			throw e;
		} catch (SecurityException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
			throw e;
		}

		Object objLocationMgr = null;
		try {
			objLocationMgr = ctor.newInstance(mGlobalParams.appInfo, mLocationMgrParams.config, mAppLifeCycleMgr, mDelegateSyncMgr);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
			throw e;
		} catch (InvocationTargetException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
			throw e;
		} catch (InstantiationException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
			throw e;
		} catch (IllegalAccessException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
			throw e;
		}

		// Stored before the location-based services are built, because they receive it in their
		// constructors and through addSource.
		mLocationMgr = (LocationMgr)objLocationMgr;	
	}
	
	private void createRewardedAdsService() throws Exception {
		if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mRewardedAdsDexClassLoader == null) {
			mRewardedAdsDexClassLoader = createDexClassLoader("rewardedads.dex");
			if (mRewardedAdsDexClassLoader == null) {
				Log.e(TAG, "failed to load rewardedads.dex");
			}
		}
		
		Class<?> cls = null;
		try {
			cls = loadClass("com.privotec.publishingsdk.rewardedads.RewardedAdsServiceImpl", mRewardedAdsDexClassLoader);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file rewardedads.jar included in the project?");
			throw e;
		}
		
		Constructor<?> ctor = null;
		try {
			ctor = cls.getDeclaredConstructor(RewardedAdsDelegate.class, Map.class, Activity.class, AppLifeCycleMgr.class);
			ctor.setAccessible(true);
		} catch (NoSuchMethodException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
			throw e;
		} catch (SecurityException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
			throw e;
		}

		Object objRewardedAdsService = null;
		try {
			// The sync manager fills the RewardedAdsDelegate slot, so it must be an instance of
			// that interface; the game's delegate reached it in wire().
			objRewardedAdsService = ctor.newInstance(mDelegateSyncMgr, mRewardedAdsParams.keys, mGlobalParams.activity, mAppLifeCycleMgr);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
			throw e;
		} catch (InvocationTargetException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
			e.printStackTrace();
			throw e;
		} catch (InstantiationException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
			throw e;
		} catch (IllegalAccessException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
			throw e;
		}
		
		mRewardedAdsService = (RewardedAdsService)objRewardedAdsService;
	}
	
	private void createSocialGameService() throws Exception {
		if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mSocialGameDexClassLoader == null) {
			mSocialGameDexClassLoader = createDexClassLoader("socialgame.dex");
			if (mSocialGameDexClassLoader == null) {
				Log.e(TAG, "failed to load socialgame.dex");
			}
		}
		
		Class<?> cls = null;
		try {
			cls = loadClass("com.privotec.publishingsdk.socialgame.SocialGameServiceImpl", mSocialGameDexClassLoader);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file socialgame.jar included in the project?");
			throw e;
		}
		
		Constructor<?> ctor = null;
		try {
			ctor = cls.getDeclaredConstructor(SocialGameDelegate.class, Map.class, Map.class, Activity.class);
			ctor.setAccessible(true);
		} catch (NoSuchMethodException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
			throw e;
		} catch (SecurityException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
			throw e;
		}

		Object objSocialGameService = null;
		try {
			// As with rewarded ads, the sync manager stands in the SocialGameDelegate slot,
			// followed by leaderboards, achievements and the activity.
			objSocialGameService = ctor.newInstance(mDelegateSyncMgr, mSocialGameParams.mLeaderboard, mSocialGameParams.mAchievement, mGlobalParams.activity);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
			throw e;
		} catch (InvocationTargetException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
			e.printStackTrace();
			throw e;
		} catch (InstantiationException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
			throw e;
		} catch (IllegalAccessException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
			throw e;
		}
		
		mSocialGameService = (SocialGameService)objSocialGameService;
        // Registers the social game service with the configuration fetcher, so it must implement
        // ConfigurationFetcherDelegate; mConfigurationFetcher exists here because
        // setupSocialGameService() required its section and wire() built it earlier.
        mConfigurationFetcher.addConfigurationFetcherDelegate( (ConfigurationFetcherDelegate)mSocialGameService );
	}
	
	private void createConfigurationFetcherService() throws Exception {
		if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mConfigurationFetcherDexClassLoader == null) {
			mConfigurationFetcherDexClassLoader = createDexClassLoader("configurationfetcher.dex");
			if (mConfigurationFetcherDexClassLoader == null) {
				Log.e(TAG, "failed to load configurationfetcher.dex");
			}
		}
		
		Class<?> cls = null;
		try {
			cls = loadClass("com.privotec.publishingsdk.configurationfetcher.ConfigurationFetcherImpl", mConfigurationFetcherDexClassLoader);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file configurationfetcher.jar included in the project?");
			throw e;
		}
		
		Constructor<?> ctor = null;
		try {
			ctor = cls.getDeclaredConstructor(PublishingSDKAppInfo.class, AppLifeCycleMgr.class, String.class, String.class, Map.class, String.class, String.class, String.class, ConfigurationDelegate.class);
			ctor.setAccessible(true);
		} catch (NoSuchMethodException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
			throw e;
		} catch (SecurityException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
			throw e;
		}

		Object objConfigurationFetcherService = null;
		try {
            // The arguments follow the declared constructor: language before store, then config,
            // sdkVersion, gameEngine, orientation and the configuration delegate; swapping two
            // Strings would still reach the constructor.
            objConfigurationFetcherService = ctor.newInstance(mGlobalParams.appInfo, mAppLifeCycleMgr, mGlobalParams.language, mGlobalParams.store, mConfigurationFetcherParams.config, mGlobalParams.sdkVersion, mGlobalParams.gameEngine, mGlobalParams.orientation, mConfigurationDelegate);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
			throw e;
		} catch (InvocationTargetException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
			e.printStackTrace();
			throw e;
		} catch (InstantiationException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
			throw e;
		} catch (IllegalAccessException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
			throw e;
		}
		
		mConfigurationFetcher = (ConfigurationFetcher)objConfigurationFetcherService;		
		
		Class<?> extCls = null;
		try {
			// ExternalConfiguration is resolved with Class.forName even with dex loading on, and
			// is built from extConfig, which stays unset when psdk.json has no
			// externalConfiguration section.
			extCls = Class.forName("com.privotec.publishingsdk.configurationfetcher.ExternalConfiguration");
		} catch (ClassNotFoundException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file configurationfetcher.jar included in the project?");
			throw e;
		}
		
		Constructor<?> extCtor = null;
		try {
			extCtor = extCls.getDeclaredConstructor(Map.class);
			extCtor.setAccessible(true);
		} catch (NoSuchMethodException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
			throw e;
		} catch (SecurityException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
			throw e;
		}

		Object objExternalConfiguration = null;
		try {
			objExternalConfiguration = extCtor.newInstance(mConfigurationFetcherParams.extConfig);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
			throw e;
		} catch (InvocationTargetException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
			e.printStackTrace();
			throw e;
		} catch (InstantiationException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
			throw e;
		} catch (IllegalAccessException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
			throw e;
		}

		mExtConfiguration = (ExternalConfigurationService)objExternalConfiguration;
	}
	
	private void createBannersService() throws Exception {
		if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mMonetizationBannersDexClassLoader == null) {
			mMonetizationBannersDexClassLoader = createDexClassLoader("monetization_banners.dex");
			if (mMonetizationBannersDexClassLoader == null) {
				Log.e(TAG, "failed to load monetization_banners.dex");
			}
		}
		
		Class<?> cls = null;
		try {
			cls = loadClass("com.privotec.publishingsdk.banners.BannersImpl", mMonetizationBannersDexClassLoader);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file banners.jar included in the project?");
			throw e;
		}
		
		Constructor<?> ctor = null;
		try {
			ctor = cls.getDeclaredConstructor(PublishingSDKAppInfo.class, Map.class, AppLifeCycleMgr.class, ViewGroup.class, String.class, String.class, String.class, BannersDelegate.class);
			ctor.setAccessible(true);
		} catch (NoSuchMethodException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
			throw e;
		} catch (SecurityException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
			throw e;
		}

		Object objBannersService = null;
		try {
			// The three Strings go in the order language, orientation, store, matching the
			// constructor lookup above; the sync manager fills the BannersDelegate slot.
			objBannersService = ctor.newInstance(mGlobalParams.appInfo, mBannersParams.config, mAppLifeCycleMgr, mBannersLayout, mGlobalParams.language, mGlobalParams.orientation, mGlobalParams.store, mDelegateSyncMgr);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
			throw e;
		} catch (InvocationTargetException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
			e.printStackTrace();
			throw e;
		} catch (InstantiationException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
			throw e;
		} catch (IllegalAccessException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
			throw e;
		}
		
		mBanners = (Banners)objBannersService;
	}	

	private void createAppsFlyer() throws Exception {
		if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mAppsFlyerDexClassLoader == null) {
			mAppsFlyerDexClassLoader = createDexClassLoader("appsflyer.dex");
			if (mAppsFlyerDexClassLoader == null) {
				Log.e(TAG, "failed to load appsflyer.dex");
			}
		}
		
		Class<?> cls = null;
		try {
			cls = loadClass("com.privotec.publishingsdk.appsflyer.AppsFlyerImpl", mAppsFlyerDexClassLoader);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file psdkappsflyer.jar included in the project?");
			throw e;
		}
		
		Constructor<?> ctor = null;
		try {
			// boolean.class, unlike splash: the constructor must declare a primitive boolean, and
			// newInstance unboxes the enablePurchaseTracking value.
			ctor = cls.getDeclaredConstructor(PublishingSDKAppInfo.class, String.class, boolean.class, AppLifeCycleMgr.class);
			ctor.setAccessible(true);
		} catch (NoSuchMethodException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
			throw e;
		} catch (SecurityException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
			throw e;
		}

		Object objAppsFlyer = null;
		try {
			objAppsFlyer = ctor.newInstance(mGlobalParams.appInfo, mAppsFlyerParams.key, mAppsFlyerParams.enablePurchaseTracking, mAppLifeCycleMgr);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
			throw e;
		} catch (InvocationTargetException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
			e.printStackTrace();
			throw e;
		} catch (InstantiationException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
			throw e;
		} catch (IllegalAccessException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
			throw e;
		}

		mAppsFlyer = (AppsFlyer)objAppsFlyer;
	}	
	
	private void createAnalytics() throws Exception {
		if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mAnalyticsDexClassLoader == null) {
			mAnalyticsDexClassLoader = createDexClassLoader("analytics.dex");
			if (mAnalyticsDexClassLoader == null) {
				Log.e(TAG, "failed to load analytics.dex");
			}
		}
		
		Class<?> cls = null;
		try {
			cls = loadClass("com.privotec.publishingsdk.analytics.AnalyticsImpl", mAnalyticsDexClassLoader);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file psdkanalytics.jar included in the project?");
			throw e;
		}
		
		Constructor<?> ctor = null;
		try {
			ctor = cls.getDeclaredConstructor(PublishingSDKAppInfo.class, Map.class, AnalyticsDelegate.class);
			ctor.setAccessible(true);
		} catch (NoSuchMethodException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
			throw e;
		} catch (SecurityException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
			throw e;
		}

		Object objAnalytics = null;
		try {
			objAnalytics = ctor.newInstance(mGlobalParams.appInfo, mAnalyticsParams.config, mAnalyticsDelegate);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
			throw e;
		} catch (InvocationTargetException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
			e.printStackTrace();
			throw e;
		} catch (InstantiationException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
			throw e;
		} catch (IllegalAccessException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
			throw e;
		}

		// One object is stored under both interfaces, so getAnalytics() and getAnalyticsExt()
		// return the same implementation after wire().
		mAnalyticsExt = (AnalyticsExt)objAnalytics;
		mAnalytics = (Analytics)objAnalytics;
	}	

	private void createReferrals() throws Exception {
		if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mReferralsDexClassLoader == null) {
            mReferralsDexClassLoader = createDexClassLoader("referrals.dex");
			if (mReferralsDexClassLoader == null) {
				Log.e(TAG, "failed to load referrals.dex");
			}
		}

		Class<?> cls = null;
		try {
            cls = loadClass("com.privotec.publishingsdk.googleanalytics.Referrals", mReferralsDexClassLoader);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file psdkgoogleanalytics.jar included in the project?");
			throw e;
		}


        Constructor<?> ctor = null;
		try {
			ctor = cls.getDeclaredConstructor(Activity.class, String.class);
			ctor.setAccessible(true);
		} catch (NoSuchMethodException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
			throw e;
		} catch (SecurityException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
			throw e;
		}


        try {
            // Only the constructor runs; ServiceManager keeps no reference to the object it
            // creates.
            ctor.newInstance(mGlobalParams.appInfo.getActivity(), mReferralsParams.trackingId);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
            throw e;
        }
	}
	
	/**
	 * Builds RuntimeConfigImpl with the lifecycle manager, then calls its initialize method with
	 * an HttpConnector for the domain, the store, the app info and the timeout. params is the game
	 * level data holder when that section is included.
	 */
	private void createRuntimeConfig(RuntimeConfigParams params) throws Exception {
		if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mRuntimeConfigGameLevelDataDexClassLoader == null) {
			mRuntimeConfigGameLevelDataDexClassLoader = createDexClassLoader("rtc_gld.dex");
			if (mRuntimeConfigGameLevelDataDexClassLoader == null) {
				Log.e(TAG, "failed to load rtc_gld.dex");
			}
		}
		
		Class<?> cls = null;
		try {
			cls = loadClass("com.privotec.publishingsdk.runtimeconfig.RuntimeConfigImpl", mRuntimeConfigGameLevelDataDexClassLoader);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file runtimeconfig.jar included in the project?");
			throw e;
		}
				
		Constructor<?> ctor = null;
		try {
			ctor = cls.getDeclaredConstructor(AppLifeCycleMgr.class);
			ctor.setAccessible(true);
		} catch (NoSuchMethodException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
			throw e;
		} catch (SecurityException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
			throw e;
		}
		
		Object objRuntimeConfig = null;
		try {
			objRuntimeConfig = ctor.newInstance(mAppLifeCycleMgr);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
			throw e;
		} catch (InvocationTargetException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
			throw e;
		} catch (InstantiationException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
			throw e;
		} catch (IllegalAccessException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
			throw e;
		}
			
		Method initializeMethod = null;
		try {
			// long.class requires a primitive long parameter; the long result of Math.min below is
			// boxed by invoke and unboxed again.
			initializeMethod = cls.getDeclaredMethod("initialize", Connector.class, String.class, PublishingSDKAppInfo.class, long.class);
			initializeMethod.setAccessible(true);
		} catch (SecurityException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
			throw e;
		} catch (NoSuchMethodException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
			throw e;
		}				
		
		try {
			// Caps the timeout again with psdkReadyTimeout; stored values are already capped, so
			// 3000 with a cap of 10000 stays 3000 and -1 stays -1.
			initializeMethod.invoke(objRuntimeConfig, new HttpConnector(params.domain), mGlobalParams.store, mGlobalParams.appInfo, Math.min( params.timeout, mGlobalParams.psdkReadyTimeout ) );
		} catch (IllegalArgumentException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
			throw e;
		} catch (IllegalAccessException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
			throw e;
		} catch (InvocationTargetException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
			throw e;
		}
		
		mRuntimeConfig = (RuntimeConfig)objRuntimeConfig;
	}

	private void createDynamicAppExpansion() throws Exception {
		if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mDynamicAppExpansionDexClassLoader == null) {
			mDynamicAppExpansionDexClassLoader = createDexClassLoader("dynamicappexpansion.dex");
			if (mDynamicAppExpansionDexClassLoader == null) {
				Log.e(TAG, "failed to load dynamicappexpansion.dex");
			}
		}
		
		Class<?> cls = null;
		try {
			cls = loadClass("com.privotec.publishingsdk.dynamicappexpansion.DynamicAppExpansionImpl", mDynamicAppExpansionDexClassLoader);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file dynamicappexpansion.jar included in the project?");
			throw e;
		}
				
		Constructor<?> ctor = null;
		try {
			// No-argument constructor; all settings arrive afterwards through initialize.
			ctor = cls.getDeclaredConstructor();
			ctor.setAccessible(true);
		} catch (NoSuchMethodException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
			throw e;
		} catch (SecurityException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
			throw e;
		}
		
		Object objDynamicAppExpansion = null;
		try {
			objDynamicAppExpansion = ctor.newInstance();
		} catch (IllegalArgumentException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
			throw e;
		} catch (InvocationTargetException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
			e.printStackTrace();
			throw e;
		} catch (InstantiationException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
			throw e;
		} catch (IllegalAccessException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
			throw e;
		}
			
		Method initializeMethod = null;
		try {
			initializeMethod = cls.getDeclaredMethod("initialize", String.class, PublishingSDKAppInfo.class, Map.class, DynamicAppExpansionDelegate.class);
			initializeMethod.setAccessible(true);
		} catch (SecurityException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
			throw e;
		} catch (NoSuchMethodException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
			throw e;
		}				
		
		try {
			// The sync manager fills the DynamicAppExpansionDelegate slot, so expansion callbacks
			// reach the game's delegate through it.
			initializeMethod.invoke(objDynamicAppExpansion, mGlobalParams.store, mGlobalParams.appInfo, mDynamicAppExpansionParams.config, mDelegateSyncMgr);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
			throw e;
		} catch (IllegalAccessException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
			throw e;
		} catch (InvocationTargetException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
			throw e;
		}
		
		mDynamicAppExpansion = (DynamicAppExpansion)objDynamicAppExpansion;
	}
	
	/**
	 * Builds GameLevelDataImpl with the activity as Context and calls its init with the current
	 * language and the localBaseDir entry; wire() calls this right after createRuntimeConfig().
	 */
	private void initializeGameLevelData() throws Exception {
	
		if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mRuntimeConfigGameLevelDataDexClassLoader == null) {
			mRuntimeConfigGameLevelDataDexClassLoader = createDexClassLoader("rtc_gld.dex");
			if (mRuntimeConfigGameLevelDataDexClassLoader == null) {
				Log.e(TAG, "failed to load rtc_gld.dex");
			}
		}
		
		Class<?> cls = null;
		try {
			cls = loadClass("com.privotec.publishingsdk.gld.GameLevelDataImpl", mRuntimeConfigGameLevelDataDexClassLoader);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file gameleveldata.jar included in the project?");
			throw e;
		}
				
		Constructor<?> ctor = null;
		try {
			ctor = cls.getDeclaredConstructor(Context.class);
			ctor.setAccessible(true);
		} catch (NoSuchMethodException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
			throw e;
		} catch (SecurityException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
			throw e;
		}
		
		Object objGameLevelData = null;
		try {
			objGameLevelData = ctor.newInstance(mGlobalParams.activity);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
			throw e;
		} catch (InvocationTargetException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
			throw e;
		} catch (InstantiationException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
			throw e;
		} catch (IllegalAccessException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
			throw e;
		}
		
		Method initMethod = null;
		try {
			// getMethod finds only a public init, inherited ones included, unlike the
			// getDeclaredMethod lookups elsewhere, so no setAccessible call is made.
			initMethod = cls.getMethod("init", String.class, String.class);
		} catch (SecurityException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
			throw e;
		} catch (NoSuchMethodException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
			throw e;
		}		
		
		try {
			initMethod.invoke(objGameLevelData, mGlobalParams.language, mGameLevelDataParams.localBaseDir);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
			throw e;
		} catch (IllegalAccessException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
			throw e;
		} catch (InvocationTargetException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
			throw e;
		}			
	
		mGameLevelData = (GameLevelData)objGameLevelData;
	}
    
    private void createCrashTool() throws Exception {
      
      	Class<?> cls = null;
      	try {
      		// Resolved with Class.forName directly, like promotion page and ExternalConfiguration,
      		// without any dex loader check.
      		cls = Class.forName("com.privotec.publishingsdk.crashTool.CrashToolImpl");
      	} catch (ClassNotFoundException e) {
      		Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file psdkanalytics.jar included in the project?");
      		throw e;
      	}
      	
      	Constructor<?> ctor = null;
      	try {
      		ctor = cls.getDeclaredConstructor(PublishingSDKAppInfo.class, Map.class, String.class);
      		ctor.setAccessible(true);
      	} catch (NoSuchMethodException e) {
      		Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
      		throw e;
      	} catch (SecurityException e) {
      		Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
      		throw e;
      	}

      	Object objCrashTool = null;
      	try {
      		// The third argument is the same text as the crash tool section key, passed as a
      		// literal.
      		objCrashTool = ctor.newInstance(mGlobalParams.appInfo, mCrashMonitoringToolParams.keys, "crashMonitoringTool");
      	} catch (IllegalArgumentException e) {
      		Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
      		throw e;
      	} catch (InvocationTargetException e) {
      		Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
      		e.printStackTrace();
      		throw e;
      	} catch (InstantiationException e) {
      		Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
      		throw e;
      	} catch (IllegalAccessException e) {
      		Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
      		throw e;
      	}

      	mCrashTool = (CrashTool)objCrashTool;
      }

	/**
	 * Asks the location manager by reflection to run its purchaseAd method; does nothing when no
	 * location manager was built. Failures are logged and not thrown, unlike the createX methods.
	 */
	public void purchaseAd() {

		if (mLocationMgr == null) {
			return;
		}

		if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode && mMonetizationBannersDexClassLoader == null) {
			mMonetizationBannersDexClassLoader = createDexClassLoader("monetization_banners.dex");
			if (mMonetizationBannersDexClassLoader == null) {
				Log.e(TAG, "failed to load monetization_banners.dex");
			}
		}

		Class<?> locationCls = null;
		try {
			locationCls = loadClass("com.privotec.publishingsdk.monetization.locationmgr.LocationMgrImpl", mMonetizationBannersDexClassLoader);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file monetization.jar included in the project?");
		}
		
		Method addLocationMethod = null;
		try {
			addLocationMethod = locationCls.getDeclaredMethod("purchaseAd");
			addLocationMethod.setAccessible(true);
		} catch (SecurityException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
		} catch (NoSuchMethodException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
		}
		
		try {
			addLocationMethod.invoke(mLocationMgr);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
		} catch (IllegalAccessException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
		} catch (InvocationTargetException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
		}
	}

	/**
	 * Valid only when dynamic app expansion was set up; otherwise mDynamicAppExpansionParams is
	 * null and this throws NullPointerException. The cast is unchecked: the expansions entry is
	 * the section's expansions object as a map.
	 */
	public Map<String, String> getDynamicAppExpansionContentMap() {
		return (Map<String, String>) mDynamicAppExpansionParams.config.get("expansions");
	}

	public PSDKTimeManager getPsdkTimeManager() {
		return mPsdkTimeManager;
	}

    /**
     * Forwards to GlobalData; mGlobalData exists only once wire() has created it, and the cast
     * holds because wire() always stores a GlobalData.
     */
    public void reportLevel(int level) {
        ((GlobalData)mGlobalData).reportLevel(level);
    }

    public InternalService getGlobalData() {
        return mGlobalData;
    }

    /**
     * Forwards the method name and message to the Unity sync delegate on the caller's thread;
     * without a delegate the message is dropped and logged.
     */
    public void unitySyncMessage(String methodName, String message) {
        if (mUnitySyncDelegate != null) {
            mUnitySyncDelegate.sendSyncMessage(methodName, message );
        }
        else {
            Log.e(TAG, "methodName - " + methodName + " called through unitySyncMessage, but UnitySyncDelegate was not sent.");
        }
    }

    /**
     * Same precondition as reportLevel(): valid only after wire() has created GlobalData.
     */
    public GlobalData.Audience getAudience() {
        return ((GlobalData)mGlobalData).getAudience();
    }

}
