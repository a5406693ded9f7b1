/*
 * Every app shelf location is served by a single page, cacheDir/ttpsdk/appShelf/index.html, and a
 * location is ready whenever the source is enabled and that page exists. show records the
 * location, creates a fresh WebViewService with this object as its delegate, and posts the page
 * opening to the UI thread, in a new activity when openOnNewActivity is set. Failures from show or
 * from the web view are kept in mLastError for getPSDKLastError.
 */
package com.privotec.publishingsdk.monetization.appshelf;

import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.Language;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.PublishingSDKAppLogger;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.services.AppShelfService;
import com.privotec.publishingsdk.services.LocationMgrDelegate;
import com.privotec.publishingsdk.services.WebViewDelegate;

import java.util.Map;
import java.util.Set;

/**
 * The app shelf source: the page in the appShelf folder of the SDK's cache (the SDK's own page is
 * put there when none is), shown through WebViewService over the game or in WebViewActivity.
 * WebViewService reports without a location, so its calls are passed on to the location manager
 * with the shown location and this source.
 */
public class AppShelfServiceImpl extends Source implements AppShelfService, Language, LocationInternalDelegate {
	private static final String TAG = AppShelfServiceImpl.class.getSimpleName();

	private PublishingSDKAppInfo mAppInfo;
	private LocationInternalDelegate mDelegate;
	private WebViewDelegate mWebViewDelegate;
	private ConfigurationFetcherHelper mConfigurationFetcher;
	private PublishingSDKFileUtils mFileUtils;
	private WebViewService mWebViewService;
	private String mStore;
	/**
	 * Set by each show and reported in every forwarded callback, whatever location WebViewService
	 * passes.
	 */
	private String mShownLocation;
	/**
	 * Null until a show fails or the web view reports a failure.
	 */
	private PublishingSDKErrors mLastError;

	private AppShelfServiceImpl(AppLifeCycleMgr appLifeCycleMgr, String store, Map<String, Object> config, String language, String orientation,
								PublishingSDKAppInfo appInfo, LocationInternalDelegate delegate, WebViewDelegate webViewDelegate) {
		super(appInfo);
		mAppInfo = appInfo;
		mStore = store;
		mDelegate = delegate;
		mWebViewDelegate = webViewDelegate;
		mFileUtils = new PublishingSDKFileUtils();
		mConfigurationFetcher = new ConfigurationFetcherHelper(config, "appShelf", null);
		// An existing index.html is never overwritten, so a page already in the cache takes
		// precedence over the asset; if the copy fails, the page is missing and no location is
		// ready.
		mFileUtils.copyAssetIfMissing(appInfo.getActivity(), "ttpsdk/appShelf/index.html", getAppShelfDir() + "/index.html");
	}

	private String getAppShelfDir() {
		return mAppInfo.getCacheDir() + "/ttpsdk/appShelf";
	}

	@Override
	public boolean isLocationReady(String location) {
		// Readiness ignores the location, so all app shelf locations are ready or not ready
		// together.
		return mEnabled && mFileUtils.isFileExist(getAppShelfDir() + "/index.html");
	}

	@Override
	public boolean show(final String location) {
		if (!isLocationReady(location)) {
			mLastError = PublishingSDKErrors.PSDK_CORE_BASE_ERROR;
			ServiceManager.instance().getLogger().log(PublishingSDKAppLogger.APPSHELF, "app shelf is not ready for location " + location, 1);
			return false;
		}

		mShownLocation = location;
		// A new WebViewService is created for each show, so close and isClosedByBackButton refer
		// to the latest one.
		mWebViewService = new WebViewService(this, mWebViewDelegate);
		final boolean openOnNewActivity = mConfigurationFetcher.getBool("openOnNewActivity", false);
		// The page must be opened on the UI thread; show returns true once the open is posted,
		// before the page has opened.
		mAppInfo.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mWebViewService.openWebViewWithUrl("file://" + getAppShelfDir() + "/index.html", mAppInfo.getActivity(), mStore, openOnNewActivity);
			}
		});
		return true;
	}

	@Override
	public boolean close() {
		if (mWebViewService != null) {
			mWebViewService.closeWebView();
		}
		// Returns true even when nothing was shown.
		return true;
	}

	@Override
	public void enable(boolean enabled) {
		mEnabled = enabled;
	}

	@Override
	public boolean isClosedByBackButton() {
		// False until the first show.
		return mWebViewService != null && mWebViewService.isClosedByBackButton();
	}

	@Override
	public void setLanguage(String language) {
	}

	/**
	 * The locations whose source is the app shelf are loaded once its page is in place.
	 */
	@Override
	public void setLocations(Map<String, Set<String>> locations) {
		// Each app shelf location is reported loaded only if it is ready at this moment; since
		// readiness is shared, either all of them are reported or none.
		for (String location : locations.get("appShelf")) {
			if (isLocationReady(location)) {
				mDelegate.onLocationLoaded(location, this);
			}
		}
	}

	/**
	 * The house ads configuration kept beside the app shelf, or null when there is none.
	 */
	@Override
	public String getHouseAdsConfiguration() {
		String path = mAppInfo.getCacheDir() + "/ttpsdk/houseAds/houseAds.json";
		// Gives null when the file is missing, and also when it exists but cannot be read.
		return mFileUtils.isFileExist(path) ? mFileUtils.getStringFromFile(path) : null;
	}

	@Override
	public PublishingSDKErrors getPSDKLastError() {
		return mLastError;
	}

	// LocationInternalDelegate, from WebViewService
	@Override
	public void onLocationLoaded(String location, Object caller) {
		// The location passed by WebViewService is replaced by the one recorded by show, and this
		// source is given as the caller.
		mDelegate.onLocationLoaded(mShownLocation, this);
	}

	@Override
	public void onLocationFailed(String location, PublishingSDKErrors error, Object caller) {
		// The error is stored before forwarding, so getPSDKLastError already returns it while the
		// delegate runs.
		mLastError = error;
		mDelegate.onLocationFailed(mShownLocation, error, this);
	}

	@Override
	public void onShown(String location, Object caller) {
		mDelegate.onShown(mShownLocation, this);
	}

	@Override
	public void onShowFailed(String location, Object caller) {
		mLastError = PublishingSDKErrors.PSDK_CORE_BASE_ERROR;
		Log.e(TAG, "app shelf failed to show for location " + mShownLocation);
		mDelegate.onShowFailed(mShownLocation, this);
	}

	@Override
	public void onClosed(String location, Object caller) {
		mDelegate.onClosed(mShownLocation, this);
	}

	@Override
	public void onClicked(String location, Object caller) {
		mDelegate.onClicked(mShownLocation, this);
	}

	@Override
	public void onRequiredAction(LocationMgrDelegate.Action action, Object object) {
		// Actions carry no location and are forwarded unchanged.
		mDelegate.onRequiredAction(action, object);
	}
}
