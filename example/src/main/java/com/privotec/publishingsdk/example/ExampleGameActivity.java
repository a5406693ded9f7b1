/*
 * Wires a sample game screen to the publishing SDK and to Unity. onCreate first installs every
 * delegate through ServiceManager's static setters and reads assets/psdk.json into a string. It
 * then calls ServiceManager.unityStart on a worker thread. Back on the UI thread, it registers the
 * Unity listener. If start returned a manager, it also resumes the lifecycle, logs an event, shows
 * banners and validates a sample purchase. Each delegate callback becomes one UnitySendMessage to
 * the object named by UNITY_LISTENER. The later lifecycle methods reach the SDK only through
 * ServiceManager.instance() and skip it while that is null.
 */
package com.privotec.publishingsdk.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.services.AnalyticsDelegate;
import com.privotec.publishingsdk.services.DynamicAppExpansionDelegate;
import com.privotec.publishingsdk.services.LoadingStatus;
import com.privotec.publishingsdk.services.SocialGameDelegate;
import com.privotec.publishingsdk.services.UnitySyncDelegate;
import com.privotec.publishingsdk.unity.UnityBannersDelegate;
import com.privotec.publishingsdk.unity.UnityConfigurationDelegate;
import com.privotec.publishingsdk.unity.UnityLocationMgrDelegate;
import com.privotec.publishingsdk.unity.UnityPurchaseValidationDelegate;
import com.privotec.publishingsdk.unity.UnityRewardedAdsDelegate;
import com.privotec.publishingsdk.unity.UnitySplashDelegate;
import com.privotec.publishingsdk.unity.UnityStartupDelegate;
import com.privotec.publishingsdk.unity.UnityUtils;
import com.privotec.publishingsdk.unity.UnityWebViewDelegate;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

/**
 * The game's part, as a Unity game on Android plays it: it hands in the Unity delegates, starts
 * the SDK with assets/psdk.json off the UI thread, registers its Unity listener and forwards its
 * lifecycle.
 */
public class ExampleGameActivity extends Activity {
    private static final String TAG = "ExampleGameActivity";
    /**
     * Public name of the Unity game object that every message here targets; the same name is
     * registered with UnityUtils once start has returned.
     */
    public static final String UNITY_LISTENER = "PSDKEventListener";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The game's own view, as Unity's player view would be.
        setContentView(new FrameLayout(this));
        // Set before any delegate is created; the test run later finds the game's layout through
        // UnityPlayer.currentActivity.
        UnityPlayer.currentActivity = this;

        // All delegates are in place before the worker thread below is started, so they are set by
        // the time unityStart runs.
        ServiceManager.setConfigurationDelegate(new UnityConfigurationDelegate());
        ServiceManager.setSplashDelegate(new UnitySplashDelegate());
        // No banner layout is given, only the Unity banners delegate.
        ServiceManager.setBannersDelegateAndLayout(null, new UnityBannersDelegate());
        ServiceManager.setLocationMgrDelegate(new UnityLocationMgrDelegate());
        ServiceManager.setRewardedAdsDelegate(new UnityRewardedAdsDelegate());
        ServiceManager.setWebViewDelegate(new UnityWebViewDelegate());
        ServiceManager.setAnalyticsDelegate(new AnalyticsDelegate() {
            @Override
            public void onRequestEngagementComplete(String decisionPoint, JSONObject engagement) {
                // The engagement JSON is flattened with toString and joined to the decision point
                // by one space, e.g. "shop" followed by the JSON text.
                UnityPlayer.UnitySendMessage(UNITY_LISTENER, "OnRequestEngagementComplete", decisionPoint + " " + engagement);
            }
        });
        // No Unity delegate exists for these two: the game hands in its own.
        ServiceManager.setSocialGameDelegate(new SocialGameDelegate() {
            public void leaderboardWillShow() {
                UnityPlayer.UnitySendMessage(UNITY_LISTENER, "OnLeaderboardWillShow", "");
            }

            public void leaderboardDidClose(boolean success) {
                // Booleans reach Unity as the text "true" or "false"; callbacks without data send
                // an empty string.
                UnityPlayer.UnitySendMessage(UNITY_LISTENER, "OnLeaderboardDidClose", String.valueOf(success));
            }

            public void achievementsWillShow() {
                UnityPlayer.UnitySendMessage(UNITY_LISTENER, "OnAchievementsWillShow", "");
            }

            public void achievementsDidClose(boolean success) {
                UnityPlayer.UnitySendMessage(UNITY_LISTENER, "OnAchievementsDidClose", String.valueOf(success));
            }

            public void socialServiceConnected() {
                UnityPlayer.UnitySendMessage(UNITY_LISTENER, "OnSocialServiceConnected", "");
            }

            public void connectDialogWillShow() {
                UnityPlayer.UnitySendMessage(UNITY_LISTENER, "OnConnectDialogWillShow", "");
            }

            public void connectDialogDidClose() {
                UnityPlayer.UnitySendMessage(UNITY_LISTENER, "OnConnectDialogDidClose", "");
            }

            public void connectionFailed(String reason) {
                UnityPlayer.UnitySendMessage(UNITY_LISTENER, "OnConnectionFailed", reason);
            }
        });
        ServiceManager.setDynamicAppExpansionDelegate(new DynamicAppExpansionDelegate() {
            public void contentDidLoad(List<String> contentIDs) {
                // The id list goes in List.toString form, e.g. "[bonusLevels]".
                UnityPlayer.UnitySendMessage(UNITY_LISTENER, "OnContentDidLoad", contentIDs.toString());
            }

            public void contentFailedToLoad(List<String> contentIDs, LoadingStatus error) {
                UnityPlayer.UnitySendMessage(UNITY_LISTENER, "OnContentFailedToLoad", contentIDs + " " + error);
            }

            public void contentLoadProgressUpdate(List<String> contentIDs, int progress) {
                // Progress is appended after the list and a space, e.g. "[bonusLevels] 50".
                UnityPlayer.UnitySendMessage(UNITY_LISTENER, "OnContentLoadProgress", contentIDs + " " + progress);
            }
        });
        ServiceManager.setUnitySyncDelegate(new UnitySyncDelegate() {
            @Override
            public void sendSyncMessage(String methodName, String message) {
                // Unlike the other delegates, here the SDK picks the Unity method name and it is
                // passed straight through.
                UnityPlayer.UnitySendMessage(UNITY_LISTENER, methodName, message);
            }
        });

