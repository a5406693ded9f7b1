/*
 * Builds and maintains a set of analytics agents from the "analytics" configuration section and
 * routes events, lifecycle callbacks and purchase reports to them. The constructor reads the
 * section through a ConfigurationFetcherHelper and immediately runs configure("init"). configure
 * calls manageAgent once per agent type, and manageAgent creates, updates or removes that agent by
 * its fully qualified class name using reflection. When the helper later calls
 * onConfigurationFetched, configure runs again and then every agent starts a new session. All
 * access to the shared agent set is guarded by this object's monitor.
 */
package com.privotec.publishingsdk.analytics;

import android.text.TextUtils;
import android.util.Log;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.AnalyticsExt;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.Language;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.services.AnalyticsAgents;
import com.privotec.publishingsdk.services.AnalyticsDelegate;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acting as an AppLifeCycleDelegate, the class receives the app's pause, stop, start and resume
 * callbacks and relays them to every agent.
 */
public class AnalyticsImpl extends AppLifeCycleDelegate
implements Analytics, AnalyticsExt, ConfigurationFetcherDelegate, Language {
	public static final String TAG = AnalyticsImpl.class.getSimpleName();
	
	/**
	 * Name of the configuration section handed to ConfigurationFetcherHelper; every later
	 * getString, getBool and getMap call reads from inside it.
	 */
	public static final String CONFIG_ANALYTICS = "analytics";
	
	//-- service + parameters names
	public static final String PSDK_SERVICE_PARAM_FLURRY 				= "flurry";
	public static final String PSDK_SERVICE_PARAM_TTANALYTICS 			= "ttAnalytics";
	public static final String PSDK_SERVICE_PARAM_DELTADNA 				= "deltaDna";	
	public static final String PSDK_SERVICE_PARAM_GEO_CODE 				= "geoCode";
	/**
	 * When an agent's map holds this key with an empty string value, manageAgent removes that
	 * agent instead of creating or updating it.
	 */
	public static final String PSDK_SERVICE_PARAM_AGENT_KEY 			= "key";
	/**
	 * For the DeltaDNA agent, an empty string under this key or under collectUrl also removes the
	 * agent, while a missing key does not.
	 */
	public static final String PSDK_SERVICE_PARAM_DDNA_ENGAGEURL		= "engageUrl";
	public static final String PSDK_SERVICE_PARAM_DDNA_COLLECTURL		= "collectUrl";
	
	
	//-- class names 
	public static final String PSDK_CLS_NAME_FLURRY					= "com.privotec.publishingsdk.analyticsagents.flurryanalytics.FlurryTTAgent";
	/**
	 * These names are passed to Class.forName and also compared exactly against
	 * agent.getClass().getName(), so each must be the agent's exact fully qualified class name.
	 */
	public static final String PSDK_CLS_NAME_TT_ANALYTICS				= "com.privotec.publishingsdk.analyticsagents.ttanalytics.TTAnalyticsAgent";
	public static final String PSDK_CLS_NAME_DELTA_DNA					= "com.privotec.publishingsdk.analyticsagents.deltadnaanalytics.DeltaDNAAgent";

	/**
	 * The app info is passed to every agent constructor, and its cache directory locates the
	 * install record read by configure.
	 */
	protected PublishingSDKAppInfo mAppInfo;
	protected ConfigurationFetcherHelper mConfigurationFetcher;
	protected String mStore;
	protected String mGamePlatformVersion;
	protected String mPsdkLanguage;
	protected boolean mFirstSessionAfterInstall;
	/**
	 * Holds the live agents, guarded by synchronized(this); agents are looked up in it by exact
	 * runtime class name.
	 */
	protected Set<AnalyticsAgents> mAnalyticsAgents;
	/**
	 * Set only when configure sees a non-empty ttAnalytics map, so report and reportPurchaseStatus
	 * send "NA" until then.
	 */
	protected String mGeoCode;
	
	protected AnalyticsDelegate mDelegate;

	/**
	 * Leaves every field null; a subclass that uses this constructor must set them before
	 * configure or any agent call.
	 */
	protected AnalyticsImpl() {
		super();
	}
	
	protected AnalyticsImpl(PublishingSDKAppInfo appInfo, Map<String, Object> config, AnalyticsDelegate delegate) {
		super();
		
		mAppInfo = appInfo;
		// Passing this as the delegate is what makes the helper call onConfigurationFetched later.
		mConfigurationFetcher = new ConfigurationFetcherHelper(config, CONFIG_ANALYTICS, this);
		mStore = mConfigurationFetcher.getString("store");
		mGamePlatformVersion = mConfigurationFetcher.getString("gamePlatformVersion");
		mPsdkLanguage = mConfigurationFetcher.getString("psdkLang");
		mFirstSessionAfterInstall = mConfigurationFetcher.getBool("isFirstSessionAfterInstall", false);
		
		// The set must exist before configure("init") runs below, because manageAgent adds created
		// agents to it.
		mAnalyticsAgents = new HashSet<AnalyticsAgents>();
		
		mDelegate = delegate;

		// The string "init" is placed into the DeltaDNA configuration as callingMethod, telling
		// that agent this is the first pass.
		this.configure("init");
	}
	
	/**
	 * Decides from one agent's config map whether to remove, update or create the agent; a null
	 * map returns at once and leaves any existing agent untouched.
	 */
	public void manageAgent(Map<String, Object> config, String className) {
		if(config == null)
			return ;
		
		boolean agentExists = this.agentExists(className);
		
		// An empty map, or a "key" entry that is an empty string, means the agent is turned off.
		// For example {"key": ""} removes an existing agent, while {"key": "abc"} goes on to
		// update or create it.
		if(config.isEmpty() || ( config.containsKey(PSDK_SERVICE_PARAM_AGENT_KEY) && (config.get(PSDK_SERVICE_PARAM_AGENT_KEY) instanceof String) && ((String)config.get(PSDK_SERVICE_PARAM_AGENT_KEY)).isEmpty() ) ) // no key - remove it.
		{
			if(agentExists)
			{
				this.removeAgent(className);
			}
			return;
		}
		else if(className.equals(PSDK_CLS_NAME_DELTA_DNA) )
		{
			// Both values are fetched as plain Objects, so a non-string URL counts as present
			// rather than empty.
			Object ddnaEngageUrl = config.get(PSDK_SERVICE_PARAM_DDNA_ENGAGEURL);
			Object ddnaCollectUrl = config.get(PSDK_SERVICE_PARAM_DDNA_COLLECTURL);
			
			boolean ddnaEngageUrlKeyEmpty = (ddnaEngageUrl != null) && (ddnaEngageUrl instanceof String) && ((String)ddnaEngageUrl).isEmpty();
			boolean ddnaCollectUrlKeyEmpty = (ddnaCollectUrl != null) && (ddnaCollectUrl instanceof String) && ((String)ddnaCollectUrl).isEmpty();
			
			if(ddnaEngageUrlKeyEmpty || ddnaCollectUrlKeyEmpty)
			{
				if(agentExists)
				{
					this.removeAgent(className);
				}
				return;
			}
		}
		
		// An existing agent is reconfigured in place rather than being rebuilt.
		if(agentExists)
		{
			this.getAgent(className).onConfigurationFetched(config);
		}
		else
		{
			AnalyticsAgents agent = null;
			try
			{
				Class<?> operationClass = Class.forName(className);

				// The DeltaDNA agent's constructor takes an extra AnalyticsDelegate parameter;
				// every other agent is built with the two-argument constructor.
				if(className.compareTo(PSDK_CLS_NAME_DELTA_DNA) == 0)
				{
					Constructor<?> constructor = operationClass.getConstructor(new Class[]{PublishingSDKAppInfo.class, Map.class, AnalyticsDelegate.class});
					agent = createAgent(constructor, mAppInfo, config, mDelegate);
				}
				else
				{
					Constructor<?> constructor = operationClass.getConstructor(new Class[]{PublishingSDKAppInfo.class, Map.class});
					agent = createAgent(constructor, mAppInfo, config);
				}
				
			}
			catch(ClassNotFoundException ex){
				// Every failure path only logs, leaving agent null so nothing is added.
				// InvocationTargetException means the agent's own constructor threw.
				Log.e(TAG, "failed to create class " + className + ". Exception - " + ex.toString());
			}
			catch(NoSuchMethodException ex){
				Log.e(TAG, "failed to create class " + className + ". Exception - " + ex.toString());
			}
			catch(InstantiationException ex){
				Log.e(TAG, "failed to create class " + className + ". Exception - " + ex.toString());
			}
			catch(IllegalAccessException ex){
				Log.e(TAG, "failed to create class " + className + ". Exception - " + ex.toString());
			}
			catch(IllegalArgumentException ex){
				Log.e(TAG, "failed to create class " + className + ". Exception - " + ex.toString());
			}
			catch(InvocationTargetException ex){
				Log.e(TAG, "failed to create class " + className + ". Exception - " + ex.toString());
			}
			catch(Exception ex){
				Log.e(TAG, "failed to create class " + className + ". Exception - " + ex.toString());
			}
			
			if(agent != null)
			{
				// Only the add itself is locked; the existence check above runs outside the lock.
				synchronized (this) {
					mAnalyticsAgents.add(agent);
				}
			}
		}
	}
	
	public void removeAgent(String className) {
		// Works in two passes. It first scans a snapshot taken under the lock, so agent handling
		// runs without holding the monitor, then removes the collected agents under the lock.
		ArrayList<AnalyticsAgents> removeAgents = new ArrayList<AnalyticsAgents>(); 
		Set<AnalyticsAgents> copyAnalyticsAgents = null;
		synchronized (this) {
			copyAnalyticsAgents = new HashSet<AnalyticsAgents>(mAnalyticsAgents);
		}
		
		for (AnalyticsAgents agent : copyAnalyticsAgents) {
			String agentClassName = this.getClassName(agent);
			if(agentClassName.compareTo(className) == 0)
			{
				// A TT analytics agent is not removed here; destroyTTAnalytics removes it after
				// flushing, so it stays findable until that background thread finishes.
				if(agentClassName.compareTo(PSDK_CLS_NAME_TT_ANALYTICS) == 0)
				{
					this.destroyTTAnalytics(agent);
				}
				else
				{
					removeAgents.add(agent);
				}
			}
		}
		
		for (AnalyticsAgents agent : removeAgents)
		{
			synchronized (this) {
				mAnalyticsAgents.remove(agent);
			}
		}
	}

	/**
	 * Handles agents in the order Flurry, TT analytics, DeltaDNA, then replays any pending install
	 * record to TT analytics.
	 */
	public void configure(String callingMethod)
	{
		// getMap may return null, which manageAgent treats as leave the agent unchanged.
		Map<String, Object> flurryConfiguration = mConfigurationFetcher.getMap(PSDK_SERVICE_PARAM_FLURRY);
		
		this.manageAgent(flurryConfiguration, PSDK_CLS_NAME_FLURRY);
		
		Map<String, Object> ttAnalyticsConfiguration = mConfigurationFetcher.getMap(PSDK_SERVICE_PARAM_TTANALYTICS);
		
		// Extra keys are added only to a non-empty map. Adding them to an empty map would make it
		// non-empty and stop manageAgent from removing the agent.
		if(ttAnalyticsConfiguration != null && !ttAnalyticsConfiguration.isEmpty())
		{
			ttAnalyticsConfiguration.put("store", mStore);
			ttAnalyticsConfiguration.put("gamePlatformVersion", mGamePlatformVersion);
			ttAnalyticsConfiguration.put("psdkLang", mPsdkLanguage);
			
			mGeoCode = mConfigurationFetcher.getString(PSDK_SERVICE_PARAM_GEO_CODE);
			
			// The geo code falls back to "UNKNOWN" here, while the purchase reports fall back to
			// "NA".
			ttAnalyticsConfiguration.put(PSDK_SERVICE_PARAM_GEO_CODE, mGeoCode != null ? mGeoCode : "UNKNOWN");
		}
		
		this.manageAgent(ttAnalyticsConfiguration, PSDK_CLS_NAME_TT_ANALYTICS);
		
		Map<String, Object> deltaDNAConfiguration = mConfigurationFetcher.getMap(PSDK_SERVICE_PARAM_DELTADNA);
		
		if(deltaDNAConfiguration != null && !deltaDNAConfiguration.isEmpty())
		{
			// This passes the value read once in the constructor; configure does not re-read it on
			// later passes.
			deltaDNAConfiguration.put("isFirstSessionAfterInstall", mFirstSessionAfterInstall);
			deltaDNAConfiguration.put("gamePlatformVersion", mGamePlatformVersion);
			deltaDNAConfiguration.put("callingMethod", callingMethod);
		}
		
		this.manageAgent(deltaDNAConfiguration, PSDK_CLS_NAME_DELTA_DNA);
		
		//log application installed
		PublishingSDKFileUtils fileUtils = new PublishingSDKFileUtils();
		// The install record is read after the agents are configured, so a freshly created TT
		// analytics agent can receive it.
		String irPath = mAppInfo.getCacheDir() + "/ttpsdk/ir.json";
		if (fileUtils.isFileExist(irPath)) {
			String irString = fileUtils.getStringFromFile(irPath);
			if (irString != null && !irString.isEmpty()) {
				try {
					JSONObject irParams = new JSONObject(irString);
					// This goes only to TT analytics. The file is deleted only after a successful
					// parse. Unparseable content stays and is retried on every configure pass.
					logEvent(ANALYTICS_TARGET_TT_ANALYTICS, "ApplicationInstalled", irParams, false);
					
					// The file is removed even if no TT analytics agent exists, because logEvent
					// simply sends nothing in that case.
					fileUtils.removeFile(irPath);
				} catch (JSONException e) {
					Log.e(TAG, "failed to parse json in - " + irPath + ". exception - " + irString);
				}
			}
		}
	}
	
	/**
	 * Matches by exact runtime class name, so a subclass of an agent class does not count as that
	 * agent.
	 */
	public boolean agentExists(String agentClassName) {
		synchronized (this) {
			for (AnalyticsAgents agent : mAnalyticsAgents) {
				if(this.getClassName(agent).compareTo(agentClassName) == 0)
					return true;
			}
		}
		
		return false;
	}

	/**
	 * Holding the lock while calling each agent means agent code runs inside this object's
	 * monitor.
	 */
	public void startNewSession() {
		synchronized (this) {
			for (AnalyticsAgents agent : mAnalyticsAgents) {
	    		agent.startNewSession();
			}
		}
	}

	/**
	 * targets is a bit mask, and each agent is checked with (targets & FLAG) == FLAG. For example,
	 * FLURRY | TT_ANALYTICS reaches those two agents only, and only if each one currently exists.
	 */
	@Override
	public void logEvent(long targets, String log, JSONObject params, boolean timed) {
		ArrayList<String> sentTo = new ArrayList<String>();
		
		if((targets & ANALYTICS_TARGET_FLURRY) == ANALYTICS_TARGET_FLURRY)
		{
			AnalyticsAgents flurryAgent = this.getAgent(PSDK_CLS_NAME_FLURRY);
			if(flurryAgent != null)
			{
				if(flurryAgent.logEvent(log, params, timed))
				{
					sentTo.add(flurryAgent.getClass().getSimpleName());
				}
			}
		}
		
		if((targets & ANALYTICS_TARGET_DELTA_DNA) == ANALYTICS_TARGET_DELTA_DNA)
		{
			AnalyticsAgents deltaDNAAgent = this.getAgent(PSDK_CLS_NAME_DELTA_DNA);
			if(deltaDNAAgent != null)
			{
				// A null params is replaced with an empty object only for DeltaDNA and TT
				// analytics. Flurry is checked first, so it still receives null.
				if(params == null)
					params = new JSONObject();
				
				if(deltaDNAAgent.logEvent(log, params, timed))
				{
					sentTo.add(deltaDNAAgent.getClass().getSimpleName());
				}
			}
		}
		
		if((targets & ANALYTICS_TARGET_TT_ANALYTICS) == ANALYTICS_TARGET_TT_ANALYTICS)
		{
			AnalyticsAgents ttAnalyticsAgent = this.getAgent(PSDK_CLS_NAME_TT_ANALYTICS);
			if(ttAnalyticsAgent != null)
			{
				if(params == null)
					params = new JSONObject();
				
				if(ttAnalyticsAgent.logEvent(log, params, timed))
				{
					sentTo.add(ttAnalyticsAgent.getClass().getSimpleName());
				}
			}
		}
		
		// Nothing is logged locally unless at least one agent returned true.
		if(!sentTo.isEmpty())
		{
			Log.v(TAG, "logEvent: " + log);
			this.logParams(params);
			Log.v(TAG, "Log: " + log + " sent to: " + TextUtils.join(", ", sentTo.toArray()));
		}
	}
	
	/**
	 * Ends a timed event on every agent, ignoring target masks. A Map is converted to a JSONObject
	 * and handled by one recursive call. Any other type, including null, is logged as an error and
	 * then ignored.
	 */
	public void endLogEvent(String log, Object params) {
		if(!(params instanceof JSONObject) && !(params instanceof Map<?,?>))
		{
			Log.e(TAG, "params recieved in endLogEvent are neither a json object or a map - will not include params for this event.");
		}
	
		
		if(params instanceof JSONObject)
		{
			ArrayList<String> sentTo = new ArrayList<String>();
			
			synchronized (this) {
				for (AnalyticsAgents agent : mAnalyticsAgents)
				{
					if(agent.endTimedEvent(log, (JSONObject)params))
					{
						sentTo.add(agent.getClass().getSimpleName());
					}
				}
			}
			
			if(!sentTo.isEmpty())
			{
				Log.v(TAG, "endTimedEvent: " + log);
				this.logParams((JSONObject)params);
				Log.v(TAG, "Log: " + log + " sent to: " + TextUtils.join(", ", sentTo.toArray()));
			}
		}
		else if(params instanceof Map<?,?>)
		{
			this.endLogEvent(log, new JSONObject((Map<?, ?>)params));
		}
	}
	
	/**
	 * Builds a single "key: value, key: value" line. The comma is added while the counter is below
	 * params.length() - 1, so {"a":"x","b":"y"} gives "a: x, b: y".
	 */
	public void logParams(JSONObject params) {
		if(params == null)
			return ;
		
		String paramsString = "";
		int i = 0;
		for (Iterator<String> iterator = params.keys(); iterator.hasNext();) {
			try {
				String key = iterator.next();
				String val = params.getString(key);
				
				paramsString += key + ": " + val;
				if(i < (params.length() - 1))
					paramsString += ", ";
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			// The counter advances even when a key fails, which keeps the separator check aligned
			// with the key count.
			++i;
		}
		
		Log.v(TAG, paramsString);
	}

	//from ConfigurationFetcherDelegate
	@Override
	public void onConfigurationFetched(boolean succeed) {
		// Configuration runs before sessions start, so agents created or updated by this pass also
		// start a session. Both steps run whether or not the fetch succeeded.
		this.configure("onConfigurationFetched");
		this.startNewSession();
	}

	/**
	 * Reverse of the class-name constants: it maps an agent class name back to its configuration
	 * key and returns null for any other name.
	 */
	private String getServiceName(String className)
	{
		if(className.compareTo(PSDK_CLS_NAME_TT_ANALYTICS) == 0)
		{
			return PSDK_SERVICE_PARAM_TTANALYTICS;
		}
		else if(className.compareTo(PSDK_CLS_NAME_DELTA_DNA) == 0)
		{
			return PSDK_SERVICE_PARAM_DELTADNA;
		}
		else if(className.compareTo(PSDK_CLS_NAME_FLURRY) == 0)
		{
			return PSDK_SERVICE_PARAM_FLURRY;
		}
		
		return null;
	}
	
	@Override
	public boolean requestEngagement(String decisionPoint, JSONObject parameters)
	{
		// Engagement requests go only to DeltaDNA, and the method returns false when that agent is
		// absent.
		AnalyticsAgents agent = this.getAgent(PSDK_CLS_NAME_DELTA_DNA);
		if (agent != null) {
			return agent.requestEngagement(decisionPoint, parameters);
		}
		
		return false;
	}
	
	// AppLifeCycleDelegate Methods
	// ----------------------------
	@Override
	public void onPaused() {
		// Each lifecycle callback below is forwarded to every agent while holding the lock.
		synchronized (this) {
			for (AnalyticsAgents agent : mAnalyticsAgents) {
	    		agent.onPaused();
			}
		}
	}
	
	@Override
	public void onStop() {
		synchronized (this) {
			for (AnalyticsAgents agent : mAnalyticsAgents) {
	    		agent.onStop();
			}
		}
	}
	
	@Override
	public void onStart() {
		synchronized (this) {
			for (AnalyticsAgents agent : mAnalyticsAgents) {
	    		agent.onStart();
			}
		}
	}
	
	@Override
	public void onResume(AppLifeCycleResumeState resumeState) {
		synchronized (this) {
			for (AnalyticsAgents agent : mAnalyticsAgents) {
	    		agent.onResume(resumeState);
			}
		}
	}
	
	@Override
	public void setLanguage(String language) {
		mPsdkLanguage = language;
		
		// The event goes through the ServiceManager's analytics instance, to Flurry and TT
		// analytics. The language is stored before the check, so it is kept even when no instance
		// exists.
		if (ServiceManager.instance().getAnalytics() != null) {
			try {
				JSONObject params = new JSONObject();
				params.put("Language Code", mPsdkLanguage);
				ServiceManager.instance().getAnalytics().logEvent(ANALYTICS_PSDK_INTERNAL_TARGETS,
																"Selected App Language",
																params,
																false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void destroyTTAnalytics(final AnalyticsAgents agent) {
		// flush pending records off the calling thread before dropping the agent
		Thread t = new Thread(new Runnable() {
				public void run(){
					agent.syncSendRecords();
					// Locks the outer instance, the same monitor the other methods use. Inside the
					// Runnable, this would refer to the Runnable.
					synchronized (AnalyticsImpl.this) {
						mAnalyticsAgents.remove(agent);
					}
				}
			});
		t.start();
	}
	
	/**
	 * Returns the runtime class name, the value every agent lookup compares against.
	 */
	protected String getClassName(Object object)
	{
		return object.getClass().getName();
	}
	

	protected String getExperimentGroup()
	{ 
		// Assumes the global data object is a GlobalData with an experiment; the group and name
		// feed the purchase report's test fields.
		return ((GlobalData) ServiceManager.instance().getGlobalData()).getExperiment().getGroup();
	}
	
	protected String getExperimentName()
	{
		return ((GlobalData) ServiceManager.instance().getGlobalData()).getExperiment().getName();
	}
	
	/**
	 * Returns the first agent whose class name matches exactly, or null.
	 */
	public AnalyticsAgents getAgent(String className)
	{
		synchronized (this) {
			for(AnalyticsAgents agent : mAnalyticsAgents)
			{
				if(agent.getClass().getName().compareTo(className) == 0)
				{
					return agent;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Returns null when no DeltaDNA agent exists.
	 */
	public String getCustomerUserId()
	{
		String customerUserId = null;
		
		AnalyticsAgents deltaDnaAgent = this.getAgent(PSDK_CLS_NAME_DELTA_DNA);
		if(deltaDnaAgent != null)
		{
			customerUserId = deltaDnaAgent.getCustomerUserId();
		}
		
		return customerUserId;
	}
	
	/**
	 * Returns null when no Flurry agent exists.
	 */
	public String getFlurryAPIKey()
	{
		String flurryAPIKey = null;
		
		AnalyticsAgents flurryAgent = this.getAgent(PSDK_CLS_NAME_FLURRY);
		if(flurryAgent != null)
		{
			flurryAPIKey = flurryAgent.getFlurryAPIKey();
		}
		
		return flurryAPIKey;
	}
	
	/**
	 * Log Event to the DeltaDNA agent
	 * @param log - the name of the event to be logged
	 * @param params - the optional parameters of the event to be logged
	 */
	public void logComplexEvent(String log, JSONObject params) {
		logEvent(ANALYTICS_TARGET_DELTA_DNA, log, params, false);
	}

	public void logEvent(String log, Map<String, String> params, boolean timed) {
		// Map-based events go to Flurry and TT analytics, not DeltaDNA.
		logEvent(ANALYTICS_PSDK_INTERNAL_TARGETS, log, new JSONObject(params), timed);
	}
	
	/**
	 * Returns false when no Flurry agent exists.
	 */
	public boolean isFlurrySessionActive(){
		boolean isFlurryActive = false;
		
		AnalyticsAgents flurryAgent = this.getAgent(PSDK_CLS_NAME_FLURRY);
		if(flurryAgent != null)
		{
			isFlurryActive = flurryAgent.isFlurrySessionActive();
		}
		
		return isFlurryActive;
	}
	
	/**
	 * Attribution data goes only to DeltaDNA and is dropped when that agent is absent.
	 */
	public void reportAttributionEvent(Map<String, String> data)
	{
		AnalyticsAgents ddnaAgent = this.getAgent(PSDK_CLS_NAME_DELTA_DNA);
		if(ddnaAgent != null)
		{
			ddnaAgent.reportAttributionEvent(data);
		}
	}
	
	/**
	 * Logged under the event name "reportPurchase".
	 */
	public void reportPurchase(String price, String currency, String productID) {
		report("reportPurchase", price, currency, productID);
	}

	/**
	 * Logged under the event name "reportValidPurchases".
	 */
	public void reportValidPurchase(String price, String currency, String productID) {
		report("reportValidPurchases", price, currency, productID);
	}
	
	/**
	 * Every null argument becomes "NA", and the geo code is whatever the last configure pass
	 * stored.
	 */
	public void report(String eventName, String price, String currency, String productID) {
		//	log event for standard analytics provider
		try {
			JSONObject eventParams = new JSONObject();
			eventParams.put("Purchase sum", (price != null ? price : "NA"));
			eventParams.put("Currency code", (currency != null ? currency : "NA"));
			eventParams.put("Product ID", (productID != null ? productID : "NA"));
			eventParams.put("Geo", (mGeoCode != null ? mGeoCode : "NA"));
			
			String abTestGroup = this.getExperimentGroup();
			String abTestName = this.getExperimentName();
			eventParams.put("Test Name", (abTestName != null ? abTestName : "NA"));
			eventParams.put("Test Group", (abTestGroup != null ? abTestGroup : "NA"));
			
			logEvent(ANALYTICS_PSDK_INTERNAL_TARGETS, eventName, eventParams, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The AppsFlyer call sits outside the try, so it still reports price and currency when
		// building the JSON fails.
		if(ServiceManager.instance().getAppsFlyer() != null)
		{
			ServiceManager.instance().getAppsFlyer().reportPurchase(price, currency);
		}
	}
	
	/**
	 * The status is not defaulted, so a null status leaves the key out, because JSONObject.put
	 * with a null value removes the mapping. No experiment fields are added and no AppsFlyer call
	 * is made.
	 */
	public void reportPurchaseStatus(String price, String currency, String productID, String purchaseStatus) {
		try {
			JSONObject eventParams = new JSONObject();
			eventParams.put("Purchase sum", (price != null ? price : "NA"));
			eventParams.put("Currency code", (currency != null ? currency : "NA"));
			eventParams.put("Product ID", (productID != null ? productID : "NA"));
			eventParams.put("Geo", (mGeoCode != null ? mGeoCode : "NA"));
			eventParams.put("Status", purchaseStatus);
			
			logEvent(ANALYTICS_PSDK_INTERNAL_TARGETS, "receiptStatus", eventParams, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null only when objs is a null array. Constructor errors and a wrong result type
	 * propagate to manageAgent's catch blocks.
	 */
	public AnalyticsAgents createAgent(Constructor<?> constructor, Object ... objs) throws Exception
	{
		AnalyticsAgents agent = null;
		
		if(objs != null)
			agent = (AnalyticsAgents)constructor.newInstance(objs);
		
		return agent;
	}
}
