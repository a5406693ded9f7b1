/*
 * Tracks one Fyber rewarded ad and turns the SDK's request callbacks and the returned activity
 * result into calls on the shared AdsProviderDelegate. A successful request stores the ad Intent
 * and arms a five-minute expiry timer. Failures clear the Intent and ask FyberBridge for a new ad
 * after one minute. A closed or expired ad triggers a new request at once, and the activity result
 * decides reward or no reward.
 */
package com.privotec.publishingsdk.rewardedads;

import android.content.Intent;
import android.util.Log;

import com.fyber.ads.AdFormat;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.ServiceManager;

import java.util.Timer;
import java.util.TimerTask;

public class FyberDelegate extends ProvidersDelegate implements RequestCallback {

    private static final String TAG = FyberDelegate.class.getSimpleName();
    /**
     * Request code the ad activity is launched with; only results carrying it reach
     * onActivityResult.
     */
    private int mRequestCode;
    /**
     * Pending ad Intent; isReady reports true whenever it is non-null.
     */
    private Intent mIntent;
    private Timer mTimer;
    private FyberBridge mFyberBridge;

    public FyberDelegate(AdsProviderDelegate delegate, int requestCode, FyberBridge fyberBridge) {
        assert(delegate != null);
        mRequestCode = requestCode;
        mDelegate = delegate;
        mFyberBridge = fyberBridge;
        mEnabled = true;
        mTimer = null;

        mDelegate.registerProvider(AdsProviderDelegate.PROVIDER_FYBER);

        ServiceManager.instance().getAppLifeCycleMgr().register(new AppLifeCycleDelegate() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                // Other request codes return false so other lifecycle delegates can claim them.
                if (requestCode == mRequestCode)
                {
                    return FyberDelegate.this.onActivityResult(requestCode, resultCode, data);
                }

                return false;
            }
        });
    }

    /**
     * Hands out the ready Intent once: a second call returns null, and isReady stays false until
     * onAdAvailable supplies a new one.
     */
    public Intent getAndResetIntent() {
        Intent retval = mIntent;
        mIntent = null;
        return retval;
    }

    public boolean isReady() {
        return mIntent != null;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result still counts as a close without reward, and a new ad is requested straight
        // away with delay 0.
        if (data == null) {
            Log.e(TAG, "Fyber, onActivityResult called with null data !");
            mDelegate.adShouldNotReward(AdsProviderDelegate.PROVIDER_FYBER);
            mDelegate.adDidClose(AdsProviderDelegate.PROVIDER_FYBER);
            mIntent = null;
            mFyberBridge.requestAd(0);

            return true;
        }

        String engagementResult = data.getStringExtra("ENGAGEMENT_STATUS");
        // Only the exact status CLOSE_FINISHED rewards; a missing extra or any other status is
        // treated as not rewarded.
        if (engagementResult != null && engagementResult.compareTo("CLOSE_FINISHED") == 0) {
            mDelegate.adShouldReward(AdsProviderDelegate.PROVIDER_FYBER);
        } else {
            mDelegate.adShouldNotReward(AdsProviderDelegate.PROVIDER_FYBER);
        }
        mDelegate.adDidClose(AdsProviderDelegate.PROVIDER_FYBER);
        mDelegate.adIsNotReady(AdsProviderDelegate.PROVIDER_FYBER);

        mIntent = null;
        mFyberBridge.requestAd(0);
        return true;
    }

    @Override
    public void onAdAvailable(Intent intent) {
        Log.d(TAG, "Fyber, ad is ready");
        mIntent = intent;
        mDelegate.adIsReady(AdsProviderDelegate.PROVIDER_FYBER);

        // if nobody responded to the add ask for another one
        this.reScheduleTimer(300000);
    }

    /**
     * Cancels any pending timer first, so only the latest ad's deadline is live. With 300000 ms
     * from onAdAvailable, an unused ad is dropped and a fresh one requested after five minutes;
     * the task runs on the Timer's own thread.
     */
    void reScheduleTimer(long time) {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        mTimer = new Timer();

        mTimer.schedule(new TimerTask() {
            public void run() {
                // if 5 minutes passed without anyone responding to the intent. ask for another offer.
                mIntent = null;
                mDelegate.adIsNotReady(AdsProviderDelegate.PROVIDER_FYBER);
                mFyberBridge.requestAd(0);
            }
        }, time);
    }

    @Override
    public void onAdNotAvailable(AdFormat adFormat) {
        Log.d(TAG, "Fyber, brand engage offers not available");
        mIntent = null;
        mDelegate.adIsNotReady(AdsProviderDelegate.PROVIDER_FYBER);
        // Stops the expiry timer of an earlier ad so it cannot fire after this failure; the retry
        // waits 1000 * 60 * 1 = 60000 ms, one minute.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        mFyberBridge.requestAd(1000 * 60 * 1);
    }

    @Override
    public void onRequestError(RequestError requestError) {
        Log.d(TAG, "Fyber, failed to get add, error: " + requestError.toString());
        mIntent = null;
        mDelegate.adIsNotReady(AdsProviderDelegate.PROVIDER_FYBER);
        // Same cleanup and one-minute retry as onAdNotAvailable.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        mFyberBridge.requestAd(1000 * 60 * 1);
    }
}
