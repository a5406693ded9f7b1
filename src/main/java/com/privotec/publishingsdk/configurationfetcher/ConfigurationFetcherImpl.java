/*
 * Fetches a remote key/value configuration over HTTP(S), keeps the last good one in memory and in
 * a JSON file in the app cache, and serves entries as raw strings or as parsed maps. The
 * constructor registers for lifecycle callbacks and connectivity broadcasts, then loads the saved
 * file. A new session or app restart seen by onResume, or one replayed by the connectivity
 * receiver when the network returns, fetches the advertising ID and starts loadConfiguration on a
 * worker thread. loadConfiguration builds the URL, downloads and parses the reply, swaps it into
 * mConfiguration, schedules a delayed save and notifies delegates. A fallback timer and the fetch
 * result race to notify, and mNotifyDelegates lets only the first one through.
 */
package com.privotec.publishingsdk.configurationfetcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.util.Log;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.Language;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.ConfigurationDelegate;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationFetcherImpl extends AppLifeCycleDelegate implements com.privotec.publishingsdk.services.ConfigurationFetcher, Language
{
    private static final String TAG = ConfigurationFetcherImpl.class.getSimpleName();
    private static final String CONFIG_KEY_SERVER_DOMAIN = "serverDomain";
    private static final String CONFIG_KEY_BUCKET = "bucket";
    private static final String CONFIG_KEY_CONFIG_PATH = "configPath";
    private static final String CONFIG_GLOBAL = "global";
    private static final String CONFIG_LOG_LEVEL = "logLevel";
    private static final String CONFIG_PROFILE_ID = "profileId";
    private static final String CONFIG_PROFILE_NAME = "profileName";
    private final static String CONFIG_KEY_WORK_WITH_HTTPS = "workWithHttps";
    public final static String DEFAULT_SERVER_DOMAIN = "gateway.ttpsdk.info";

    private PublishingSDKFileUtils mFileUtils;

    private static final String CONFIGURATION_FILE_NAME = "configuration.json";

    PublishingSDKAppInfo mAppInfo;
    private String mStore;
    private String mLanguage;
    private String mSdkVersion;
    private String mGameEngine;
    private String mOrientation;
    /**
     * Set by onPaused and cleared by onResume once the audience check passes; the connectivity
     * receiver replays a pending update only while this is false.
     */
    private boolean mInBG = false;
    /**
     * Fallback timer created by each loadConfiguration run; the first notification cancels it and
     * sets it to null.
     */
    private Timer mTimer;
    /**
     * Armed at the start of each load and cleared by the first notifyOnConfigurationFetched call,
     * so delegates hear once per load.
     */
    private boolean mNotifyDelegates;
    /**
     * Stops loadConfiguration runs from overlapping; a second caller returns at once instead of
     * queuing.
     */
    private boolean mInProgress = false;
    private List<ConfigurationFetcherDelegate> mConfigurationFetcherDelegates;
    /**
     * Last good configuration, null until a cache file parses or a download succeeds. Values are
     * strings, and nested objects are held as their JSON text, which getDictionary parses.
     */
    private HashMap<String, String> mConfiguration;
    /**
     * Memoized getDictionary results keyed by configuration key; cleared when a new server
     * configuration arrives.
     */
    private Map<String, Map<String, Object>> mDictionaries;
    /**
     * Comma-joined list of types, sent as the type query parameter.
     */
    private String mConfigurationType;
    private final Map<String,Object> mConfigurationFetcherConfig;
    /**
     * Kept current by the connectivity receiver; decides whether a load downloads at all and sets
     * the fallback timer delay.
     */
    private boolean mConnectivity;
    private ConfigurationDelegate mDelegate;
    /**
     * Resume state of a session start or restart whose fetch has not yet succeeded; set only when
     * empty and cleared on a successful download or after a replay.
     */
    private AppLifeCycleResumeState mPendingUpdate;
    private com.privotec.publishingsdk.core.utils.AdvertisingIdClient.AdInfo mAdInfo;

    /**
     * Order matters: lifecycle registration and the connectivity receiver come first, then the
     * cached file is read synchronously on the calling thread so getString has data before any
     * fetch.
     */
    public ConfigurationFetcherImpl(PublishingSDKAppInfo appInfo, AppLifeCycleMgr appLifeCycleMgr, String language, String store
            , Map<String,Object> configurationFetcherConfig, String sdkVersion, String gameEngine, String orientation, ConfigurationDelegate delegate)
    {
        mStore = store;
        mAppInfo = appInfo;
        mLanguage = language;
        mOrientation = orientation;
        mSdkVersion = sdkVersion;
        mGameEngine = gameEngine;
        mConnectivity = Utils.isNetworkAvailable(appInfo.getActivity());
        mConfigurationType = "";
        mConfigurationFetcherConfig= configurationFetcherConfig;
        mFileUtils = new PublishingSDKFileUtils();
        mConfigurationFetcherDelegates = new ArrayList<ConfigurationFetcherDelegate>();
        mDictionaries = new HashMap<String, Map<String,Object> >();
        mDelegate = delegate;

        appLifeCycleMgr.register(this);
        initConnectivityManager();

        mConfiguration = loadPreviousConfiguration();

    }

    private void initConnectivityManager()
    {
        // On every connectivity change the receiver refreshes mConnectivity. When the network is
        // back, the app is in the foreground and a session start is still pending, it replays
        // onResume on a new thread so the missed fetch is retried.
        mAppInfo.getActivity().registerReceiver(
                new BroadcastReceiver()
                {

                    @Override
                    public void onReceive(Context context, Intent intent)

                    {
                        if(Utils.isNetworkAvailable(mAppInfo.getActivity()))
                        {
                            mConnectivity = true;
                            if((null != mPendingUpdate) && !mInBG){
                                new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        onResume(mPendingUpdate);
                                        // Cleared once onResume returns, which can be before the
                                        // load threads it started have finished.
                                        mPendingUpdate = null;
                                    }
                                }).start();
                            }
                        }
                        else
                        {
                            mConnectivity = false;
                        }
                    }
                }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Appends with a comma separator, so adding "a" then "b" gives "a,b". Duplicates are kept as
     * given.
     */
    public void addConfigurationType(String configurationType)
    {
        if (mConfigurationType.isEmpty())
        {
            mConfigurationType = configurationType;
        }
        else
        {
            mConfigurationType = mConfigurationType + "," + configurationType;
        }

    }

    public void addConfigurationFetcherDelegate(ConfigurationFetcherDelegate delegate)
    {
        mConfigurationFetcherDelegates.add(delegate);
    }

    @Override
    public void setLanguage( String language )
    {
        mLanguage = language;
    }

    /**
     * Returns the raw stored string, which is null when no configuration is loaded or the key is
     * absent.
     */
    public String getString(String key)
    {
        if(mConfiguration != null)
        {
            return mConfiguration.get(key);
        }

        return null;
    }

    /**
     * Parses the JSON text stored under key into a map of its top-level entries and memoizes it
     * until the next successful download. Values are whatever org.json holds, so nested objects
     * stay JSONObject and numbers come back as Integer, Long or Double. Returns null for no
     * configuration, a missing key or text that is not a JSON object; failures are not cached, so
     * those keys are parsed again on each call.
     */
    @Override
    public Map<String, Object> getDictionary(String key)
    {
        if(mConfiguration != null)
        {
            Map<String, Object> dictionary = mDictionaries.get(key);
            if(dictionary != null)
            {
                return dictionary;
            }

            String dictionaryJson = mConfiguration.get(key);

            try 
            {
            	if(dictionaryJson == null)
            		return null;
                JSONObject json = new JSONObject(dictionaryJson);
                if(json == null)
                	return null;
                dictionary = new HashMap<String,Object>();
                Iterator<String>  keyIt = json.keys();
                while(keyIt.hasNext())
                {
                	String keyStr = keyIt.next();
                	dictionary.put(keyStr, json.get(keyStr));
                }
                mDictionaries.put(key, dictionary);
                return dictionary;
			} catch (JSONException e) 
			{
				Log.e(TAG, "failed to parse dictionary, exception: " + e.getMessage());
				return null;
			}
        }

        return null;
    }

    /**
     * Builds the request URL from the fetcher config, app info, device data and global data,
     * downloads synchronously, and parses the reply into newConfiguration. It returns false on a
     * download or parse failure; mConfiguration is never assigned here, the caller swaps it in on
     * true.
     */
    private boolean loadServerConfiguration(HashMap<String, String> newConfiguration)
    {
        String connectionType;
        // HTTPS is the default unless the fetcher config sets workWithHttps to false.
        boolean workWithHttps = true;

        ConfigurationFetcherHelper helper = new ConfigurationFetcherHelper(mConfigurationFetcherConfig, null, null);
        String bundleId = mAppInfo.getAppId();

        String bucket = null;
        String configPath = null;
        String serverDomain = null;

        if(null != this.mConfigurationFetcherConfig)
        {
            bucket = helper.getString(CONFIG_KEY_BUCKET);
            configPath = helper.getString(CONFIG_KEY_CONFIG_PATH);

            serverDomain = helper.getString(CONFIG_KEY_SERVER_DOMAIN);
            workWithHttps = helper.getBool(CONFIG_KEY_WORK_WITH_HTTPS, workWithHttps);
        }

        // A missing or empty serverDomain falls back to DEFAULT_SERVER_DOMAIN.
        if(serverDomain == null || serverDomain.isEmpty()) {
            serverDomain = DEFAULT_SERVER_DOMAIN;
        }

        connectionType = getConnectionType();
        HttpConnector connector = new HttpConnector(null);
        StringBuilder configurationFetcherUrl = new StringBuilder();

        // The path is /remote-config/v4/<store>/<appId>, followed by query parameters. Values are
        // appended unencoded, and only spaces are escaped later, so a device model "Pixel 7" is
        // sent as "Pixel%207".
        configurationFetcherUrl.append(workWithHttps ? "https://" : "http://")
                .append(serverDomain)
                .append("/remote-config/v4/")
                .append(mStore)
                .append("/")
                .append(bundleId).append("?language=")
                .append(mLanguage)
                .append("&type=")
                .append(mConfigurationType)
                .append("&psdkVersion=")
                .append(ServiceManager.PSDK_VERSION_VALUE)
                .append("&sdkVersion=")
                .append(mSdkVersion)
                .append("&manufacturer=")
                .append(android.os.Build.MANUFACTURER)
                .append("&deviceModel=")
                .append(android.os.Build.MODEL)
                .append("&os=")
                .append("Android")
                .append("&osVersion=")
                .append(android.os.Build.VERSION.RELEASE)
                .append("&orientation=")
                .append(mOrientation)
                .append("&connectionType=")
                .append(connectionType)
                .append("&sessionNumber=")
                .append(ServiceManager.instance().getAppLifeCycleMgr().getSessionNumber());

        // The advertising ID is added only when it is known and the user has not limited ad
        // tracking.
        if(null != mAdInfo) {
            if (!mAdInfo.isLimitAdTrackingEnabled() && null != mAdInfo.getId()) {
                configurationFetcherUrl.append("&idfa=")
                        .append(mAdInfo.getId());
            }
        }

        if(null != configPath && !configPath.isEmpty()) {
            configurationFetcherUrl.append("&configPath=").append(configPath);
        }

        if(null != bucket && !bucket.isEmpty()) {
            configurationFetcherUrl.append("&bucket=").append(bucket);
        }

        if (mGameEngine != null && !mGameEngine.isEmpty())
        {
            configurationFetcherUrl.append("&gameEngine=").append(mGameEngine);
        }

        String experimentId = ((GlobalData)ServiceManager.instance().getGlobalData()).getExperiment().getId();
        String experimentGroup = ((GlobalData)ServiceManager.instance().getGlobalData()).getExperiment().getGroup();
        // Experiment id and group are added independently, each only when non-null.
        if (experimentId != null) {
            configurationFetcherUrl.append("&experimentId=").append(experimentId);
        }
        if (experimentGroup != null) {
            configurationFetcherUrl.append("&experimentGroup=").append(experimentGroup);
        }

        int age = ((GlobalData)ServiceManager.instance().getGlobalData()).getAudience().getAge();
        // An age below 0 is left out of the request.
        if (age > -1){
            configurationFetcherUrl.append("&age=").append(age);
        }

        //add app version
        try {
            // A package lookup failure only logs and drops the appVersion parameter.
            String appVersion = mAppInfo.getActivity().getPackageManager().getPackageInfo(mAppInfo.getActivity().getPackageName(), 0).versionName;
            if(null != appVersion) {
                configurationFetcherUrl.append("&appVersion=").append(appVersion);
            }
        } catch (PackageManager.NameNotFoundException exception) {
            Log.e(TAG, "could not parse app version, it will not be send through configuration fetcher. Exception - " + exception.getMessage());
        }

        replaceAll(configurationFetcherUrl, " ", "%20");
        // The full URL is logged only for plain HTTP requests.
        if (!workWithHttps) Log.d(TAG, "loadServerConfiguration url: " + configurationFetcherUrl.toString());

        // Blocking network call; every caller in this class runs it on a worker thread.
        String configData = connector.startDownload(configurationFetcherUrl.toString(), workWithHttps);
        if(configData == null)
        {
            Log.e(TAG, "loadServerConfiguration failed to download configuration from server, url: %s" + configurationFetcherUrl.toString());
            return false;
        }

        if(!jsonToDictionary(configData, newConfiguration))
        {
            return false;
        }

        // Cached parses came from the previous configuration and would otherwise still be served
        // after the swap.
        mDictionaries.clear();
        saveConfiguration(newConfiguration);        
        
        return true;
    }

    /**
     * Checks in order: no network gives "none", then wifi, then mobile, and anything else gives
     * "unknown". The value goes into the URL and analytics, and "none" gates onResume.
     */
    private String getConnectionType()
    {
        String connectionType;
        if(!Utils.isNetworkAvailable(mAppInfo.getActivity()))
        {
            connectionType = "none";
        }
        else if(Utils.isConnectedWifi(mAppInfo.getActivity()))
        {
            connectionType = "wifi";
        }
        else if(Utils.isConnectedMobile(mAppInfo.getActivity()))
        {
            connectionType = "mobile";
        }
        else
        {
            connectionType = "unknown";
        }
        return connectionType;
    }

    /**
     * Replaces every occurrence in place; from must not be empty. Skipping past the inserted text
     * keeps a replacement that contains from from being rescanned. Example: "a b c" with " " to
     * "%20" becomes "a%20b%20c".
     */
    public static void replaceAll(StringBuilder sb, String from, String to) {
        int index = sb.indexOf(from);
        while (index != -1) {
            sb.replace(index, index + from.length(), to);
            index += to.length(); // Move to the end of the replacement
            index = sb.indexOf(from, index);
        }
    }

    private void saveConfiguration(final HashMap<String, String> newConfiguration)
    {
        // Writes 5 seconds later on a new timer thread, deleting and rewriting
        // cacheDir/ttpsdk/configuration.json, the path loadPreviousConfiguration reads. A failed
        // write is only logged, and the in-memory configuration stays in use.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                String configDir = mAppInfo.getCacheDir() + "/ttpsdk";
                mFileUtils.makeDir(configDir);

                String configFilePath = configDir + "/" + CONFIGURATION_FILE_NAME;
                mFileUtils.removeFile(configFilePath);
                if(!mFileUtils.saveStringToFile(configFilePath, dictionaryToJson(newConfiguration)))
                {
                    Log.e(TAG, "saveConfiguration failed to save configuration to file");
                }
            }

        }, 5000);
    }

    /**
     * Builds a flat JSON object of string values; an entry that fails to put is logged and
     * skipped.
     */
    private String dictionaryToJson(Map<String, String> dictionary)
    {
    	JSONObject json = new JSONObject();

    	for(Map.Entry<String, String> entry: dictionary.entrySet())
    	{
    		try 
    		{
				json.put(entry.getKey(), entry.getValue());
			} catch (JSONException e) 
			{
                Log.e(TAG, "dictionaryToJson to convert configuration to json, exception: " + e.getMessage());
			}
    	}

        return json.toString();
    }

    /**
     * Copies each top-level key via getString, so nested objects, arrays and numbers are stored as
     * their text. Returns false when the text does not parse or any entry fails, and entries
     * copied before the failure stay in the map.
     */
    private boolean jsonToDictionary(String jsonStr, Map<String, String> newConfiguration)
    {
        JSONObject json = createJsonObject(jsonStr);
        if(json == null)
            return false;

        Iterator<String> boxes = json.keys();
        try
        {
            while(boxes != null && boxes.hasNext())
            {
                String key = boxes.next();

                try
                {
                    newConfiguration.put(key, json.getString(key));
                }
                catch (JSONException e)
                {
                    Log.e(TAG, "jsonToDictionary to parse json configuration to json, exception: " + e.getMessage());
                    return false;
                }
            }
        }
        catch(NoSuchElementException ex)
        {
            return false;
        }

        return true;
    }

    /**
     * Returns null for text that is not a JSON object, after logging the error.
     */
    private JSONObject createJsonObject(String configJson)
    {
        JSONObject json = null;

        try 
        {
            json = new JSONObject(configJson);
        } 
        catch (JSONException e) 
        {
            Log.e(TAG, "failed to parse json, exception: " + e.getMessage());
        }

        return json;
    }

    /**
     * Returns null when the file is missing, empty, unreadable or unparseable, and the constructor
     * stores that null as "no configuration".
     */
    private HashMap<String, String> loadPreviousConfiguration()
    {
        String configFilePath = mAppInfo.getCacheDir() + "/ttpsdk/" + CONFIGURATION_FILE_NAME; 

        if(!mFileUtils.isFileExist(configFilePath))
        {
            Log.d(TAG, "loadPreviousConfiguration previous config file not exist " + configFilePath);
            return null;
        }
                
        String data = mFileUtils.getStringFromFile(configFilePath);
        if(data == null || data.isEmpty())
        {
            Log.e(TAG, "loadPreviousConfiguration failed to read previous configuration file " + configFilePath);
            return null;
        }

        HashMap<String, String> newConfiguration =  new HashMap<String, String>();
        if(!jsonToDictionary(data, newConfiguration))
        {
            Log.e(TAG, "loadPreviousConfiguration failed to parse previous configuration file %@" + configFilePath);
            return null;
        }

        return newConfiguration;
    }
    
    private void sendAnalytics( long time )
    {
    	// The elapsed seconds are truncated to int and passed to Utils.roundTo along with the
    	// listed bucket bounds.
    	String reportedTime = Utils.roundTo((int)time, new int[]{1,2,3,4,5,10,15});
    	String connection = getConnectionType();
    	
		 try {
			 JSONObject params =  new JSONObject();
			 params.put(Analytics.ANALYTICS_CONFIGURATION_FETCHER_TIME, reportedTime);
			 params.put(Analytics.ANALYTICS_CONFIGURATION_FETCHER_CONNECTION, connection);
			 params.put(Analytics.ANALYTICS_OS, android.os.Build.VERSION.RELEASE);
			 params.put(Analytics.ANALYTICS_DEVICE_MODEL, android.os.Build.MODEL);
			 ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS,
					 Analytics.ANALYTICS_CONFIGURATION_FETCHER_REPORT,
					 			params, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

	@Override
	public void onPaused()
	{
		mInBG = true;
	}

	@Override
	public void onResume( AppLifeCycleResumeState resumeState )
	{
		// In MIXED_UNKNOWN audience mode the whole resume is ignored, including clearing mInBG.
		if(((GlobalData)ServiceManager.instance().getGlobalData()).getAudience().getAudienceMode()	== GlobalData.AudienceMode.MIXED_UNKNOWN)
		{
			return;
		}
		mInBG = false;
		// A plain resume while offline with a pending update waits for the connectivity receiver
		// to replay it.
		if ((resumeState == AppLifeCycleResumeState.ALCRS_RESUME) && (getConnectionType().equals("none")) && (null != mPendingUpdate))
		{
			return;
		}
		// Fetches on a new session, on an app restart, or on a plain resume while a session start
		// or restart is still pending. Example: pending NEW_SESSION, resumeState RESUME and online
		// satisfies the third clause, so the fetch goes ahead.
		if (((resumeState == AppLifeCycleResumeState.ALCRS_NEW_SESSION) || (resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP) ||
				(((null != mPendingUpdate)) && ((mPendingUpdate == AppLifeCycleResumeState.ALCRS_NEW_SESSION) || (mPendingUpdate == AppLifeCycleResumeState.ALCRS_RESTART_APP))
						&& (resumeState == AppLifeCycleResumeState.ALCRS_RESUME))))
		{
			if (null == mPendingUpdate)
			{
				mPendingUpdate = resumeState;
			}

			try {
				// The ad ID may be returned at once, which starts a load below, or delivered later
				// through the delegate, which also starts a load. If both happen, a load already
				// running makes the later one return at once.
				mAdInfo =  com.privotec.publishingsdk.core.utils.AdvertisingIdClient.getAdvertisingIdInfo(mAppInfo.getActivity(), new com.privotec.publishingsdk.core.utils.AdvertisingIdClient.AdvertisingIdUpdateDelegate() {
					@Override
					public void updateAdvertisingId(com.privotec.publishingsdk.core.utils.AdvertisingIdClient.AdInfo adInfo) {
						mAdInfo= adInfo;
						new Thread(new Runnable() {

							@Override
							public void run()
							{
								loadConfiguration();
							}
						}).start();
					}
				});
			} catch (Exception e) { e.printStackTrace();
			}

			if(null != mAdInfo) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						loadConfiguration();
					}
				}).start();
			}

		}
	}

	/**
	 * mInProgress is checked before the lock so a second caller returns instead of blocking, then
	 * checked again inside it. All the work, including the blocking download, holds the lock on
	 * this.
	 */
	private void loadConfiguration()
	{
		if(mInProgress)
		{
			return;
		}

		synchronized (this)
		{
			if(mInProgress)
			{
				return;
			}
			mInProgress = true;
			mNotifyDelegates = true;

			HashMap<String, String> newConfiguration = new HashMap<String, String>();
			String connection;
            boolean remoteLoad = false;

            connection = getConnectionType();
			try
			{
				JSONObject params =  new JSONObject();
				params.put("Online Connection Status", connection);
				// Weekday and hour in US English, e.g. "Monday : 14".
				SimpleDateFormat sdf = new SimpleDateFormat("EEEE : HH", Locale.US);
				String currentDateTimeString = sdf.format(new Date());
				params.put("Local Time", currentDateTimeString);
				ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS,
						"PSDK On Session Start",
						params, false);

			} catch (JSONException e)
			{
				e.printStackTrace();
			}

			// fallback: notify the delegates if the fetch takes too long
			mTimer = new Timer();
			// Fires after 4 s when online or 100 ms when offline and notifies with false.
			// Delegates still report success if a cached configuration exists.
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					notifyOnConfigurationFetched(false);
				}

			}, mConnectivity ? 4000 : 100);

			// When offline, the download is skipped and the code falls through to the failure
			// notification.
			if(mConnectivity) {
				long start = new Date().getTime() / 1000;

				remoteLoad = loadServerConfiguration(newConfiguration);
				sendAnalytics((new Date().getTime() / 1000)  - start);
				// On success, the pending update is cleared and the new map is swapped in before
				// delegates are notified, so they read the fresh values.
				if(remoteLoad) {
					mPendingUpdate = null;
					mConfiguration = newConfiguration;
					sendProfileIDAnalytics();
					notifyOnConfigurationFetched(remoteLoad);
					updateLogLevel();

					mInProgress = false;
					return;
				}

				// Profile analytics are still sent on failure, drawn from whatever configuration
				// is already held.
				sendProfileIDAnalytics();

			}
			// Does nothing if the fallback timer already notified for this load.
			notifyOnConfigurationFetched(false);
			mInProgress = false;
		}

	}

	/**
	 * Called from the load thread or the timer thread and locked on the delegate list. Delegates
	 * receive true when the download succeeded or any configuration, such as the cached one,
	 * exists. The first call per load notifies and cancels the timer; later calls do nothing until
	 * the next load arms mNotifyDelegates again.
	 */
	private void notifyOnConfigurationFetched(boolean remoteLoad)
	{
		synchronized (mConfigurationFetcherDelegates) {
			if(mNotifyDelegates)
			{
				mNotifyDelegates = false;
				for (ConfigurationFetcherDelegate delegate : mConfigurationFetcherDelegates)
				{
					Log.d(TAG, "calling delegate " + delegate.getClass().toString());
					delegate.onConfigurationFetched(remoteLoad || mConfiguration != null);
				}

				if(null != mDelegate)
				{
					mDelegate.onConfigurationLoaded();
				}

				if(mTimer != null)
				{
					mTimer.cancel();
					mTimer = null;
				}
			}
		}
	}

	/**
	 * profileId and profileName are taken from the "global" dictionary only when they are strings;
	 * otherwise "N/A" is sent.
	 */
	private void sendProfileIDAnalytics()
	{
		// add profileId profileName to current log
		JSONObject params =  new JSONObject();
		Map<String,Object> config = getDictionary(CONFIG_GLOBAL);
		if (null != config)
		{
			Object obj = config.get(CONFIG_PROFILE_ID);
			if (null != obj && obj instanceof String)
			{
				try
				{
					params.put(CONFIG_PROFILE_ID, (String) obj);
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			obj = config.get(CONFIG_PROFILE_NAME);
			if (null != obj && obj instanceof String)
			{
				try
				{
					params.put(CONFIG_PROFILE_NAME, (String) obj);
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		if (!params.has(CONFIG_PROFILE_ID))
		{
			try
			{
				params.put(CONFIG_PROFILE_ID, "N/A");
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		if (!params.has(CONFIG_PROFILE_NAME))
		{
			try
			{
				params.put(CONFIG_PROFILE_NAME, "N/A");
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS,
														"Profile Data",
															params, false);
	}

	/**
	 * Uses global.logLevel only when it parsed as an Integer; a missing value, a non-integer value
	 * or an explicit -1 gives 0. Example: a global value of {"logLevel":3} sets level 3.
	 */
	private void updateLogLevel()
	{
		Map<String, Object> config = getDictionary(CONFIG_GLOBAL);
		int logLevel = -1;
		if (null != config)
		{
			Object obj = config.get(CONFIG_LOG_LEVEL);
			if (null != obj && obj instanceof Integer)
			{
				logLevel = (Integer)obj;
			}
		}
		if (-1 != logLevel)
		{
			ServiceManager.instance().setLogLevel(logLevel);
		}
		else
		{
			ServiceManager.instance().setLogLevel(0);
		}
	}

}
