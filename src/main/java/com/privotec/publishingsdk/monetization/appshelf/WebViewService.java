package com.privotec.publishingsdk.monetization.appshelf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.AppLauncher;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.services.WebViewDelegate;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is a BroadcastReceiver so it can take the shelf activity's broadcasts. It also drives
 * the in-place WebView directly.
 */
@SuppressLint("NewApi") 
public class WebViewService extends BroadcastReceiver {
	private WebView mWebView;
	/**
	 * Set only while a shelf opened in its own activity is current. closeWebView does nothing
	 * while this is set, so closeByHtml clears it before calling closeWebView.
	 */
	private static Intent mIntent; 
	private static Activity mActivity;
	private ViewGroup mMainLayer;
	/**
	 * Set to true by closeByBackPress and not reset anywhere in this class, so it stays true for
	 * this instance afterwards.
	 */
	private boolean mClosedByBackButton;
	private static String mStore;
	private static String mAppshelfDir;
	private static WebViewDelegate mWebViewDelegate;
	private static LocationInternalDelegate mDelegate;
	
	private final static String TAG = WebViewService.class.getSimpleName();
	
	/**
	 * Leaves every static field as it is, so this instance uses the activity, store, directory and
	 * delegates that an earlier instance stored.
	 */
	public WebViewService()
	{
		
	}
	
	/**
	 * Both delegates are static, so building a new instance replaces them for all existing
	 * instances as well.
	 */
	public WebViewService(LocationInternalDelegate delegate, WebViewDelegate webViewDelegate)
	{
		mDelegate = delegate;
		mClosedByBackButton = false;
		mWebViewDelegate = webViewDelegate;
	}

