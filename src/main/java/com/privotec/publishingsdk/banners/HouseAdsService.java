/*
 * Shows a banner made from a locally cached HTML page inside a WebView, reporting readiness and
 * failure to the shared banner delegate. reloadConfiguration sets the mode first, then loadAd
 * prepares the reused WebView, swaps in an updated houseAds JSON file and builds the local page
 * URL with the banner size. After that, show attaches the view and loads that URL. A WebViewClient
 * closes the loop: a finished real page reports the banner ready, and links using the privotec
 * scheme are intercepted to log views or log a click and open the target app. show retries on a
 * 500 ms Timer while no WebView exists, and hide cancels that Timer before detaching everything on
 * the UI thread.
 */
package com.privotec.publishingsdk.banners;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.AppLauncher;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Banner backed by a local HTML page in a WebView. privotec: links in the page report views and
 * clicks.
 */
@SuppressLint("NewApi")
public class HouseAdsService extends AdsService {


    private static final int HOUSE_ADS_MODE_ENABLE = 0;
    private static final int HOUSE_ADS_MODE_DISABLE = 1;
    private static final int HOUSE_ADS_MODE_ENABLE_NON_CLICKABLE = 2;

    /**
     * Set by reloadConfiguration and read by loadAd, show and the touch listener; any value other
     * than the two recognised strings, including none, leaves it at HOUSE_ADS_MODE_ENABLE.
     */
    private int mHouseAdsMode;
    private WebView mWebView;
    private String mHouseAdsLocalPath;
    /**
     * -1 means the size is not calculated yet; getWidth and getHeight fill both values on first
     * use, and nothing in this class resets them.
     */
    private int mAdWidth;
    private int mAdHeight;
    private String mStore;
    private String mOrientation;
    private PublishingSDKFileUtils mFileUtils;
    private Timer mTimer;

    public HouseAdsService(String store, String orientation) {
        mAdWidth = -1;
        mAdHeight = -1;
        // The ad counts as ready at construction because its content is local, unlike
        // RealAdsService, which starts not ready until a provider answers.
        mAdReady = true;
        mStore = store;
        TAG = HouseAdsService.class.getSimpleName();
        mFileUtils = new PublishingSDKFileUtils();
        mOrientation = orientation;
    }

    private void calculateAdSize()
    {
        // Maps the banner size class for the current activity and orientation to dp sizes, and
        // unknown classes fall to 320 by 50.
        switch (Utils.calculateBannerSize(mAppInfo.getActivity(), mOrientation))
        {
            case BannerSizeLarge:
            {
                mAdWidth = 728;
                mAdHeight = 90;
                break;
            }
            case BannerSizeMedium:
            {
                mAdWidth = 468;
                mAdHeight = 60;
                break;
            }
            case BannerSizeSmall:
            default:
            {
                mAdWidth = 320;
                mAdHeight = 50;
                break;
            }
        }

    }

    private int getWidth()
    {
        if ( mAdWidth == -1)
        {
            calculateAdSize();
        }

        return mAdWidth;
    }

    private int getHeight()
    {
        if ( mAdHeight == -1)
        {
            calculateAdSize();
        }

        return mAdHeight;
    }

    public void reloadConfiguration() {
        super.initBannerAds();

        mHouseAdsMode = HOUSE_ADS_MODE_ENABLE;
        // The match ignores case, so "DISABLE" and "disable" both disable house ads.
        String strHouseAdsMode = mConfig.getString("houseAdsMode"); //enable, disable, enableNonClickable
        if (strHouseAdsMode != null) {
            if (strHouseAdsMode.compareToIgnoreCase("disable") == 0) {
                mHouseAdsMode = HOUSE_ADS_MODE_DISABLE;
            } else if (strHouseAdsMode.compareToIgnoreCase("enableNonClickable") == 0) {
                mHouseAdsMode = HOUSE_ADS_MODE_ENABLE_NON_CLICKABLE;
            }
        }
    }

