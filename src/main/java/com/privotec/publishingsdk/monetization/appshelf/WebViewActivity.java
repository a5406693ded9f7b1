/*
 * Full-screen, transparent WebView screen that shows an app-shelf HTML page and turns the page's
 * privotec-scheme navigations into actions. onResume broadcasts a "shown" notice to the app's own
 * package. onWindowFocusChanged hides the system bars and, on its first call, configures the
 * WebView and loads EXTRA_URL. Navigations with the privotec scheme have their query parsed into a
 * map and are routed to link-and-close, sound playback, animation-ended or analytics handling,
 * while other URLs load normally. A close from the page, the back button or onStop broadcasts a
 * close notice, skipped by the back button and onStop if one was already sent since the last
 * resume, and finishes the activity after a delay, releasing the shared MediaPlayer.
 */
package com.privotec.publishingsdk.monetization.appshelf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.ServiceManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class WebViewActivity extends Activity {
	private static final String TAG = WebViewActivity.class.getSimpleName();

	/**
	 * Extra keys for the starting intent; EXTRA_URL and EXTRA_APP_SHELF_DIR are read from its
	 * extras without a null check on the bundle, so the extras must be present.
	 */
	public static final String EXTRA_URL = "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.url";
	public static final String EXTRA_APP_LINK = "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.applink";
	public static final String EXTRA_CLOSE = "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.close";	
	public static final String EXTRA_APP_SHELF_DELEGATE = "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.appShelfDelegate";
	public static final String EXTRA_APP_SHELF_DIR = "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.appShelfDir";
	
	/**
	 * Actions of the broadcasts sent through sendBroadcastToService to this app's own package.
	 */
	public static final String ACTION_APPSHELF_LINK = "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.APPSHELF_LINK";
	public static final String ACTION_APPSHELF_SHOW= "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.APPSHELF_SHOW";
	public static final String ACTION_APPSHELF_PLAY_SOUND= "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.APPSHELF_PLAY_SOUND";
	public static final String ACTION_APPSHELF_START_ANIMATION_ENDED= "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.APPSHELF_START_ANIMATION_ENDED";
	
	/**
	 * Codes passed to setResult so the caller can tell a back-button close from any other;
	 * page-driven closes and onStop both report the close-button code.
	 */
	public static final int APPSHELF_ACTIVITY_INTENT_REQUESTCODE = 100;
	public static final int APPSHELF_RESULT_CLOSE_BY_BACK_BUTTON = 1;
	public static final int APPSHELF_RESULT_CLOSE_BY_CLOSE_BUTTON = 2;
	
	
    /**
     * Set by finishActivityWithDelay; once true, every later navigation is swallowed by the
     * WebViewClient.
     */
    private boolean mDone = false;
	private WebView mWebView = null;
	private static String mAppshelfDir;
    /**
     * Static, so a single player is shared by every instance of this activity; playSound and
     * finishActivity release it before replacing it or finishing.
     */
    static private MediaPlayer mMediaPlayer = null; 
    
    /*
     * Set to true once a close message was sent to the service, so that forceAppshelfClose
     * doesn't send it again. Reset whenever the activity is resumed.
     */
    private boolean mCloseSent = false;
    private boolean mLoaded = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The WebView is built in code, without a layout; its background is made transparent so it
		// doesn't paint the default opaque fill behind the page.
		mWebView = new WebView(this);
		setContentView(mWebView);
		mWebView.setBackgroundColor(Color.TRANSPARENT);  
	}
	
	@Override
	protected void onResume ()
	{	
		super.onResume();
		Intent intent =  new Intent("AppShelfLinkIntent");
		intent.setAction(ACTION_APPSHELF_SHOW);
		// Each resume announces the shelf as shown and re-arms the close broadcast by clearing
		// mCloseSent.
		intent.putExtra("appShelf", "shown");
		
		mCloseSent = false;
		sendBroadcastToService(intent);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Send a close message to make sure the WebViewActivity is really closed.
		forceAppshelfClose(APPSHELF_RESULT_CLOSE_BY_CLOSE_BUTTON);
	}

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Only an intent carrying EXTRA_CLOSE closes the activity; any other intent is ignored
        if (intent.getBooleanExtra(EXTRA_CLOSE, false))
        {
            // Finishes after 200 ms; unlike finishActivity this neither releases the player nor
            // sets mDone.
            stopWebView();
        }
    }
    
	
	public void stopWebView()
	{
		// Created on the main thread inside a lifecycle callback, so the delayed finish runs on
		// the main looper.
		Handler handler = new Handler();
		 handler.postDelayed(new Runnable() {
		     public void run() {
		    	 finish();
		     }
		 }, 200);
	}
	
	protected void onStart() {
		super.onStart();
		
		// The same immersive flags are applied again in onWindowFocusChanged each time focus
		// returns.
		if(Build.VERSION.SDK_INT >= 19) {
			//API 19 == KITKAT
			View decorView = getWindow().getDecorView();
		
			// Hide both the navigation bar and the status bar.
			// SYSTEM_UI_FLAG_FULLSCREEN is only available on Android 4.1 and higher, but as
			// a general rule, you should design your app to hide the status bar whenever you
			// hide the navigation bar.	
			
			decorView.setSystemUiVisibility( getWindow().getDecorView().getRootView().SYSTEM_UI_FLAG_LAYOUT_STABLE
											| getWindow().getDecorView().getRootView().SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
										    | getWindow().getDecorView().getRootView().SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
										    | getWindow().getDecorView().getRootView().SYSTEM_UI_FLAG_HIDE_NAVIGATION
										    | getWindow().getDecorView().getRootView().SYSTEM_UI_FLAG_FULLSCREEN
										    | getWindow().getDecorView().getRootView().SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled") public void onWindowFocusChanged(boolean hasFocus)
	{
		if(hasFocus) {
			if (Build.VERSION.SDK_INT >= 19) {
				View decorView = getWindow().getDecorView();
			
				// Hide both the navigation bar and the status bar.
				// SYSTEM_UI_FLAG_FULLSCREEN is only available on Android 4.1 and higher, but as
				// a general rule, you should design your app to hide the status bar whenever you
				// hide the navigation bar.	
				
				decorView.setSystemUiVisibility( getWindow().getDecorView().getRootView().SYSTEM_UI_FLAG_LAYOUT_STABLE
												| getWindow().getDecorView().getRootView().SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
											    | getWindow().getDecorView().getRootView().SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
											    | getWindow().getDecorView().getRootView().SYSTEM_UI_FLAG_HIDE_NAVIGATION
											    | getWindow().getDecorView().getRootView().SYSTEM_UI_FLAG_FULLSCREEN
											    | getWindow().getDecorView().getRootView().SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			}
		}
		
        // The url is loaded only once, on the first window focus callback.
        
		if (mLoaded)
			return;
		// The flag is checked whether focus was gained or lost, so whichever focus callback
		// arrives first triggers the load.
		mLoaded = true;		
		
        WebView webView = mWebView;
        // No cache, so each show fetches the page afresh; JavaScript is enabled for the page's
        // scripts, and on API 16+ pages loaded from file URLs may not reach other files or
        // origins.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= 16) {
                webView.getSettings().setAllowFileAccessFromFileURLs(false);
                webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        Bundle b = getIntent().getExtras();
        // A missing extras bundle throws here; a missing EXTRA_URL yields null, which is passed to
        // loadUrl.
        String url = b.getString(EXTRA_URL);
        webView.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // if already called verything is ok, just return
                        if (mDone) return true;
                        mAppshelfDir = getIntent().getExtras().getString(EXTRA_APP_SHELF_DIR);
                        Uri uri = Uri.parse(url);

                        // compareTo returning 0 means an exact, case-sensitive match of the
                        // scheme.
                        if (uri.getScheme().compareTo("privotec") == 0) {
                                Map<String, String> map = new HashMap<String, String>();
                                String[] params = url.split("\\?");
                                // The do-while(false) lets the break skip parsing when the URL has
                                // no query, leaving the map empty.
                                do {
                                	if (params.length <= 1)
                                		break;
                                    String[] parts = params[1].split("&");
                                    for (String part : parts) {
                                        String[] pair = part.split("=");
                                        String key;
                                        try {
                                            key = URLDecoder.decode(pair[0], "UTF-8");
                                            String val = "";
                                            if (pair.length > 1) {
                                                val = URLDecoder.decode(pair[1], "UTF-8");
                                            }
                                            // A key repeated in the query overwrites its earlier
                                            // value.
                                            map.put(key, val);
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } while(false);
                                
                                if (url.startsWith("privotec://appshelf")) {
                                        closeByHtml(map);
                                }
                                else if (url.startsWith("privotec://playSound")) {
                                    playSound(map);        
                                }
                                else if (url.startsWith("privotec://startAnimationEnded")) {
                                	startAnimationEndedEvent();
                                }
                                else if (url.startsWith("privotec://analytics")) {
                                	// event_name is removed so only the remaining parameters
                                	// become the event's JSON properties; a missing or empty event
                                	// name logs nothing.
                                	String eventName = map.get("event_name");
                                	if (eventName != null && eventName.length() != 0) {
                                		map.remove("event_name");
                                		ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS, eventName, new JSONObject(map), false);
                                	}
                                }
                                else {
                                    Log.d(TAG, "unknown url: " + url);
                                }
                                // Returning true for every privotec URL stops the WebView from
                                // trying to load the custom scheme; any other scheme returns false
                                // and loads in this view.
                                return true;
                        }
                        return false;
                }
        });
        webView.loadUrl(url); 
		
	}
    void playSound(Map<String, String> params) {
    	Bundle b = getIntent().getExtras();
        String appShelfDir = b.getString(EXTRA_APP_SHELF_DIR);
        String soundFilePath = "file://" + appShelfDir + "/" + params.get("soundFile");
        
        if (mMediaPlayer != null)
        {
        	// A new sound request stops and frees any sound still playing before starting the
        	// next.
        	mMediaPlayer.release();
        	mMediaPlayer = null;
        }
        
        mMediaPlayer = MediaPlayer.create(this, Uri.parse(soundFilePath));
        // create returns null when the sound file can't be opened
        if (mMediaPlayer != null)
        {
        	mMediaPlayer.start();
        }
    }

    void startAnimationEndedEvent() {
        Intent intent = new Intent("AppShelfLinkIntent");
        intent.setAction(ACTION_APPSHELF_START_ANIMATION_ENDED);
        // Tells the listener that the shelf's opening animation has finished.
        sendBroadcastToService(intent);
    }
    
    void finishActivityWithDelay(long delay) {
        Handler handler = new Handler();
         handler.postDelayed(new Runnable() {
             public void run() {
                 finishActivity();
             }
         }, delay);
         // mDone is set at once, not after the delay, so navigations during the wait are ignored.
         mDone = true;
    }

    void finishActivity() {
    	if (mMediaPlayer != null)
    	{
    		mMediaPlayer.release();
    	    mMediaPlayer = null;
    	}
        finish();
    }

    void closeByHtml(Map<String, String> map) {
        Intent intent;

    	intent =  new Intent("AppShelfLinkIntent");
        intent.setAction(ACTION_APPSHELF_LINK);
        // Each query parameter is forwarded as a string extra; an absent parameter becomes a null
        // extra.
        intent.putExtra("close", map.get("close"));
        intent.putExtra("scroll", map.get("scroll"));
        intent.putExtra("skinType", map.get("skinType"));
        intent.putExtra("id", map.get("id"));
        intent.putExtra("link", map.get("link"));
        intent.putExtra("appName", map.get("appName"));
        intent.putExtra("appNumber", map.get("appNumber"));
        intent.putExtra("totalAppsCount", map.get("totalAppsCount"));
        intent.putExtra("promoBoxType", map.get("promoBoxType"));
        
        sendBroadcastToService(intent);
        setResult(APPSHELF_RESULT_CLOSE_BY_CLOSE_BUTTON);
        // Marks the close as sent so a following back press or onStop doesn't broadcast a second
        // one.
        mCloseSent = true;
        finishActivityWithDelay(300);
    }

    @Override
    public void onBackPressed() {
    	forceAppshelfClose(APPSHELF_RESULT_CLOSE_BY_BACK_BUTTON);
    }
    
    private void forceAppshelfClose(int reason)
    {
    	// skip the close message if it was already sent, see mCloseSent
        if (!mCloseSent) 
        {
        	Intent intent;
        	
        	intent =  new Intent("AppShelfLinkIntent");
        	// A forced close carries only fixed close and scroll values, with no link details.
        	intent.putExtra("close", "yes");
        	intent.putExtra("scroll", "no");
        	 setResult(reason);
        	intent.setAction(ACTION_APPSHELF_LINK);
        	sendBroadcastToService(intent);
        	mCloseSent = true;
        }
        // The delayed finish is scheduled even when the broadcast was skipped, so back presses and
        // onStop always end the activity.
        finishActivityWithDelay(300);
    }


    private void sendBroadcastToService(Intent intent)
    {
        // The process id, sent as a string, lets the receiver tell which process sent the
        // broadcast.
        String processId = android.os.Process.myPid() + "";
        intent.putExtra("processId", processId);
        // addressed to this app, so the receiver declared in its manifest gets it
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }   
}
