package com.privotec.publishingsdk.monetization.promotionpage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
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

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Promotion page web view activity
 *
 */
@SuppressLint("NewApi") 
public class PromotionPageWebViewActivity extends Activity {

	private static final String TAG = PromotionPageWebViewActivity.class.getSimpleName();
	
	public static final String EXTRA_URL = "com.privotec.publishingsdk.monetization.promotionpage.PromotionPageWebViewActivity.url", 
			EXTRA_APP_LINK = "com.privotec.publishingsdk.monetization.promotionpage.PromotionPageWebViewActivity.applink",
			EXTRA_CLOSE = "com.privotec.publishingsdk.monetization.promotionpage.PromotionPageWebViewActivity.close",
			EXTRA_PROMOTION_PAGE_DELEGATE = "com.privotec.publishingsdk.monetization.promotionpage.PromotionPageWebViewActivity.promotionPageDelegate",
			EXTRA_PROMOTION_PAGE_DIR = "com.privotec.publishingsdk.monetization.promotionpage.PromotionPageWebViewActivity.promotionPageDir";

	
	

	
	public static final String ACTION_PROMOTION_PAGE_LINK ="com.privotec.publishingsdk.monetization.promotionpage.PromotionPageWebViewActivity.PROMOTION_PAGE_LINK";
	public static final String ACTION_PROMOTION_PAGE_SHOW ="com.privotec.publishingsdk.monetization.promotionpage.PromotionPageWebViewActivity.PROMOTION_PAGE_SHOW";
	public static final String ACTION_PROMOTION_PAGE_PLAY_SOUND = "com.privotec.publishingsdk.monetization.promotionpage.PromotionPageWebViewActivity.PROMOTION_PAGE_PLAY_SOUND";
	
	public static final String ACTION_PROMOTION_PAGE_START_ANIMATION_ENDED = "com.privotec.publishingsdk.monetization.promotionpage.PromotionPageWebViewActivity.PROMOTION_PAGE_START_ANIMATION_ENDED";

	/**
	 * Results 1 and 2 tell the caller whether the back button or the close path ended the page.
	 */
	public static final int 
		PROMOTION_PAGE_ACTIVITY_INTENT_REQUESTCODE = 100,
		PROMOTION_PAGE_RESULT_CLOSE_BY_BACK_BUTTON = 1,
		PROMOTION_PAGE_RESULT_CLOSE_BY_CLOSE_BUTTON = 2;

	
	/**
	 * Indicate if to do action on the current url result
	 */
	private boolean mDone = false;

	/**
	 * Web view that hold the current url promotion page
	 */
	private WebView mWebView = null;

	private static MediaPlayer mMediaPlayer;
	
	private boolean mCloseSent = false;
	
	private boolean mLoaded =false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// init the web view
		mWebView = new WebView(this);
		setContentView(mWebView);
		