    @SuppressLint({ "DefaultLocale", "SetJavaScriptEnabled" })
    public boolean loadAd() {
        Log.v(TAG, "banners: " + getClass().getSimpleName() + ".loadAd");

        if (mHouseAdsMode == HOUSE_ADS_MODE_DISABLE) {
            Log.v(TAG, "banners: " + getClass().getSimpleName() + ".loadAd return false (disable)");
            return false;
        }

        // The WebView is created once and then reused, while the settings, colour, listeners and
        // path below are applied again on every loadAd call.
        if (null == mWebView) {
            mWebView = new WebView(mAppInfo.getActivity());
        }

        mWebView.getSettings().setJavaScriptEnabled(true);

        if  (Build.VERSION.SDK_INT >= 16)
        {
            // The local index.html may read other file URLs, but it may not reach content from
            // other origins.
            mWebView.getSettings().setAllowFileAccessFromFileURLs(true);
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        // Makes the WebView fully transparent, so whatever lies behind it shows through areas the
        // page leaves uncovered.
        mWebView.setBackgroundColor(0x00000000);

        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);


        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mHouseAdsMode == HOUSE_ADS_MODE_ENABLE_NON_CLICKABLE) {
                    return true; // consume the touch so no click reaches the WebView
                }
                return false; // let the WebView handle the touch
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.v(TAG, "banners: HouseAdsService onBannerShown url: " + url);
                // Loading about:blank, done on failed show and on hide, also fires this callback,
                // so it is skipped to avoid reporting a blank view as ready.
                if (url.compareTo("about:blank") != 0) {
                    mDelegate.onBannerReady(HouseAdsService.this);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.v(TAG, "banners: HouseAdsService onBannerShown");
                mDelegate.onBannerFailed(HouseAdsService.this);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                boolean bRet = true; // don't open UI browser

                Uri uri = Uri.parse(url);


                // Only the privotec scheme is handled here. Every other URL returns false, so the
                // WebView loads it itself.
                if ( uri.getScheme().compareTo("privotec") == 0) {
                    Map< String, String > queryPairs = new HashMap<String, String>();
                    String query = "";
                    // parse the query string by hand from the raw url
                    String[] parts = url.split("\\?");
                    if (parts.length > 1) {
                        query = parts[1];
                        for (String pair : query.split("&")){
                            String pairSplit[] = pair.split("=");
                            try {
                                String key = URLDecoder.decode(pairSplit[0], "UTF-8");
                                String value = "";
                                if (pairSplit.length>1) {
                                    value = URLDecoder.decode(pairSplit[1], "UTF-8");
                                }
                                queryPairs.put(key, value);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    String strAppId = queryPairs.get("id");
                    String link = queryPairs.get("link");

                    String strViews = queryPairs.get("view");

                    // A non-empty view parameter marks an impression; otherwise the link is
                    // treated as a click that is logged and then opens the app identified by id in
                    // the configured store.
                    if (strViews != null && ! strViews.isEmpty())
                    {
                        logAnalytics("House ads View", strAppId);
                    }
                    else
                    {
                        logAnalytics(Analytics.ANALYTICS_HOUSEADS_EVENT_HOUSE_ADS, strAppId);
                        AppLauncher mAppLauncher = new AppLauncher();
                        mAppLauncher.openApp(mStore, strAppId, link, mAppInfo.getActivity());
                    }
                } else {
                    Log.v(TAG, "banners: " + getClass().getSimpleName() + ".loadAd return true");
                    bRet = false;
                }

                return bRet;
            }

        });

        // The format relies on the trailing slash here, because the local path below appends
        // "index.html" directly to this directory.
        String houseAdsDir = String.format("%s/ttpsdk/houseAds/",  mAppInfo.getCacheDir());

        //Update house ads local file name in case there was an update
        if (mFileUtils.isFileExist(houseAdsDir + "houseAds_new.json"))
        {
            mFileUtils.removeFile(houseAdsDir + "houseAds.json");
            mFileUtils.rename(houseAdsDir + "houseAds_new.json", houseAdsDir + "houseAds.json");
        }

        mHouseAdsLocalPath = String.format("file://%sindex.html?height=%d&width=%d", houseAdsDir, getHeight(), getWidth());

        return true;
    }