	public void openWebViewWithUrl(String url, Activity activity, String store, boolean openOnNewActivity)
	{
		mStore = store;
		mActivity = activity;
		mAppshelfDir = url.substring("file://".length(), url.lastIndexOf("/"));
		
		if (openOnNewActivity) {
			startAppShelfOnNewActivity(url, activity);
		}else {
			startAppShelf(url, activity);
		}
		// The usage event is logged with true. closeByHtml and closeByBackPress later end it with
		// endLogEvent on the same event name.
		ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS, Analytics.ANALYTICS_APPSHELF_EVENT_USAGE, null, true);
	}
	
	private void startAppShelfOnNewActivity(String url, Activity activity)
	{
		// Kept statically so closeWebView can tell that the shelf lives in a separate activity and
		// has no in-place view to remove.
		mIntent = new Intent(activity, WebViewActivity.class);
		StringBuilder webViewUrl = formatAppShelfUrl(url,activity);
		mIntent.putExtra("com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.url", webViewUrl.toString());
		
		mAppshelfDir = url.substring("file://".length(), url.lastIndexOf("/"));
		mIntent.putExtra("com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.appShelfDir", mAppshelfDir);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The shelf activity is started for a result with request code 100, and SINGLE_TOP keeps a
		// copy already on top from being stacked again.
		activity.startActivityForResult(mIntent, 100);
		
	}
	
	private void startAppShelf(String url, Activity activity)
	{
		mWebView = new WebView(activity);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// A transparent background lets the host activity show through around the shelf's content.
		mWebView.setBackgroundColor(0x00000000);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
			mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}

		// The WebView is attached to the root of the window's decor view, so it covers the whole
		// window. If that root is null, nothing is shown and no delegate is told.
		mMainLayer = (ViewGroup)activity.getWindow().getDecorView().getRootView();
		if(mMainLayer != null)
		{
			mMainLayer.addView(mWebView);
			mWebView.setWebViewClient(new WebViewClient() {
	
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
	
					// Returning true for the privotec scheme stops the WebView from navigating.
					// Any other scheme returns false and loads normally.
					Uri uri = Uri.parse(url);
					
					if(uri.getScheme().compareTo("privotec") == 0)
					{
				    	Map<String,String> queryMap = new HashMap<String,String>();
				    	String urlParts[] = url.split("\\?");					
				    	if(urlParts.length > 1)
				    	{
				    		String queryString = urlParts[1];
				    		String queryEntries[] = queryString.split("&");
				    		for(String s: queryEntries)
				    		{
				    			String v[] = s.split("=");
								try {
									String key = URLDecoder.decode(v[0], "UTF-8");
									String value = "";
									
									if(v.length > 1)
									{
										value = URLDecoder.decode(v[1], "UTF-8");
									}
									
									queryMap.put(key, value);
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
				    		}
				    	}
		    			
						if (url.startsWith("privotec://appshelf"))
						{
							closeByHtml(queryMap);
						}
						else if (url.startsWith("privotec://playSound"))
						{
							String mSoundFile = queryMap.get("soundFile");
							if (mSoundFile != null && mSoundFile.length() != 0 && mWebViewDelegate != null) {
								mWebViewDelegate.onPlaySound(mAppshelfDir + "/" + mSoundFile);
							}
						}
						else if (url.startsWith("privotec://startAnimationEnded"))
						{
							if (mWebViewDelegate != null) {
								mWebViewDelegate.onStartAnimationEnded();
							}
						}
						else if (url.startsWith("privotec://analytics"))
						{
							
							String eventName = queryMap.get("event_name");
							if (eventName != null && eventName.length() != 0) {
								// event_name is removed first so that only the remaining query
								// entries become the event's attributes.
								queryMap.remove("event_name");
								ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS, eventName, new JSONObject(queryMap), false);
							}
							
						}
						else
						{
							Log.d(TAG, "unknown url: " + url);
						}
						
		    			return true;
					}
					return false;
				}
				
				// The first argument is null and the second is this WebViewClient; the location
				// delegate gets no location name from this path.
				@Override
	            public void onPageFinished(WebView view, String url){
	                super.onPageFinished(view, url);
	                if (mDelegate != null) {
	                	mDelegate.onShown(null, this);
	                }
	            }
				
				@Override
				public void onReceivedError (WebView view, int errorCode, String description, String failingUrl){
					if (mDelegate != null) {
						mDelegate.onShowFailed(null, null);
					}
					super.onReceivedError(view, errorCode, description, failingUrl);
				}
			});
			
			mWebView.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					
					// The back key is consumed so the host activity does not also handle it while
					// the shelf is open.
					switch (event.getKeyCode()) {
					case KeyEvent.KEYCODE_BACK:
						closeByBackPress();
						return true;
					default:
							return false;
					}
				}
			});
					
			StringBuilder webViewUrl = formatAppShelfUrl(url,activity);
			mWebView.loadUrl(webViewUrl.toString());
			// Focus is needed so the key listener above receives the back key.
			mWebView.requestFocus();
		}
	}
	
	/**
	 * Adds the screen size in density-independent pixels and the SDK version as a query string, so
	 * the url must not already have one. For example, 1080x1920 at density 3.0 gives
	 * "?width=360&height=640&psdk_version=…". From API 17, real metrics include the system bars.
	 */
	private StringBuilder formatAppShelfUrl(String url, Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		if (Build.VERSION.SDK_INT >= 17) {
			activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		}else {
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		}
		StringBuilder webViewUrl = new StringBuilder(url);
		webViewUrl.append("?width=");
		int width = (int)(metrics.widthPixels/metrics.density);
		int height = (int)(metrics.heightPixels/metrics.density);
		webViewUrl.append(width);
		webViewUrl.append("&height=");
		webViewUrl.append(height);
		webViewUrl.append("&");
		String URL_PSDK_VERSION_KEY = "psdk_version";
		webViewUrl.append(URL_PSDK_VERSION_KEY);
		webViewUrl.append("=");
		webViewUrl.append(ServiceManager.PSDK_VERSION_VALUE);
		return webViewUrl;
	}
	
	/**
	 * A "close" key means the user only dismissed the shelf. Without it, the call counts as a
	 * click: onClicked runs before closeWebView because teardown clears mDelegate, and then the
	 * chosen app is opened with the stored store and activity.
	 */
	private void closeByHtml(Map<String,String> queryMap)
	{
		String close = queryMap.get("close");
		
		if (close == null) {
			mDelegate.onClicked(null, null);
		}
		
		// Clearing mIntent lets closeWebView run its teardown even when the shelf came from its
		// own activity.
		mIntent = null;
		closeWebView();
		
		String scroll = queryMap.get("scroll");
		String skinType = queryMap.get("skinType"); 
		
		if (close != null)
		{ 
			ServiceManager.instance().getAnalytics().endLogEvent(Analytics.ANALYTICS_APPSHELF_EVENT_USAGE, null);
			logAppShelfClose(scroll, skinType);
			return;
		}
		
		String id = queryMap.get("id");
		String link = queryMap.get("link");
		String appName = queryMap.get("appName");
		String appNumber = queryMap.get("appNumber");
		String totalAppsCount = queryMap.get("totalAppsCount");
		String promoType = queryMap.get("promoBoxType");
		
		Log.d(TAG, "onReceive appShelf link id: " + id + ", link: " + link + ", appName: " + appName + ", appNumber: "  + appNumber+ ", scroll: " + scroll);
		AppLauncher mAppLauncher = new AppLauncher();
		mAppLauncher.openApp(mStore, id, link, mActivity);
		
		// The usage event is ended before the open and close events are logged, the same order
		// used on the back-press path.
		ServiceManager.instance().getAnalytics().endLogEvent(Analytics.ANALYTICS_APPSHELF_EVENT_USAGE, null);
		logAppOpen(appName,appNumber,totalAppsCount,promoType,skinType);
		logAppShelfClose(scroll, skinType);
	}
	
	/**
	 * A back press carries no query, so scroll and skin type are logged as "unknown".
	 */
	private void closeByBackPress()
	{
		mClosedByBackButton = true;
		ServiceManager.instance().getAnalytics().endLogEvent(Analytics.ANALYTICS_APPSHELF_EVENT_USAGE, null);
		logAppShelfClose("unknown","unknown");
		closeWebView();
	}
	
	public boolean isClosedByBackButton()
	{
		return mClosedByBackButton;
	}
	
	public void closeWebView() 
	{
		// Only the in-place web view is torn down here; a shelf shown in its own activity keeps mIntent set
		if (mIntent == null) {
			// View changes must run on the UI thread. runOnUiThread runs the task at once when the
			// caller is already on that thread.
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					closeWebViewOnUiThread();
				}
			});
		}
		
	}
	
	/**
	 * Blanks and clears the view before detaching it. onClosed is still sent when no in-place view
	 * exists, as in the activity path, and the delegate is then dropped so a later close does not
	 * notify it again.
	 */
	private void closeWebViewOnUiThread() {
		if (mWebView != null) {
			mWebView.loadUrl("about:blank");
			mWebView.clearCache(true);
			mWebView.clearHistory();
			mWebView.setOnKeyListener(null);
			mWebView.setFocusable(false);
			mMainLayer.removeView(mWebView);
			mWebView = null;
		}
		
		if (mDelegate != null) {
			mDelegate.onClosed(null, null);
			mDelegate = null;
		}
	}
	
	/**
	 * JSONObject.put with a null value removes the key, so any parameter the page did not send is
	 * left out of the event.
	 */
	private void logAppOpen(String appName, String appNumber, String totalAppsCount, String promoType, String skinType)
	{
		JSONObject analyticsAttributes;
		try {
			analyticsAttributes = new JSONObject();
			analyticsAttributes.put(Analytics.ANALYTICS_APPSHELF_PARAM_OPEN_APP_NAME, appName);
			analyticsAttributes.put(Analytics.ANALYTICS_APPSHELF_PARAM_OPEN_APP_NUMBER, appNumber);
			analyticsAttributes.put(Analytics.ANALYTICS_APPSHELF_PARAM_OPEN_TOTAL_APPS_COUNT, totalAppsCount);
			analyticsAttributes.put(Analytics.ANALYTICS_APPSHELF_PARAM_OPEN_PROMO_BOX_TYPE, promoType);
			analyticsAttributes.put(Analytics.ANALYTICS_APPSHELF_PARAM_APPSHELF_SKIN_TYPE, skinType);
			
			ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS, Analytics.ANALYTICS_APPSHELF_EVENT_OPEN, analyticsAttributes, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Logs the close event with how far the shelf was scrolled and its skin. A null value is
	 * simply left out of the attributes.
	 */
	private void logAppShelfClose(String scroll, String skinType)
	{
		JSONObject analyticsAttributes;
		try {
			analyticsAttributes = new JSONObject();
			analyticsAttributes.put(Analytics.ANALYTICS_APPSHELF_PARAM_CLOSED_SCROLL, scroll);
			analyticsAttributes.put(Analytics.ANALYTICS_APPSHELF_PARAM_APPSHELF_SKIN_TYPE, skinType);
			
			ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS, Analytics.ANALYTICS_APPSHELF_EVENT_CLOSED, analyticsAttributes, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts whose processId extra differs from this process's pid are ignored. Show,
		// play-sound and animation-ended actions are handled and return. Any other action is
		// treated as a close or click coming from the shelf activity.
		Map<String,String> queryMap = null;
		
		Bundle bundle = intent.getExtras();
		
		int processId = Integer.parseInt(bundle.getString("processId"));
		if(processId != android.os.Process.myPid())
			return;
		
		if(intent.getAction().compareTo("com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.APPSHELF_SHOW") == 0)
		{
			mDelegate.onShown(null, null);
			return;
		}
		
		if(intent.getAction().compareTo("com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.APPSHELF_PLAY_SOUND") == 0)
		{
			bundle = intent.getExtras();
			String soundFile = bundle.getString("soundFile");
			if (soundFile != null && soundFile.length() != 0 && mWebViewDelegate != null) {
				mWebViewDelegate.onPlaySound(mAppshelfDir + "/" + soundFile);
			}
			return;
		}
		if(intent.getAction().compareTo("com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.APPSHELF_START_ANIMATION_ENDED") == 0)
		{
			if (mWebViewDelegate != null) {
				mWebViewDelegate.onStartAnimationEnded();
			}

			return;
		}
		
		// Rebuilds the same keys the page's query would carry, so closeByHtml handles both paths
		// alike. A missing "close" extra stores null, which closeByHtml treats as a click.
		queryMap = new HashMap<String,String>();
		queryMap.put("close", bundle.getString("close"));
		queryMap.put("skinType", bundle.getString("skinType"));
		queryMap.put("scroll", bundle.getString("scroll"));
		queryMap.put("id", bundle.getString("id"));
		queryMap.put("link", bundle.getString("link"));
		queryMap.put("appName", bundle.getString("appName"));
		queryMap.put("appNumber", bundle.getString("appNumber"));
		queryMap.put("totalAppsCount", bundle.getString("totalAppsCount"));
		queryMap.put("promoBoxType", bundle.getString("promoBoxType"));
		
		closeByHtml(queryMap);
	}
}
