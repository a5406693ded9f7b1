package com.privotec.publishingsdk.monetization.promotionpage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.WebViewDelegate;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class PromotionPageWebView extends BroadcastReceiver {
    private static final String TAG = PromotionPageWebView.class.getSimpleName();

    /**
     * Static, so the overlay WebView and its parent are shared by all instances; both are set in
     * start and cleared or emptied in closeWebViewOnUiThread.
     */
    private static WebView mWebView = null;
    private static ViewGroup mMainLayer = null;

    private static Activity mActivity = null;

    /**
     * Non-null only after startOnNewActivity, and that marks activity mode: handleActionClose and
     * closeWebView do nothing while it is set.
     */
    private Intent mIntent = null;
    private static LocationInternalDelegate mDelegate = null;
    private static String mLocation = null;
    private WebViewDelegate mWebViewDelegate = null;
    private String mPromotionPageDir = null;
    /**
     * Set only by the back key in the overlay path and never reset except by the three-argument
     * constructor.
     */
    private boolean mClosedByBackButton = false;
    private static PromotionPage mPromotionPage = null;
    private static String mMode = null;
    
    public PromotionPageWebView() {
    }
    
    /**
     * The delegate and promotion page are static, so building a new instance replaces them for
     * every existing instance as well.
     */
    public PromotionPageWebView(LocationInternalDelegate delegate, WebViewDelegate webViewDelegate, PromotionPage promotionPage) {
        mDelegate = delegate;
        mPromotionPage = promotionPage;
        mWebViewDelegate = webViewDelegate;
        mClosedByBackButton = false;
    }
    
    public void openUrl(String url, Activity activity, String store, String location, boolean sendIDFA, boolean openOnNewActivity, String mode){
        mMode = mode;
        mStore = store;
        mLocation = location;
        mActivity = activity;
        
        mPromotionPageDir = url.substring("file://".length(), url.lastIndexOf("/"));
        
        if (openOnNewActivity) {
            startOnNewActivity(url, activity,  sendIDFA, location);    
        } else {
            start(url, activity, sendIDFA, location);    
        }
        
        // Passes true, and this event name is closed again by the endLogEvent call in
        // closeWebViewOnUiThread.
        ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS, Analytics.ANALYTICS_PROMO_PAGE_EVENT_USAGE, null, true);
    }
    
    private void start(String url, Activity activity, boolean sendIDFA, String location){
        mActivity = activity;
        
        mWebView = new WebView(activity);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            
        // On API 16 and up, lets file pages read other file URLs but not content from any origin,
        // so the page can load files from its own directory.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            mWebView.getSettings().setAllowFileAccessFromFileURLs(true);
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }


        // The decor view's root is used as the parent, so the WebView is added on top of the whole
        // window rather than inside the activity's content layout.
        mMainLayer = (ViewGroup)activity.getWindow().getDecorView().getRootView();
        if (mMainLayer != null){
            mMainLayer.addView(mWebView);
    
            mWebView.setWebViewClient(new WebViewClient()
            {   
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Uri uri = Uri.parse(url);
                    // Only "privotec:" URLs are page messages. Returning true keeps the WebView
                    // from navigating to them. Other schemes load normally.
                    if(uri.getScheme().compareTo("privotec") == 0) {
                        String response = null;
                        // Only the text after the first "?" is read, e.g.
                        // "privotec:x?a=1&response=abc" gives the response "abc"; a second "?" and
                        // anything after it would be dropped.
                        String[] urlParts = url.split("\\?");
                        if (urlParts.length > 1) {
                            String query = urlParts[1];
                            for (String param : query.split("&")) {
                                // A pair is cut at each "=", and only the first two pieces are
                                // used, so a value holding an unencoded "=" is truncated; values
                                // should be URL-encoded.
                                String pair[] = param.split("=");
                                try{
                                    String key = URLDecoder.decode(pair[0], "UTF-8");
                                    if (pair.length > 1 && key.compareTo("response") == 0) {
                                        response = URLDecoder.decode(pair[1], "UTF-8");
                                        break;
                                    }
                                }   
                                catch(UnsupportedEncodingException e){
                                    Log.d(TAG, "failed to encode response, exception: " + e.getMessage());
                                } 
                            }
                        }
                        
                        if (response == null) {
                            Log.d(TAG, "not action parameter: " + url);
                        }
                        
                        // A null response returns at once inside parseResponse. Sounds are allowed
                        // in this overlay path, unlike the broadcast path.
                        parseResponse(response, true);
                        
                        return true;
                    }

                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if (mDelegate != null) {
                        // Passes the WebViewClient itself as the second argument, not the
                        // PromotionPageWebView, and fires on each page that finishes loading.
                        mDelegate.onShown(mLocation, this);
                    }
                }
            
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    if (mDelegate != null){
                        mDelegate.onShowFailed(mLocation, this);
                    }
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            });
    
            mWebView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key code is checked, so both the down and up events of the back key
                    // reach this branch; the null checks in closeWebViewOnUiThread make the second
                    // close do nothing.
                    if(KeyEvent.KEYCODE_BACK == event.getKeyCode())
                    {
                        mClosedByBackButton = true;
                        handleActionClose(null);
                        return true;
                    }
                    return false;
                }
            });
    
            // The page gets screen size, versions, session, language and location values through
            // the query string that formatUrl builds.
            String formattedUrl = formatUrl(url, activity, sendIDFA, location);
            mWebView.loadUrl(formattedUrl);
            mWebView.requestFocus();
        }
    }
    
    public boolean isClosedByBackButton() {
        return mClosedByBackButton;
    }
    
    /**
     * Expects JSON shaped like {"actions":[{"type":"click",...},...]} and runs the actions in
     * array order. Unknown types, and playSound when doPlaySound is false, are skipped. A
     * JSONException stops the remaining actions, but those already run keep their effects.
     */
    private void parseResponse(String response, boolean doPlaySound) {
        if (response == null) {
            return;
        }
        
        try {
            JSONObject responseJson = new JSONObject(response);
            if (!responseJson.has("actions")) {
                Log.d(TAG, "response json do not contain the key 'actions'");
                return;
            }
            
            JSONArray actions = responseJson.getJSONArray("actions");
            for (int  i = 0; i < actions.length(); i++) {
                JSONObject action = actions.getJSONObject(i);
                if (!action.has("type")) {
                    Log.d(TAG, "response json contain action with no type");
                    continue;
                }
                
                String type = action.getString("type");
                
                // handle action 'click'
                if (type.compareTo("click") == 0) {
                    handleActionClick(action);
                }
                
                // handle action 'impressions'
                else if (type.compareTo("impressions") == 0) {
                    handleActionImpressions(action);
                }
                
                // handle action 'close'
                else if (type.compareTo("close") == 0) {
                    handleActionClose(action);
                    // Closing ends the loop, so any actions listed after "close" in the same
                    // message are ignored.
                    break;
                }
                
                // handle action 'analytics'
                else if (type.compareTo("analytics") == 0) {
                    handleActionAnalytics(action);
                }
                
                // handle action 'playSound'
                else if (type.compareTo("playSound") == 0 && doPlaySound) {
                    handleActionPlaySound(action);
                }
            }
        }
        
        catch (JSONException e) {
            Log.d(TAG, "failed to parse response: " + response);
        }
    }
    
    /**
     * Needs "eventName" and "params". An event without "params" is never logged. The provider name
     * picks the provider number: "ddna" and "ttanalytics" have their own values, and a missing or
     * other name keeps the default.
     */
    private void handleActionAnalytics(JSONObject action) {
        try {
            if (!action.has("eventName")) {
                Log.e(TAG, "failed to parse action 'analytics', 'eventName' is missing");
                return;
            }
            String eventName = action.getString("eventName");
            long provider = 1;
            
            if(!action.has("provider")){
                Log.e(TAG, "No provider was specified, event will be logged to flurry");
            }else {
                String providerName = action.getString("provider");
                if(providerName.equals("ddna")){
                    provider = 4;
                }else if(providerName.equals("ttanalytics")) {
                    provider = 2;
                }
            }
            if(action.has("params")){
                JSONObject params = action.getJSONObject("params");
                // The current mode is written into the page's params object, overwriting any
                // "mode" the page sent; a null or empty mode becomes "N/A".
                if(mMode==null || mMode.isEmpty())
                    params.put("mode", "N/A");
                else
                    params.put("mode", mMode);
                ServiceManager.instance().getAnalytics().logEvent(provider, eventName, params, false);
            }
        }

        catch (JSONException e) {
            Log.e(TAG, "failed to parse action 'analytics', exception: " + e.getMessage());
        }

    }
    
    private void handleActionPlaySound(JSONObject action) {
        try {
            if (!action.has("fileName")) {
                Log.e(TAG, "failed to parse action 'playSound', 'fileName' is missing");
                return;
            }

            // The name is resolved against the page directory, e.g. "/data/promo" and "tap.mp3"
            // give "/data/promo/tap.mp3", and the delegate receives that path.
            String fileName = action.getString("fileName");
            if (fileName == null || fileName.length() == 0) {
                return;
            }
            
            if (mWebViewDelegate != null) {
                mWebViewDelegate.onPlaySound(mPromotionPageDir + "/" + fileName);
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse action 'playSound', exception: " + e.getMessage());
        }
    }
    
    /**
     * Acts only in overlay mode. In activity mode this does nothing and the activity handles its
     * own closing. The removal is posted to the UI thread because it changes the view hierarchy. A
     * null action, as from the back key or a click, reports "unknown" for both scroll and
     * skinType.
     */
    private void handleActionClose(final JSONObject action) {
        if (mIntent == null){
            if (mActivity == null) {
                Log.e(TAG, "mActivity is null !");
                return;
            }
            
            mActivity.runOnUiThread(new Runnable(){
                public void run(){
                    String scroll = "unknown";
                    String skinType = "unknown";
                    try {
                        if(action != null && action.has("scroll")){
                        	scroll = action.getString("scroll");
                        }else{
                        	Log.e(TAG, "missing 'scroll' in action 'close'");
                        }
                        if(action != null && action.has("skinType")){
                        	skinType = action.getString("skinType");
                        }else{
                        	Log.e(TAG, "missing 'skinType' in action 'close'");
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "failed to parse action 'playSound', exception: " + e.getMessage());
                    }
                	PromotionPageWebView.this.closeWebViewOnUiThread(scroll, skinType);
                }
            });
        }
    }
    
    private void handleActionImpressions(JSONObject action) {
        try {
            if (!action.has("adUnitIds")) {
                // A missing key is only logged: getJSONArray then throws, the catch below handles
                // it, and no impressions are recorded.
                Log.e(TAG, "failed to parse action 'impressions', 'adUnitIds' is missing");
            }

            JSONArray adUnitIds = action.getJSONArray("adUnitIds");
            List<String> adUnits = new ArrayList<String>();
            for (int i = 0; i < adUnitIds.length(); i++) {
                String id = adUnitIds.getString(i);
                adUnits.add(id);
            }
            
            // The page passes its whole list at once, and an empty array still calls the update
            // with an empty list.
            mPromotionPage.updateAdUnitsImpressions(adUnits);
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse action 'impressions', exception: " + e.getMessage());
        }
    }
    
    /**
     * Each of "id", "link" and "adUnitId" is optional. The store app is opened and both listeners
     * are told of the click only when an id or a link is present.
     */
    private void handleActionClick(JSONObject action) {
        try {
            String id = null;
            if (!action.has("id")) {
                Log.e(TAG, "missing 'id' in action 'click'");
            } else {
               id = action.getString("id");
            }
            
            String link = null;
            if (!action.has("link")) {
                Log.e(TAG, "missing 'link' in action 'click'");
            } else {
               link = action.getString("link");
            }
            
            String adUnitId = null;
            if (!action.has("adUnitId")) {
                Log.e(TAG, "missing 'adUniId' in action 'click'");
            } else {
                adUnitId = action.getString("adUnitId");
            }
            
            if (link != null || id != null){
                Log.d(TAG, "onReceive appShelf link id: "+ id +", link: " +link+", adUnitId: "+adUnitId);

                AppLauncher launch = new AppLauncher();
                launch.openApp(mStore, id, link, mActivity);
                
                mPromotionPage.onClicked(mLocation, adUnitId);
                mDelegate.onClicked(mLocation, adUnitId);
            }
            // Reached whenever parsing succeeds, so a click closes the overlay even when nothing
            // was opened.
            handleActionClose(null);
        }
        
        catch (JSONException e) {
            Log.e(TAG, "failed to parse action 'storeAppId', exception: " + e.getMessage());
        }
    }
    
    private void startOnNewActivity(String url, Activity activity, boolean sendIDFA, String location){
        // Setting mIntent here switches this instance to activity mode for the close handlers.
        mIntent = new Intent(activity, PromotionPageWebViewActivity.class);
        
        String formattedUrl = formatUrl(url, activity, sendIDFA, location);
        // The activity receives the same decorated URL and page directory as the overlay path,
        // under these fully qualified extra keys.
        mIntent.putExtra("com.privotec.publishingsdk.monetization.promotionpage.PromotionPageWebViewActivity.url", formattedUrl);
        
        mPromotionPageDir = url.substring("file://".length(), url.lastIndexOf("/"));
        mIntent.putExtra("com.privotec.publishingsdk.monetization.promotionpage.PromotionPageWebViewActivity.promotionPageDir", mPromotionPageDir);
    
        mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 100; SINGLE_TOP reuses the activity if it is already on top instead of
        // stacking a second copy.
        activity.startActivityForResult(mIntent, 100);
    }
    
    /**
     * Appends with "?", so the given URL must not already carry a query. Values are appended as
     * they are, without URL encoding, so a device model with spaces goes into the URL unchanged.
     */
    private String formatUrl(String url, Activity activity, boolean sendIDFA, String location){
        DisplayMetrics dm = new DisplayMetrics();
        float density = 1.0f;
        // On API 17 and up, real metrics include the system bars, so the size is that of the full
        // display.
        if(Build.VERSION.SDK_INT >= 17) {
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        }else {
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        }

        density = dm.density;
        // Sizes are sent in density-independent units, e.g. 1080x1920 pixels at density 3.0 gives
        // width=360 and height=640.
        url += "?width=" + (int)((dm.widthPixels / density)) + "&height=" + (int)(dm.heightPixels / density);
        url += "&" + ServiceManager.PSDK_VERSION_KEY + "=" + ServiceManager.PSDK_VERSION_VALUE;
        url += "&osVersion=" + Build.VERSION.SDK_INT;
        // "location" is added twice, once from the field and once from the argument; openUrl sets
        // both to the same value first.
        url += "&location=" + mLocation;
        url += "&sessionNumber=" + ServiceManager.instance().getAppLifeCycleMgr().getSessionNumber();
        url += "&deviceModel=" + Build.MODEL;
        url += "&deviceLanguage=" + Locale.getDefault().getDisplayLanguage();
        url += "&psdkLanguage=" + ServiceManager.instance().getLanguage();
        url += "&location=" + location;
        if (sendIDFA) {
            url += "&idfa=" + Utils.getAdvertisingId();
        }
        return url;
    }
    
    /**
     * Lets outside code close the overlay the same way a close action does, with "unknown" scroll
     * and skin type; it does nothing in activity mode or before an activity is known.
     */
    public void closeWebView() {
        if (mIntent == null){
            if (mActivity == null) {
                Log.e(TAG, "mActivity is null !");
                return;
            }
            
            mActivity.runOnUiThread(new Runnable(){
                public void run(){
                	PromotionPageWebView.this.closeWebViewOnUiThread("unknown", "unknown");
                }
            });
        }
    }
    
    /**
     * The blank page, cache and history clearing come before removal, so the page stops running
     * before the view leaves the window. The delegate is cleared after onClosed, so any later call
     * skips the callback and the close analytics. Because the field is static, this applies to
     * every instance.
     */
    private void closeWebViewOnUiThread(String scroll, String skinType) {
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
            mDelegate.onClosed(mLocation, this);
            mDelegate = null;
            ServiceManager.instance().getAnalytics().endLogEvent(Analytics.ANALYTICS_PROMO_PAGE_EVENT_USAGE, null);
            logAppShelfClose(scroll, skinType);
        }
    }
    
    /**
     * Logs the close event with the scroll and skin type the page reported, or "unknown" when it
     * reported none.
     */
    private void logAppShelfClose(String scroll, String skinType){
    	try {
	    	JSONObject params = new JSONObject();
			params.put(Analytics.ANALYTICS_APPSHELF_PARAM_CLOSED_SCROLL, scroll);
			params.put(Analytics.ANALYTICS_APPSHELF_PARAM_APPSHELF_SKIN_TYPE, skinType);
	        ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS, Analytics.ANALYTICS_APPSHELF_EVENT_CLOSED, params, false);
    	} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * A missing "processId" becomes "-1", which matches no real process, so the broadcast is
     * ignored; a non-numeric value makes parseInt throw. Only broadcasts tagged with this
     * process's id are handled.
     */
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        String processIdString = bundle.getString("processId") != null ? bundle.getString("processId") : "-1";
        int processId = Integer.parseInt(processIdString);
        if (processId != android.os.Process.myPid()) {
            return;
        }
        
        // The show broadcast stands in for onPageFinished in activity mode and is only forwarded
        // to the delegate.
        if(intent.getAction().compareTo("com.privotec.publishingsdk.monetization.promotionpage.PromotionPageWebViewActivity.PROMOTION_PAGE_SHOW") == 0){
            if (mDelegate != null) {
                mDelegate.onShown(mLocation, this);
            }
            return;
        }
        
        String response = bundle.getString("response");
        // A broadcast without a response is treated as a close. Sounds are disabled on this path.
        if (response == null) {
            handleActionClose(null);
        } else {
            parseResponse(response, false);
        }
    }
    
    /**
     * True only in overlay mode while the view is attached; the activity path never sets mWebView.
     */
    public boolean isDisplayed(){
        return mWebView != null;
    }
    
    public String getLocation(){
        return mLocation;
    }
    
    /**
     * Set by openUrl and passed to AppLauncher when a click opens an app.
     */
    private static String mStore;
}
