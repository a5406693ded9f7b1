/*
 * Keeps promotion pages for named locations. downloadPromotionPage fetches each location's JSON
 * from the server, or reads the cached content.json, and parses it into a PromotionPage, which
 * then fetches its own resources. When onLocationLoaded runs, the skin is copied into the location
 * folder, content.json is written and the location joins mReadyLocations before the delegate is
 * told. show opens a ready location in a web view; onShown then uses it up, and closing or a
 * failed show queues a pass that reads from cache. All download passes run on one worker thread
 * and mReadyLocations is only changed inside synchronized(this). After a configuration fetch, a
 * weighted draw picks a mode that is stored with its expiry and sent with requests, and cleanUp
 * removes cached skins and ad units that no page uses.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;

import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.LocationMgrDelegate;
import com.privotec.publishingsdk.services.WebViewDelegate;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the configuration fetcher's delegate and as the LocationInternalDelegate given to
 * pages made by createPromotionPage and to each web view, so their events come back here before
 * being passed on to mDelegate.
 */
public class PromotionPageImpl extends Source implements ConfigurationFetcherDelegate, LocationInternalDelegate{
	protected static final String TAG = PromotionPageImpl.class.getSimpleName();

	public static final String CONFIG_KEY_PROMO_PAGE_MODE = "mode";
	public static final String CONFIG_KEY_PROMO_PAGE_MODE_INFO = "modeInfo";

	/**
	 * These keys are used both inside the modeInfo configuration object and as LocalStorage keys,
	 * where updateMode keeps the drawn mode and its expiry.
	 */
	public static final String CONFIG_KEY_PROMO_PAGE_EXPIRY = "expiry";
	public static final String CONFIG_KEY_PROMO_PAGE_MODES = "modes";
	/**
	 * Pattern given to Utils.timeStampToSeconds for expiry values; the quoted T separates date
	 * from time and Z reads a numeric zone offset.
	 */
	public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
	

	protected PublishingSDKAppInfo mAppInfo;
	protected String mStore;
	protected ConfigurationFetcherHelper mConfigurationFetcher;
	protected PublishingSDKFileUtils mFileUtils;

	protected LocationInternalDelegate mDelegate; // to be called when new locations are ready
	
	protected Set<String> mReadyLocations; //locations whose content.json and skin exist on disk
	protected Map<String, PromotionPage> mLocations; //parsed content.json for locations
	protected Map<String, Object> mLocationsSync;
	/**
	 * Set once show queues a page, and reset by onClosed or when the UI task finds no web view;
	 * while it is true, show opens nothing new.
	 */
	protected boolean mShown;
	protected boolean mOpenOnNewActivity;
	/**
	 * Holds the web view's back-button flag from the last close(), so isClosedByBackButton can
	 * still answer after mWebView is cleared.
	 */
	protected boolean mClosedByBackButton;
	
	protected WebViewDelegate mWebViewDelegate;
	/**
	 * The open page, or null; downloads and loads leave alone a location that this view is
	 * displaying.
	 */
	protected PromotionPageWebView mWebView;
	protected AdUnitMgr mAdUnitMgr;
	protected String mCacheDir;
	/**
	 * A single worker, so download passes started by connectivity, resume, configuration,
	 * show-failure and close events run one at a time and never overlap.
	 */
	protected ExecutorService mExecutionPool;
	/**
	 * True from a new session or app restart until onConfigurationFetched; connectivity broadcasts
	 * are ignored until then, so no pass starts before the new configuration arrives.
	 */
	protected boolean mWaitForConfigurationFetched;
	/**
	 * Mode chosen by updateMode, added as the mode query parameter only when not null.
	 */
	protected String mMode;
	protected String mServerDomain;
	
	/**
	 * Leaves every field unset, so a subclass using it must set up the state it needs itself.
	 */
	protected PromotionPageImpl()
	{}
	