        final String configJson;
        try {
            // The whole asset is read on the UI thread before the worker starts, so the worker
            // only gets a finished string.
            configJson = new PublishingSDKFileUtils().convertStreamToString(getAssets().open("psdk.json"));
        } catch (IOException e) {
            Log.e(TAG, "psdk.json is missing from the assets - " + e.getMessage());
            // Returning here skips the SDK start entirely; the listener is never registered and no
            // service runs.
            return;
        }

        // Unity calls unityStart from its own thread; it waits while the UI thread sets up.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The result is held in a final local so the UI-thread runnable can use it; the
                // third argument is passed as null.
                final ServiceManager serviceManager = ServiceManager.unityStart(configJson, ExampleGameActivity.this, null, new UnityStartupDelegate());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is registered whatever start returned, and only after it
                        // has returned.
                        UnityUtils.registerPsdkEventSystemGameObjectListener(UNITY_LISTENER);
                        if (serviceManager != null) {
                            // The activity's own onResume may run before start finishes, so resume
                            // and appIsReady are repeated here once the manager exists.
                            serviceManager.getAppLifeCycleMgr().onResume();
                            serviceManager.getAppLifeCycleMgr().appIsReady();
                            // The targets are bit flags ORed together, so this one call logs
                            // levelStarted to both analytics targets, with no parameters and the
                            // last flag false.
                            serviceManager.getAnalytics().logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS | Analytics.ANALYTICS_TARGET_DELTA_DNA,
                                    "levelStarted", null, false);
                            serviceManager.getBanners().show();
                            // after the game's store reported a purchase
                            serviceManager.getPurchaseValidationService().validateReceiptAndReport(new UnityPurchaseValidationDelegate(),
                                    "purchase-token", "0.99", "USD", "com.example.coins");
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The instance is looked up on each call; before start has finished, or when it returned
        // nothing, the SDK is skipped.
        if (ServiceManager.instance() != null) {
            ServiceManager.instance().getAppLifeCycleMgr().onResume();
            // appIsReady always follows onResume, in the same order as right after start.
            ServiceManager.instance().getAppLifeCycleMgr().appIsReady();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (ServiceManager.instance() != null) {
            ServiceManager.instance().getAppLifeCycleMgr().onPaused();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (ServiceManager.instance() != null) {
            // Forwards results of activities started from this one, such as the games sign-in
            // dialog the test run answers, to the SDK's lifecycle listeners.
            ServiceManager.instance().getAppLifeCycleMgr().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // The SDK gets the back key first; the framework handles it only when no SDK instance
        // exists or the SDK returns false.
        if (ServiceManager.instance() == null || !ServiceManager.instance().getAppLifeCycleMgr().onBackPressed()) {
            super.onBackPressed();
        }
    }
}
