/*
 * Drives Fyber rewarded video. init starts the Fyber SDK and passes the user's age when the
 * audience is known. It then reads the activity request code, creates a FyberDelegate that reports
 * readiness and supplies the show intent, and schedules a first ad request after ten seconds.
 * showAd starts that intent for a result on the UI thread, and requestAd uses mRequestInProgress
 * so that only one request is issued at a time.
 */
package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.fyber.Fyber;
import com.fyber.requesters.RewardedVideoRequester;
import com.fyber.user.User;
import com.fyber.utils.FyberLogger;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

import java.util.Timer;
import java.util.TimerTask;

public class FyberBridge extends AdsProviderBridgeImpl {
    private static final int DEFAULT_REQUEST_CODE = 1000;
    private Fyber.Settings mFyberSettings;
    private FyberDelegate mFyberDelegate;
    private Activity mActivity;
    private Boolean mRequestInProgress;
    private int mRequestCode;
    private AdsProviderDelegate mAdsProviderDelegate;

    @Override
    public void init(AdsProviderDelegate delegate, ConfigurationFetcherHelper keys, Activity activity) {
        mRequestInProgress = false;
        String appId = keys.getString("fyberAppId");
        String securityToken = keys.getString("fyberClientSecurityToken");
        mActivity = activity;

        GlobalData globalData = (GlobalData)ServiceManager.instance().getGlobalData();
        GlobalData.Audience audience = globalData.getAudience();

        // Age is sent only when the audience mode is known, that is, not MIXED_UNKNOWN.
        if( audience.getAudienceMode() != GlobalData.AudienceMode.MIXED_UNKNOWN) {
            int age = audience.getAge();
            User.setAge(age);
        }
        FyberLogger.enableLogging(true);
        // A null or empty security token is passed to the SDK as null.
        mFyberSettings = Fyber.with(appId, mActivity)
                .withSecurityToken(securityToken != null && !securityToken.isEmpty() ? securityToken : null)
                .start();

        mRequestCode = DEFAULT_REQUEST_CODE;
        String requestCodeStr = keys.getString("requestCode");
        if (requestCodeStr != null && !requestCodeStr.isEmpty()) {
            // requestCode must parse as a decimal int; for example, "2000" replaces the default
            // 1000.
            mRequestCode = Integer.parseInt(requestCodeStr);
        }

        mAdsProviderDelegate = delegate;

        // The delegate gets the same request code that showAd passes to startActivityForResult.
        mFyberDelegate = new FyberDelegate(delegate, mRequestCode, this);
        mProviderDelegate = mFyberDelegate;

        // The first request waits 10000 ms and runs on a Timer thread.
        requestAd(10000);
    }

    @Override
    public boolean isAdReady() {
        return mFyberDelegate.isReady();
    }

    @Override
    public boolean showAd() {
        Intent intent = mFyberDelegate.getAndResetIntent();
        // A null intent means no ad is available, so nothing is shown.
        if(intent == null) {
            return false;
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                System.out.println("fyber, showAd");
                // adWillShow is sent here, on the UI thread, just before the activity starts;
                // showAd has already returned true by then.
                mAdsProviderDelegate.adWillShow(getName());
                try {
                    mActivity.startActivityForResult(intent, mRequestCode);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        return true;
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState) {
    }

    @Override
    public void onPaused() {
    }

    @Override
    public String getName() {
        return AdsProviderDelegate.PROVIDER_FYBER;
    }

    @Override
    public boolean internalIsAdReady() {
        return isAdReady();
    }

    public void requestAd(int delay) {
        // A zero delay requests on the calling thread; any other value schedules the request on a
        // new Timer, in milliseconds.
        if(delay == 0) {
            requestAd();
        }
        else {
            new Timer().schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            requestAd();
                        }
                    },
                    delay
            );
        }
    }
    private void requestAd() {
        // The unsynchronized check is a fast exit; the second check inside the lock ensures that
        // only one caller sets the flag.
        if (mRequestInProgress) {
            return;
        }
        synchronized (this) {
            if (mRequestInProgress) {
                return;
            }
            mRequestInProgress = true;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                System.out.println("fyber, request ad");
                RewardedVideoRequester.create(mFyberDelegate)
                        .notifyUserOnCompletion(false)
                        .request(mActivity);
                System.out.println("fyber, request ad done");
                // The flag is cleared once request() returns on the UI thread, not when Fyber
                // answers, so another request may follow right after.
                mRequestInProgress = false;
            }
        });

    }
}