    public void requestNewAd() {
        // Do nothing. Cached ad already in mWebView
    }

    public boolean show() {
        // Returns early before touching the Timer, so a repeated show while shown has no effect.
        if (mShown) {
            Log.v(TAG,"banners: " + getClass().getSimpleName() + ".show already shown");
            return true;
        }
        if (mHouseAdsMode == HOUSE_ADS_MODE_DISABLE) {
            Log.v(TAG,"banners: " + getClass().getSimpleName() + ".show return false (disable)");
            return false;
        }

        // Without a WebView, loadAd has not run yet, so show is retried on the UI thread after 500
        // ms. It cancels any earlier retry first, so only one is pending, and it returns true
        // although nothing is attached yet.
        if (mWebView == null) {
            if (mTimer != null) {
                mTimer.cancel();
            }
            Log.v(TAG,"banners: " + getClass().getSimpleName() + "show reschedule 500 mili");
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mAppInfo.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            show();
                        }
                    });
                }
            }, 500);
            return true;
        }
        // the timer of a retry that led here ends with it
        if (mTimer != null) {
            mTimer.cancel();
        }

        // When the work is posted, the returned mShown is read before the posted showOnUiThread
        // runs, so at that point it is still false.
        if (Looper.getMainLooper().getThread() == Thread.currentThread())
        {
            showOnUiThread();
        }
        else
        {
            mAppInfo.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showOnUiThread();
                }
            });
        }

        return mShown;
    }

    private void showOnUiThread()
    {
        // The local page is only loaded once the view is attached. On failure about:blank is
        // loaded instead, which onPageFinished ignores, so no ready callback follows.
        mShown = addAdViewToLayout(mWebView, getWidth(), getHeight());
        Log.v(TAG, "banners: " + getClass().getSimpleName() + ".show return: " + mShown);
        if (mShown) {
            mWebView.loadUrl(mHouseAdsLocalPath);
        } else {
            mWebView.loadUrl("about:blank");
        }
    }

    /**
     * The key passed in is the one thing that differs between a view and a click; both are logged
     * under the same internal category and event name, with the app id as the value.
     */
    private void logAnalytics(String strViewKey, String strPackage)
    {
        try
        {
            JSONObject params = new JSONObject();
            params.put(strViewKey, strPackage);
            ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS, Analytics.ANALYTICS_HOUSEADS_EVENT_HOUSE_ADS_VIEW, params, false);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void hideOnUiThread()
    {
        Log.v(TAG,"banners: " + getClass().getSimpleName() + ".hide");

        if (mWebView != null) {
            Log.v(TAG,"banners: " + getClass().getSimpleName() + ".hide mWebView != null");
            // Clearing the cache and history before loading about:blank leaves nothing of the
            // previous page for the next show.
            mWebView.clearCache(true);
            mWebView.clearHistory();
            if (null != mAdContainerLayout) {
                mAdContainerLayout.removeView(mWebView);

                // The strip is removed only when this container is its parent, so a strip attached
                // elsewhere stays where it is.
                if ( mBlockingView.getParent() == mAdContainerLayout) {
                    Log.v(TAG, "banners: " + getClass().getSimpleName() + ".hide remove mBlockingView from layout");
                    mAdContainerLayout.removeView(mBlockingView);
                }
            }
            mWebView.loadUrl("about:blank");
        }
        mShown = false;
    }

    public void hide() {
        // Cancelling first stops a pending show retry from firing and re-attaching the WebView
        // after the hide.
        if (mTimer != null) {
            mTimer.cancel();
        }

        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideOnUiThread();
            }
        });
    }
}