		// remove the white background of the chromium web view
		mWebView.setBackgroundColor(0x00000000);		

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Intent intent = new Intent("PromotionPageLinkIntent");
		intent.setAction(ACTION_PROMOTION_PAGE_SHOW);
		intent.putExtra("promotionPage","shown");
		// A new showing may report its own close again, so the flag is cleared.
		mCloseSent = false; 
		sendBroadcastToService(intent);
	}

	@Override
	protected void onStop() {
		super.onStop();		
		// Leaving the screen by any path that reaches onStop counts as a close-button result.
		forcePromotionPageClose(PROMOTION_PAGE_RESULT_CLOSE_BY_CLOSE_BUTTON);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		if(intent.getBooleanExtra(EXTRA_CLOSE, false)) {
			stopWebView();
		}
	}
	
	public void stopWebView() {
	      
        Handler handler = new Handler();

        // finish the activity on the ui thread after a short delay
        handler.postDelayed(new Runnable() {
               public void run() {
            	   // This calls finish directly, so unlike finishActivity it does not release the
            	   // media player.
            	   finish();
                }
            }, 200);
	}
	
	
	
	@Override
	protected void onStart() {
	      super.onStart();
	        
	        if(Build.VERSION.SDK_INT >= 19) {
		        final View v = getWindow().getDecorView();
		        
		        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
						View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
						View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
						View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
						View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
						View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);      
			} 
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		// Immersive sticky mode needs API 19. The flags are set again whenever focus returns, as
		// well as in onStart.
		if (hasFocus && Build.VERSION.SDK_INT >= 19) {
	        final View v = getWindow().getDecorView();
	        
	        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
					View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);			 
		}
		
		// Loading happens only on the first focus gain; later focus changes only reapply the
		// immersive flags above.
		if(mLoaded) {
			return;
		}
		
		mLoaded = true;
		WebView webView = mWebView;
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		// enable JavaScript
		webView.getSettings().setJavaScriptEnabled(true);
		
		// These file-access settings exist from API 16. Pages from file URLs may read other file
		// URLs, but universal access stays off.
		if (Build.VERSION.SDK_INT >= 16) {
			// allow XMLHttpRequests on file systems
			webView.getSettings().setAllowFileAccessFromFileURLs(true);
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		String url = extras.getString(EXTRA_URL);
		
		
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				// if user did an action already - ignore page interaction
				if (mDone) {
					return true;
				}
	
				// parse web view url
				Uri uri = Uri.parse(url);
				// Only "privotec" scheme links are handled here. Returning true keeps the web view
				// from navigating to them; other URLs load normally.
				if (uri.getScheme().compareTo("privotec") == 0) {
				
					// get the response attached to the url
					String response = null;
					String[] urlParts = url.split("\\?");
					if (urlParts.length > 1) {
						String query = urlParts[1];
						for (String param : query.split("&")) {
							String pair[] = param.split("=");
							try {
								String key = URLDecoder.decode(pair[0], "UTF-8");
								if ((pair.length > 1) && (key.compareTo("response") == 0)) {
									response = URLDecoder.decode( pair[1], "UTF-8" );
									break;
								}
							} catch (UnsupportedEncodingException e) {
								Log.d(TAG, "failed to encode response, exception: " + e.getMessage());
							}
						}
					}
					
					// check if response is valid 
					if (response == null) {
						Log.w(TAG, "not action parameter: " + url);
						//this response is not valid, continue user interaction
					}
					
					// parse the response and try to extract the actions 
					if (response != null) {
						try {
							JSONArray actions;
							JSONObject responseJSON = new JSONObject(response);
							
							if (!responseJSON.has("actions") ) {
								Log.d(TAG, "response json do not contain the key 'actions'");
							} else {
								actions = responseJSON.getJSONArray("actions");
								//go over all actions, act for each
								for (int i=0; i<actions.length(); i++) {
									JSONObject curAction = actions.getJSONObject(i);
									if (!curAction.has("type")) {
										Log.d(TAG, "response json contain action with no type");
									} else {								
										String actionType = curAction.getString("type");
										// Each close or click action sets the close result and
										// schedules a finish 300 ms later; the link broadcast
										// below reports the close, so onStop sends none. Later
										// actions in the same array are still processed, for
										// example a playSound after the close.
										if ((actionType.compareTo("close") == 0) || (actionType.compareTo("click") == 0)) {
											setResult(PROMOTION_PAGE_RESULT_CLOSE_BY_CLOSE_BUTTON);
											mCloseSent = true;
											finishActivityWithDelay(300);
										}
										if (actionType.compareTo("playSound") == 0) {
											playSound(curAction);
										}
									}
								} 
							}
						} catch (JSONException e) {
							// not valid JSON object, continue user interaction
							Log.d(TAG, "failed to parse response: " + response);
						}
					}
					
					// The link broadcast is sent for every privotec URL, even when the response is
					// missing or is not valid JSON; in that case the extra holds null or the raw
					// string.
					Intent respIntent = new Intent("PromotionPageLinkIntent");
					respIntent.setAction(ACTION_PROMOTION_PAGE_LINK);
					respIntent.putExtra("response", response);
					sendBroadcastToService(respIntent);
					return true;
				}
	
				// user interaction
				return false;
			}
		});
		
				
		// load the url to the web view
		webView.loadUrl(url);
	}
	
	
	void playSound(JSONObject action) {
			try {
				if(!action.has("fileName")) {
					Log.e(TAG, "failed to parse action 'playSound', 'fileName' is missing");
					return;
				}
				
				Intent intent = getIntent();
				Bundle extras = intent.getExtras();
				String promotionPageDir = extras.getString(EXTRA_PROMOTION_PAGE_DIR);
				
				
				String fileName = action.getString("fileName");
				if(fileName == null || fileName.length() == 0){
					return;
				}
				
				String dataSourcePath = "file://" + promotionPageDir +"/"+ fileName;
				
				// The player is static, so it is shared by every instance. The previous one is
				// released first so only one sound plays at a time.
				if(mMediaPlayer!=null){
					mMediaPlayer.release();
					mMediaPlayer = null;
				}
				
				mMediaPlayer = MediaPlayer.create(this, Uri.parse(dataSourcePath));
				// MediaPlayer.create returns null when the file cannot be opened; the sound is
				// then skipped.
				if(mMediaPlayer!=null){
					mMediaPlayer.start();
				}
			} catch (JSONException e) {
				Log.e(TAG,"failed to parse action 'playSound', exception: "+e.getMessage());
			}
	}

	void finishActivityWithDelay(long delay) {
       Handler handler = new Handler();
       
	   handler.postDelayed(new Runnable() {
	           public void run() {
	        	   finishActivity();
	           }
	       }, delay);
	   
	   // This is set right away, not when the delayed finish runs, so links arriving within the
	   // 300 ms are already ignored.
	   mDone = true;
	}

	void finishActivity() {
		
		if(mMediaPlayer!=null){
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		
		finish();
	}

	/**
	 * Sends the close event with the given attributes and closes the page.
	 * @param map - map of attributes sent with this link.
	 */
	void closeByHtml(Map<String, String> map) {
		
		Intent intent = new Intent(ACTION_PROMOTION_PAGE_LINK);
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
		
		setResult(PROMOTION_PAGE_RESULT_CLOSE_BY_CLOSE_BUTTON);
		// Marks the close as reported so the forced close in onStop does not broadcast a second
		// close event.
		mCloseSent = true;
		finishActivityWithDelay(300);
	}

	/**
	 * Hardware (soft) back key has been pressed.
	 * The page is closed without sending a close event.
	 */
	@Override
	public void onBackPressed() {
		forcePromotionPageClose(PROMOTION_PAGE_RESULT_CLOSE_BY_BACK_BUTTON);
	}

	private void forcePromotionPageClose(int result) {
		// if back button has been pressed by the user or if click(close) minor action has been performed - do not send 
		if ((result != PROMOTION_PAGE_RESULT_CLOSE_BY_BACK_BUTTON) && !mCloseSent) {
			// send close attribute
			Intent intent = new Intent("PromotionPageLinkIntent");
			intent.putExtra("close","yes");
			intent.putExtra("scroll","no");
			setResult(result);
			intent.setAction(ACTION_PROMOTION_PAGE_LINK);
			
			sendBroadcastToService(intent);
		}
		finishActivityWithDelay(300);
	}
	
	
	private void sendBroadcastToService(Intent intent) {
		// Receivers get the sender's process id as a decimal string.
		intent.putExtra("processId",Integer.toString(android.os.Process.myPid()));
		// addressed to this app, so the receiver declared in its manifest gets it
		intent.setPackage(getPackageName());
		sendBroadcast(intent);		
	}
}
