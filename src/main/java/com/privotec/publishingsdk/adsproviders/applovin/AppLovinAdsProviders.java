/*
 * Builds an AppLovin banner inside a full-size RelativeLayout container and reports its events to
 * an AdsProvidersDelegate. createAdView must run first, because it stores the delegate and creates
 * the container that requestAd later fills. createAdView also builds an ad view on the UI thread
 * and picks the width and height the host reads back. requestAd replaces the ad view, adds it to
 * the container and starts an asynchronous banner load; the load listener renders the ad and
 * reports success or failure, while clicks are reported through bannerTapped.
 */
package com.privotec.publishingsdk.adsproviders.applovin;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.AdsProviders;
import com.privotec.publishingsdk.services.AdsProvidersDelegate;

public class AppLovinAdsProviders implements AdsProviders {

    // Private Members
    private Activity mActivity;
    private AppLovinSdk mAppLovinSdk;
    private AppLovinAdView mAdView;
    private RelativeLayout mRelativeLayout;
    private AdsProvidersDelegate mDelegate;
    private int mWidth;
    private int mHeight;
    private String mOrientation;


    /**
     * Gets the SDK instance for adKey with verbose logging and a banner refresh interval of 0
     * seconds; the activity is kept for building views.
     */
    public AppLovinAdsProviders(Activity activity, String adKey, String orientation) {
        this.mActivity = activity;
        this.mOrientation = orientation;

        AppLovinSdkSettings settings = new AppLovinSdkSettings();
        settings.setVerboseLogging(true);
        settings.setBannerAdRefreshSeconds(0);

        mAppLovinSdk = AppLovinSdk.getInstance(adKey, settings, this.mActivity);
    }

    @Override
    public View createAdView(AdsProvidersDelegate delegate) {
        mDelegate = delegate;

        mRelativeLayout = new RelativeLayout (mActivity);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mRelativeLayout.setLayoutParams(lp);

        // Comparing the main looper's thread with the current one tells whether the view can be
        // built right here or must be posted to the UI thread.
        if( Looper.getMainLooper().getThread() == Thread.currentThread() ) {
            // current thread (caller) is UI thread: currently on ui thread so
            // does not need to run on thread; call directly
            createAppLovinAdViewOnUiThread();
        } else {
            // A one-element array lets the anonymous Runnable set a flag that the waiting caller
            // can read, since captured locals must be final.
            final boolean[] created = {false};
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    createAppLovinAdViewOnUiThread();
                    // Wakes the caller waiting below, on the same monitor; the flag tells it the
                    // view is built when this runs before it waits.
                    synchronized (AppLovinAdsProviders.this) {
                        created[0] = true;
                        AppLovinAdsProviders.this.notify();
                    }
                }
            });
            synchronized (AppLovinAdsProviders.this) {
                try {
                    // The loop covers both orders: if the Runnable already set the flag, no wait
                    // happens, and spurious wakeups just wait again. If the thread is interrupted,
                    // the wait ends and the method continues without waiting further.
                    while (!created[0]) {
                        AppLovinAdsProviders.this.wait();
                    }
                } catch (InterruptedException e) {
                    // do nothing
                }
            }
        }

        // Only the reported size depends on this result: large gives 720x90, medium 480x60 and any
        // other value 320x50. The AppLovin view itself always uses the BANNER size.
        Utils.BannerSize bannerSize = Utils.calculateBannerSize(mActivity,mOrientation);
        switch (bannerSize) {
            case BannerSizeLarge:
                mWidth = 720;
                mHeight = 90;
                break;

            case BannerSizeMedium:
                mWidth = 480;
                mHeight = 60;
                break;

            default:
                mWidth = 320;
                mHeight = 50;
                break;
        }

        return mRelativeLayout;
    }

    /**
     * Clears the container and builds a fresh ad view, but does not add it to the container;
     * requestAd does that.
     */
    private void createAppLovinAdViewOnUiThread() {
        mRelativeLayout.removeAllViews();
        mAdView = new AppLovinAdView(mAppLovinSdk, AppLovinAdSize.BANNER, mActivity);
        mAdView.setAdClickListener(new AppLovinAdClickListener() {
            @Override
            public void adClicked(AppLovinAd ad) {
                mDelegate.bannerTapped();
            }

        });

    }

    @Override
    public void requestAd() {

        // Each request replaces the previous ad view, so the container holds at most one ad view
        // at a time.
        createAppLovinAdViewOnUiThread();

        mRelativeLayout.addView(mAdView);

        mAppLovinSdk.getAdService().loadNextAd(AppLovinAdSize.BANNER, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {

                // Renders into whichever view mAdView points to when the load finishes.
                mAdView.renderAd(ad);
                mDelegate.requestCompleted();
            }

            @Override
            public void failedToReceiveAd(int errorCode) {

                mDelegate.requestFailed();

            }
        });


    }

    /**
     * Does nothing; the key is fixed when the SDK instance is obtained in the constructor.
     */
    @Override
    public void setAdKey(String adKey) {

    }

    @Override
    public int getWidth() {
        // Stays 0 until createAdView has run.
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }
}