	/**
	 * Reads store, openOnNewActivity and serverDomain from the promotionPage configuration
	 * section, then registers for lifecycle callbacks and for connectivity broadcasts on the
	 * activity; onDestroy unregisters that receiver.
	 */
	public PromotionPageImpl(AppLifeCycleMgr appLifeCycleMgr, Map<String, Object> config, PublishingSDKAppInfo appInfo, WebViewDelegate webViewDelegate, LocationInternalDelegate delegate)
	{
		super(appInfo);

		mShown = false;
		
		mAppInfo = appInfo;
		// Each location gets a folder under this directory, and shared skins sit in its skins
		// subfolder; the trailing slash lets callers append a location name directly.
		mCacheDir = mAppInfo.getCacheDir() + "/ttpsdk/promoPage/";
		mDelegate = delegate;
		mWebViewDelegate = webViewDelegate;
		mFileUtils = new PublishingSDKFileUtils();

		mReadyLocations = new HashSet<String>();
		mLocations = new HashMap<String, PromotionPage>();
		mLocationsSync = new HashMap<String, Object>();
		
		mConfigurationFetcher = new ConfigurationFetcherHelper(config, "promotionPage", this);
		mStore = mConfigurationFetcher.getString("store");
		mOpenOnNewActivity = mConfigurationFetcher.getBool("openOnNewActivity", false);
		
		mServerDomain = mConfigurationFetcher.getString("serverDomain", "promotion.ttpsdk.info");
		
		appLifeCycleMgr.register(this);
		mClosedByBackButton = false;
		
		mAdUnitMgr = new AdUnitMgr(mAppInfo);
		
		mExecutionPool = Executors.newSingleThreadExecutor();
		appInfo.getActivity().registerReceiver(mConnReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
	}

	/**
	 * Stores availability in mConnectivity on each broadcast and, when online, queues a fetch for
	 * every known location; downloadPromotionPages skips the ones that are already ready.
	 */
	protected BroadcastReceiver mConnReceiver = new BroadcastReceiver(){
    	@Override
		public void onReceive(Context context, Intent intent) {
    		if (mWaitForConfigurationFetched) return;
    		if (Utils.isNetworkAvailable(mAppInfo.getActivity())==true){
    			mConnectivity[0] = true;
    			mExecutionPool.submit(new Runnable() {					
	 				public void run() {
	 					downloadPromotionPages(new ArrayList<String>(mLocations.keySet()), true);
	 				}
	 			});
    		}else{
    			mConnectivity[0] = false;
    		}
		}
	};
    
	protected boolean isNetworkAvailable()
	{
		return Utils.isNetworkAvailable(mAppInfo.getActivity());
	}
	
	/**
	 * With fetch true, asks the server for the location's JSON and sends any stored ETag as
	 * If-None-Match. A null result, and always when fetch is false, falls back to the cached
	 * content.json. The parsed page starts its resource download, whose outcome comes back later
	 * through onLocationLoaded or onLocationFailed.
	 */
	public void downloadPromotionPage(String location, boolean fetch)
	{	
		String ppJsonString = null;
		if (fetch)
		{		
			String orientation = mConfigurationFetcher.getString("orientation");
			int width = getDeviceWidth();
			int height = getDeviceHeight();
			int originalWidth = width;
			int originalHeight = height;
			
			// Fits the measured dp size to the configured orientation. For example, 800x480 with
			// portrait gives width 480 and height 800, and landscape gives 800x480. Any other
			// value sends the measured sizes unchanged.
			if (orientation.equals("portrait")){
				width = width < height ? width : height;
				height = originalHeight > originalWidth ? originalHeight : originalWidth; 
			} 
			else if (orientation.equals("landscape")) {
				width = width > height ? width : height;
				height = originalHeight < originalWidth ? originalHeight : originalWidth;
			} 
			else{
				Log.e(TAG, "orientation is not landscape or portrait, url will contain the current original width and height");
			}
			
			StringBuilder url = new StringBuilder();
			// The path holds store, app id and location, and the query holds orientation, the
			// adjusted dp size, the SDK version and the OS API level.
			url.append("https://").append(mServerDomain).append("/rest/promotions/")
			.append(mConfigurationFetcher.getString("store")).append("/")
			.append(mAppInfo.getAppId()).append("/").append(location).append("/")
			.append("?orientation=").append(orientation)
			.append("&deviceWidth=").append(width)
			.append("&deviceHeight=").append(height)
			.append("&psdkVersion=").append(ServiceManager.PSDK_VERSION_VALUE)
			.append("&osVersion=").append(Build.VERSION.SDK_INT);
			
			if (mMode != null){
				url.append("&mode=").append(mMode);
			}
			
			LocalStorage localStorage = getLocalStorage();
			
			// The ETag is looked up per location under "ETag-" plus the location name; this method
			// only reads it.
			String eTag = localStorage.getString("ETag-" + location);
			Map<String, String> headers = null;
			if (eTag != null)
			{
				headers = new HashMap<String, String>(1);
				headers.put("If-None-Match", eTag);
			}
			
			HttpConnector connector = getConnector();
			ppJsonString = connector.startDownload(url.toString(), headers);
		}
		if (ppJsonString == null)
		{
			ppJsonString = mFileUtils.getStringFromFile(mCacheDir + location + "/content.json");
		}
		
		if (ppJsonString == null)
		{
			Log.e(TAG, "promotion page for location - " + location + " was not found remotely or locally - will not display for this location.");
			
			onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_FAILED_INVALID_JSON_ERROR, this);
		}
		else
		{
			//verify that promotion page is valid
			PromotionPage pp = createPromotionPage(mAppInfo, this, mAdUnitMgr);

			//save promotion page to the locations map
			mLocations.put(location, pp);

			// The page was put into mLocations before parsing, so a location whose JSON fails
			// stays known to later passes while being reported as failed.
			try
			{
				// A false return from fromJson is turned into a JSONException, so both kinds of
				// failure share one path.
				if (pp.fromJson(new JSONObject(ppJsonString)) == false) throw new JSONException("fromJson failed");
			}
			catch(JSONException e)
			{
				Log.e(TAG, "failed to parse content.json for location - " + location + ". will not display this location. Exception - " + e.getMessage());
				
				onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_FAILED_INVALID_JSON_ERROR, this);
				
				return;
			}
			
			//if the location was already downloaded and we are on the promotion page already
			if (mWebView != null && mWebView.isDisplayed() && mWebView.getLocation().equals(location))
			{
				Log.w(TAG, "location - " + location + " - was asked to download but is already displayed on screen. will not download.");
			}
			else
			{
				// Skipped while the same location is on screen, so its files are not replaced
				// under the open page.
				pp.startDownload(location);
			}
		}
	}
	
	/**
	 * Puts sessionStart first when present and keeps the others in input order, then downloads
	 * each location that is not yet ready. For example, [a, sessionStart, b] runs as sessionStart,
	 * a, b.
	 */
	protected void downloadPromotionPages(ArrayList<String> locations, boolean fetch){
		//bring pp for session start to top if exists
		ArrayList<String> orderedList = new ArrayList<String>();
		if (locations.contains("sessionStart")){
			orderedList.add("sessionStart");
		}
		for (String location : locations)
		{
			if (!location.equals("sessionStart"))
				orderedList.add(location);
		}
		
		for (String location : orderedList)
		{
			if (mReadyLocations.contains(location)) continue;
			
			downloadPromotionPage(location, fetch);
		}
	}
	
	public void onPaused()
	{
		close();
	}
	
	@Override
	public void onDestroy()
	{
		// Matches the registerReceiver call in the constructor.
		mAppInfo.getActivity().unregisterReceiver(mConnReceiver);
	}
	
	/**
	 * Checks each ready location except sessionStart again. Missing files or a page no longer
	 * ready make it fail; otherwise onLocationLoaded runs again, which rewrites content.json and
	 * notifies the delegate. A new session or restart then drops sessionStart and waits for
	 * configuration, and any other resume queues a fetch for every location that is not ready.
	 */
	public void onResume(AppLifeCycleResumeState resumeState)
	{
		Log.e(TAG, "PromotionPageImpl::onResume");
		
		Set<String> copyReadyLocations = null;
		
		synchronized(this)
		{
			// Copied under the lock because the loop below calls onLocationFailed, which removes
			// entries from mReadyLocations.
			copyReadyLocations = new HashSet<String>(mReadyLocations);
			//remove sessionStart location from ready locations
			copyReadyLocations.remove("sessionStart");
		}

		//re-validate all ready locations except sessionStart
		for (String readyLocation : copyReadyLocations)
		{
			if (!verifyPromotionPageOnDisk(readyLocation))
			{
				Log.e(TAG, "PromotionPageImpl::onResume location appears ready - " + readyLocation + " although resources for this location are missing. failing location.");
				
				onLocationFailed(readyLocation, PublishingSDKErrors.PSDK_PROMOTION_PAGE_BASE_ERROR, this);
				continue;
			}
			
			PromotionPage pp = mLocations.get(readyLocation);
			if (pp == null || pp.isLocationReady() == false)
			{
				onLocationFailed(readyLocation, PublishingSDKErrors.PSDK_PROMOTION_PAGE_USED_ERROR, this);
			}
			else
			{
				onLocationLoaded(readyLocation, this);
			}
		}
		
		if (resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP || resumeState == AppLifeCycleResumeState.ALCRS_NEW_SESSION )
		{
			//wait until configuration is fetched
			mWaitForConfigurationFetched = true;
			
			if (mLocations!= null)
			{
				// The sessionStart page from the earlier session is failed so it is not shown
				// again; it stays in mLocations and is downloaded again once
				// onConfigurationFetched runs.
				PromotionPage pp = mLocations.get("sessionStart"); 
				if (pp!= null){
					Log.e(TAG, "PromotionPageImpl::onResume - removing sessionStart");
					
					onLocationFailed("sessionStart", PublishingSDKErrors.PSDK_PROMO_PAGE_RESET_SESSION_START_LOCATION_AFTER_NEW_SESSION, this);
				}
			}
			
		}else{
			// The list is gathered under the lock and captured by the queued task, so the worker
			// sees a fixed snapshot.
			final ArrayList<String> locations = new ArrayList<String>();
			synchronized(this)
			{
				if (mLocations != null)
				{
					for (String location : mLocations.keySet())
					{
						if (mReadyLocations != null)
						{
							if (!mReadyLocations.contains(location))
							{
								locations.add(location);
							}
						}
						else 
						{
							locations.add(location);
						}
					}
				}
			}

			mExecutionPool.submit(new Runnable() {					
	 			public void run() {
					downloadPromotionPages(locations, true);
	 			}
	 		});
		}
	}
	
	//show a location that is ready
	
	public boolean show(final String location)
	{
		// Returns false when the service is disabled, the location is not ready or the location is
		// unknown. The web view is built on the calling thread but opened on the UI thread. mShown
		// is set before that task runs, and a null view there resets it and reports the show as
		// failed.
		Log.e(TAG, "PromotionPageImpl::show - " + location);
		
		if (mEnabled == false)
		{
			Log.e(TAG, "show failed, PromotionPage service is disabled");
			
			return false;
		}
		
		//promotion pages can only be shown after content.json and necessary resources are downloaded
		
		if (mShown == true)
		{
			// A page is already marked as shown, so no second one is opened, yet true is still
			// returned.
			return true;
		}
		
		if (isLocationReady(location) == false)
		{
			return false;
		}
		
		final PromotionPage pp = mLocations.get(location);
		if (pp == null)
		{
			Log.e(TAG, "show failed, location '" + location + "' is unknown");
			
			return false;
		}
		
		final String promotionPageUrl = pp.getPromotionPagePath();
		
		// A new view is built for every show, through a factory that a subclass can override.
		mWebView = getWebView(pp);

		mAppInfo.getActivity().runOnUiThread(new Runnable() {					
 			public void run() {
				if (mWebView != null)
				{
					// sendIDFA defaults to true when the configuration lacks it.
					mWebView.openUrl(promotionPageUrl, mAppInfo.getActivity(), mStore, location, mConfigurationFetcher.getBool("sendIDFA", true), mOpenOnNewActivity, mMode);
				}
				else
				{
					mShown = false;
					
					mDelegate.onShowFailed(location, PromotionPageImpl.this);
				}
 			}
 		});
		
		mShown = true;
		
		return true;
	}
	
	//return true if the required location is ready to be displayed
	public boolean isLocationReady(String location)
	{
		// A location is ready only after onLocationLoaded wrote its content.json and skin and no
		// failure has removed it since.
		synchronized(this)
		{
			if (mReadyLocations.contains(location) == true)
			{
				Log.e(TAG, "PromotionPageImpl::isLocationReady - " + location);
				
				return true;
			}
			
			return false;
		}
	}
	
	
	//close a currently shown location
	public boolean close()
	{
		// Saves the back-button flag before dropping the view. The method returns true even when
		// nothing was open, and mShown is not changed here.
		if (mWebView != null)
		{
			mClosedByBackButton = mWebView.isClosedByBackButton();
			mWebView.closeWebView();
			
			mWebView = null;
		}
		
		return true;
	}
	
	//enable or disable displaying of locations (even if these locations are ready and active)
	public void enable(boolean e)
	{
		// A repeated value is ignored. Enabling announces each ready location again and disabling
		// reports each as failed with the disabled error; these calls go straight to mDelegate, so
		// mReadyLocations itself stays unchanged.
		if (e == mEnabled) return;

		mEnabled = e;
		
		if (mEnabled == true)
		{
			synchronized(this)
			{
				for (String location : mReadyLocations)
				{
					mDelegate.onLocationLoaded(location, this);
				}
			}
		}
		else {
			synchronized(this)
			{
				for (String location : mReadyLocations)
				{
					mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_SERICE_DISABLED_ERROR, this);
				}
			}
		}
	}
	
	//set current set of locations
	public void setLocations(Map<String, Set<String> > locations)
	{
		//set the current list of locations
		Set<String> ppLocations = locations.get("promotionPage");
		// Only the promotionPage entry is used; a missing entry or a disabled service changes
		// nothing. Locations no longer listed are reported as failed but stay in mLocations, and
		// new ones get an empty page, built with mDelegate as its delegate, that later passes
		// download.
		if (ppLocations == null) return;
		
		if (mEnabled == true)
		{
			synchronized(this)
			{
				//remove all promotion pages that are no longer listed
				for (String internalLocation : mLocations.keySet())
				{
					if (ppLocations.contains(internalLocation) == false)
					{
						Log.v(TAG, "location - " + internalLocation + " - does not exist anymore so it will not be displayed");
						
						onLocationFailed(internalLocation, PublishingSDKErrors.PSDK_PROMOTION_PAGE_OBSOLETE_ERROR, this);
					}
				}
				for (String location : ppLocations)
				{
					if (mLocations.keySet().contains(location) == false)
					{
						PromotionPage pp = new PromotionPage(mAppInfo, mDelegate, mAdUnitMgr);
						
						mLocations.put(location, pp);
					}
				}
			}
		}
	}
	
	/**
	 * Returns the live key view of mLocations, not a copy.
	 */
	public Set<String> getLocations()
	{
		return mLocations.keySet();
	}
	
	//handle events from configuration fetcher
	public void onConfigurationFetched(boolean succeed)
	{
		// Ends the wait that a new session started and refreshes the mode. It then clears every
		// ready location and queues a full fetch of all known locations, followed by cleanUp on
		// the same worker once downloadPromotionPages returns.
		Log.e(TAG, "PromotionPageImpl::onConfigurationFetched");
		
		mWaitForConfigurationFetched = false;
		
		updateMode();
		
		// Taken before the ready set is cleared and before the worker runs, so the pass covers
		// exactly the locations known now.
		final ArrayList<String> promotionPagesToDownload = new ArrayList<String>(mLocations.keySet());
		
		//clear current readyLocation set
		synchronized(this)
		{
			mReadyLocations.clear();
		}
		
		mExecutionPool.submit(new Runnable() {					
 			public void run() {
				downloadPromotionPages(promotionPagesToDownload, true);
				cleanUp();
 			}
 		});
	}
	
	/**
	 * Keeps a stored mode while its expiry is in the future and the configured expiry matches the
	 * stored one. Otherwise it clears the mode and, if the configured expiry has not passed, draws
	 * a new mode by weight and stores it with that expiry. Without modeInfo in the configuration,
	 * nothing changes.
	 */
	protected void updateMode()
	{
		LocalStorage localStorage = new LocalStorage(mAppInfo.getActivity());
		String mode = localStorage.getString(CONFIG_KEY_PROMO_PAGE_MODE);
		String expiry = localStorage.getString(CONFIG_KEY_PROMO_PAGE_EXPIRY);
		
		//Parse modeInfo object
		JSONObject modesInfo = mConfigurationFetcher.getJSONObject(CONFIG_KEY_PROMO_PAGE_MODE_INFO);
		if (modesInfo == null){
			Log.e(TAG, "modeInfo object failed to parse. Will not select mode.");
			return;
		}
				
		ConfigurationFetcherHelper modesInfoConfig = new ConfigurationFetcherHelper(modesInfo, null, null);
		
		String expirationDate = modesInfoConfig.getString(CONFIG_KEY_PROMO_PAGE_EXPIRY);
		
		//expiration date has been changed.
		if (expiry != null && expirationDate != null && !expiry.equals(expirationDate)){
			clearModeInfo(localStorage);
		}else{ //check if selected mode has expired.
			if (mode != null) {
				long date = Utils.timeStampToSeconds(expiry, TIMESTAMP_FORMAT);
				if (date > Utils.now()) {
					Log.v(TAG, "selected mode - " + mode + ", stil has not expired. will not reselect mode. Expiry data - " + expiry);
					mMode = mode;
				}else{
					clearModeInfo(localStorage);
				}
			}
		}
		
		//need to mode lottery.
		if (mMode == null){
			Log.v(TAG, "performing mode lottery.");
			if (modesInfoConfig == null){
				return;
			}
			
			//if expiration date has passed, don't send mode to server.
			long date = Utils.timeStampToSeconds(expirationDate, TIMESTAMP_FORMAT);
			// A result of -1 from Utils.timeStampToSeconds also allows the draw, as does a date
			// that has not passed yet.
			if (date == -1 || Utils.now() <= date){	

				JSONObject modes = modesInfoConfig.getJSONObject(CONFIG_KEY_PROMO_PAGE_MODES);
				ArrayList<Pair<String, Integer>> modesArr = new ArrayList<Pair<String, Integer>>();
				
				if (modes == null){
					Log.e(TAG, "could not parse modes object - will not select mode.");
					return;
				}
				
				int total = 0;
				for (Iterator<String> it = modes.keys(); it.hasNext();){
					String key = it.next();
					// Keys whose value is not a positive number get weight 0 from optInt or are
					// skipped, so they can never be drawn.
					int weight = modes.optInt(key, 0);
					if (weight > 0){
						modesArr.add(new Pair<String, Integer>(key, weight));
						total += weight;
					}
				}
				
				Random random = new Random();
				// Weighted draw over the positive weights. rnd falls in 1..total and the first
				// mode whose running sum reaches it wins. With weights A=3 and B=1, total is 4:
				// rnd 1 to 3 picks A and rnd 4 picks B. With no positive weight no mode is drawn.
				int rnd = total > 0 ? random.nextInt(total) + 1 : 0;
				
				int acc = 0;
				for (Pair<String, Integer> modePair : modesArr) {
					acc += modePair.second;
					if (acc >= rnd){
						localStorage.setString(CONFIG_KEY_PROMO_PAGE_MODE, modePair.first);
						localStorage.setString(CONFIG_KEY_PROMO_PAGE_EXPIRY, expirationDate);
						mMode = modePair.first;
						Log.v(TAG, "selected mode - " + mMode + ", with expiry - " + expirationDate);
						break;
					}
				}
			}else{
				Log.e(TAG, "date (" + expirationDate + ") is expired, mode will not be sent to server");
				return;
			}
		}
	}
	

	/**
	 * Uses the same literal keys as the two configuration constants; clearing mMode makes
	 * updateMode draw again.
	 */
	protected void clearModeInfo(LocalStorage localStorage){
		localStorage.delete("mode");
		localStorage.delete("expiry");
		mMode = null;
	}
	
	//handle events from promotion page
	public void onLocationLoaded(String location, Object caller)
	{
		// Reached through the delegate callback and from onResume. It serialises the page, puts
		// the skin into the location folder, writes content.json, and only then adds the location
		// to mReadyLocations and notifies the delegate; any step that fails reports the location
		// as failed instead.
		Log.e(TAG, "PromotionPageImpl::onLocationLoaded - " + location);
		
		PromotionPage pp = mLocations.get(location);
		if (pp == null)
		{
			Log.e(TAG, "internal error - recieved onLocationLoaded for promotion page that is not in promotion page locations - " + location);
			
			onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_BASE_ERROR, this);
			
			return;
		};

		// A location that is on screen is left as it is, so its folder is not rewritten while it
		// is shown.
		if (mWebView != null && mWebView.isDisplayed() && mWebView.getLocation().equals(location))
		{
			Log.v(TAG, "location already displayed. will not take any actions - " + location);
			return;
		}
		
		JSONObject outputJson = pp.toJson();
		if (outputJson == null)
		{
			Log.e(TAG, "failed to create json object for location - " + location);
			
			onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_FAILED_INVALID_JSON_ERROR, this);
			
			return;
		}

		String outputString = outputJson.toString();
		if (outputString == null)
		{
			Log.e(TAG, "failed to create json string for location - " + location);
			
			onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_FAILED_INVALID_JSON_ERROR, this);
			
			return;
		}
		
		if (createLocation(location) == false){
			Log.e(TAG, "failed to create location folder with skin - " + location);			
			onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_BASE_ERROR, this);			
			return;
		}
		
		// This is the file that downloadPromotionPage reads back when no fresh JSON is fetched.
		if (mFileUtils.saveStringToFile(mCacheDir + location + "/content.json", outputString) == false)
		{
			Log.e(TAG, "failed to create content.json for location - " + location);
			
			onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_FAILED_INVALID_JSON_ERROR, this);
			
			return;
		}
		
		synchronized(this)
		{
			mReadyLocations.add(location);
		}
		
		mDelegate.onLocationLoaded(location, this);	
	}
	
	/**
	 * Removes the location from the ready set only; its page stays in mLocations, so later
	 * download passes try it again.
	 */
	public void onLocationFailed(String location, PublishingSDKErrors error, Object caller)
	{
		synchronized(this)
		{
			mReadyLocations.remove(location);
		}
	
		mDelegate.onLocationFailed(location, error, this);				
	}
	
	//handle events from webview
	public void onShown(String location, Object caller)
	{
		mDelegate.onShown(location, this);
		
		onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_USED_ERROR, this);
	}
	
	/**
	 * Queues a pass for this location that reads the cache instead of the server; the pass skips
	 * the location if it is still in the ready set.
	 */
	public void onShowFailed(String location, Object caller)
	{
		mDelegate.onShowFailed(location, this);
		
		final ArrayList<String> locations = new ArrayList<String>();
		locations.add(location);
		
		mExecutionPool.submit(new Runnable() {					
 			public void run() {
				downloadPromotionPages(locations, false);
 			}
 		});
	}
	
	/**
	 * Clears mShown and fails every ready location whose page no longer reports itself ready. It
	 * then queues a cache-only pass for the closed location together with those failed ones.
	 */
	public void onClosed(String location, Object caller)
	{
		mDelegate.onClosed(location, this);
		
		mShown = false;
 		
		final ArrayList<String> locations = new ArrayList<String>();
		locations.add(location);
		
		//call onLocationFailed for all ready locations that are no longer valid
		Set<String> locationsToFail = new HashSet<String>();
		Set<String> copyReadyLocations = null;
		Map<String, PromotionPage> copyLocations = null;
		// Copies are taken under the lock because the loop below calls onLocationFailed, which
		// changes mReadyLocations.
		synchronized(this)
		{
			copyReadyLocations = new HashSet<String>(mReadyLocations);
			copyLocations = new HashMap<String, PromotionPage>(mLocations);
		}

		for (String readyLocation : copyReadyLocations)
		{
			PromotionPage pp = copyLocations.get(readyLocation);
			if (pp != null)
			{
				if (pp.isLocationReady() == false)
				{
					locationsToFail.add(readyLocation);
					locations.add(readyLocation);
				}
			}
		}
		
		for (String locationToFail : locationsToFail)
		{
			onLocationFailed(locationToFail, PublishingSDKErrors.PSDK_PROMOTION_PAGE_USED_ERROR, this);
		}
		
		mExecutionPool.submit(new Runnable() {					
 			public void run() {
				downloadPromotionPages(locations, false);
 			}
 		});
	}
	
	public void onClicked(String location, Object caller)
	{
		mDelegate.onClicked(location, this);
	}
	
	/**
	 * Required actions are ignored here.
	 */
	@Override
	public void onRequiredAction(LocationMgrDelegate.Action action, Object object) {}
	
	/**
	 * Skin folders are named by the MD5 of their skin URL, so a folder under skins that matches no
	 * known page's skin is deleted. Ad unit folders that no page references are deleted together
	 * with their preferences file.
	 */
	public void cleanUp(){

		//collect skin dirs and adUnit ids from all promotion pages
		List<String> allSkinDirs = new ArrayList<String>();
		List<String> allAdUnitIds = new ArrayList<String>();
		
		for(PromotionPage pp : mLocations.values()){
			allSkinDirs.add(Utils.md5(pp.getSkinUrl()));
			if (pp != null && pp.getAdUnits() != null){ 
				for (AdUnit au : pp.getAdUnits()){
					allAdUnitIds.add(au.getAdUnitId());
				}
			}
		}
		
		// The same folder as mCacheDir plus skins, where createLocation copies skins from.
		File skinsDir = getFile(mAppInfo.getCacheDir() + "/ttpsdk/promoPage/skins");
		File[] skinsDirContent = skinsDir.listFiles();
		if (skinsDirContent != null){
			for (File f : skinsDirContent){	
				if (!allSkinDirs.contains(f.getName())){
					Log.v(TAG, "skin - " +f.getName() + " is no longer in use by any promotion page. Will remove it from cache.");
					mFileUtils.removeDir(f.getAbsolutePath());
				}
			}
		}
		
		// With an empty list every ad unit folder would match no id, so no ad unit cleanup is done
		// then.
		if (!allAdUnitIds.isEmpty())
		{
			String adUnitsDir = mAppInfo.getCacheDir() + "/ttpsdk/promoPage/adUnits/";
			File f = getFile(adUnitsDir);
			File[] folderContent = f.listFiles();
			if (folderContent == null)
			{
				// A folder that is missing or unreadable ends the cleanup here.
				return;
			}
			for (File file : folderContent){	
				if (!allAdUnitIds.contains(file.getName())){
					Log.v(TAG, "adUnit - " + file.getName() + " is no longer in use by any promotion page. Will remove it from cache.");
					mFileUtils.removeDir(file.getAbsolutePath());
					removeFromPersistentData(file.getName());
				}
			}
		}else{
			Log.w(TAG, "No ad Units found from all promotion pages - no cleaning !!!");
		}

		
	}
	
	/**
	 * Pages made in setLocations keep the delegate they were built with, so only later events
	 * reach the new one.
	 */
	public void setDelegate(LocationInternalDelegate delegate){
		mDelegate = delegate;
	}
	
	/**
	 * Reads the open web view when there is one, otherwise the value kept by the last close().
	 */
	public boolean isClosedByBackButton() {
		if (mWebView != null)
		{
			return mWebView.isClosedByBackButton();
		}
		else
		{
			return mClosedByBackButton;
		}
	}
	
	public void removeFromPersistentData(String adUnitId) {
		 // Each ad unit keeps its gathered data in its own private preferences file named after
		 // its id; apply() writes the cleared file in the background.
		 SharedPreferences prefs = mAppInfo.getActivity().getSharedPreferences("adUnitGatheredData" + adUnitId, 0);
         SharedPreferences.Editor editor = prefs.edit();
         editor.clear();
         editor.apply();
	}
	
	private boolean verifyPromotionPageOnDisk(String location)
	{
		// An unknown location counts as not present on disk.
		PromotionPage pp = mLocations.get(location);
		if (pp != null)
		{
			return pp.verifyOnDisk();
		}
		
		return false;
	}
	
	/**
	 * This and the other small protected factories below can be overridden to supply a different
	 * view, file, connector, page or storage.
	 */
	protected PromotionPageWebView getWebView(PromotionPage pp)
	{
		return new PromotionPageWebView(this, mWebViewDelegate, pp);
	}
	
	protected File getFile(String path)
	{
		return new File(path);
	}
	
	/**
	 * Gives the width in dp as pixels divided by density and truncated, so 1080 px at density 3.0
	 * gives 360. From API 17 the real metrics are used, which include system bar areas.
	 */
	protected int getDeviceWidth(){
		DisplayMetrics metrics = new DisplayMetrics();	
	    if(Build.VERSION.SDK_INT >= 17){
	    	mAppInfo.getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
	    } else {
	    	mAppInfo.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    }
	     
	    return (int) (metrics.widthPixels / metrics.density);
	}
	
	/**
	 * Gives the height in dp, in the same way as getDeviceWidth.
	 */
	protected int getDeviceHeight(){
		DisplayMetrics metrics = new DisplayMetrics();	
	    if(Build.VERSION.SDK_INT >= 17){
	    	mAppInfo.getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
	    } else {
	    	mAppInfo.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    }
	            
	    return (int) (metrics.heightPixels / metrics.density);
	}
	
	protected HttpConnector getConnector(){
		return new HttpConnector(null);
	}
	
	protected PromotionPage createPromotionPage(PublishingSDKAppInfo appInfo, LocationInternalDelegate delegate, AdUnitMgr adUnitMgr){
		return new PromotionPage(appInfo, delegate, adUnitMgr);
	}
	
	protected LocalStorage getLocalStorage(){
		return new LocalStorage(mAppInfo.getActivity());
	}
	
	/**
	 * An empty marker file named by the skin URL's MD5 records which skin a location folder holds.
	 * If the marker exists nothing changes. Otherwise the folder is emptied, the shared skin is
	 * copied in and the marker written, and a failed copy returns false with the folder left
	 * empty.
	 */
	protected boolean createLocation(String location){
		PromotionPage pp = mLocations.get(location);
		String skinMd5 = Utils.md5(pp.getSkinUrl());
				
		if (mFileUtils.isFileExist(mCacheDir + location + "/" + skinMd5)){
			Log.v(TAG, "most current skin already exists in disk. will not download or change.");
			return true;
		}
		
		// This also deletes the old content.json, which is why onLocationLoaded writes
		// content.json only after this call.
		mFileUtils.clearDir(mCacheDir + location);
		
		if (mFileUtils.copyDirContent(mCacheDir + "skins/" + skinMd5, mCacheDir + location) == true){
			mFileUtils.saveStringToFile(mCacheDir + location + "/" + skinMd5, "");
			return true;
		}
		
		Log.e(TAG, "failed to copy skin from skin folder to location folder.");		
		return false;
	}
}
