/*
 * Wraps a third-party ad provider, created by class name, as a banner service that reports results
 * to the shared banner delegate. initialize must run first because it creates mAdsProviders.
 * reloadConfiguration then builds the ad view on the UI thread with callbacks that update mAdReady
 * and report analytics. loadAd and requestNewAd ask the provider for an ad, and the mResponseSent
 * flag lets only the first answer to a request reach the delegate. show and hide attach or detach
 * the provider's view together with the blocking strip's container.
 */
package com.privotec.publishingsdk.banners;

import android.app.Activity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.services.AdsProviders;
import com.privotec.publishingsdk.services.AdsProvidersDelegate;

public class RealAdsService extends AdsService {

    private String mClassName;
    private View mAdView;
    public AdsProviders mAdsProviders;
    /**
     * Set once the delegate has been told the outcome; only requestNewAd clears it, so loadAd's
     * request is answered to the delegate only if no earlier answer was sent.
     */
    private boolean mResponseSent;
    private String mOrientation;

    public RealAdsService(boolean[] connectivity, String adKey, String className, String nameForAnalytics, String orientation)
    {
        mAdReady = false;
        mAdKey = adKey;
        mResponseSent = false;
        // The array itself is kept, so element 0 is read fresh on each loadAd and changes made by
        // the owner after construction take effect.
        mConnectivity = connectivity;
        mOrientation = orientation;
        mClassName = className;
        TAG = nameForAnalytics;
        Log.d(TAG, "adKey: " + mAdKey);
    }

    public void initialize(BannersInternalDelegate delegate, final BannersConfiguration config, PublishingSDKAppInfo appInfo, BlockingView blockingView, ViewGroup adContainerLayout)
    {
        super.initialize(delegate, config, appInfo, blockingView, adContainerLayout);
        mAdsProviders = createAdsProvider(mClassName, appInfo.getActivity(), mAdKey, mOrientation);
    }

    public void reloadConfiguration()
    {
        // Runs on the UI thread because initBannerAds creates the provider's view.
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initBannerAds();
            }
        });
    }

    protected void initBannerAds()
    {
        super.initBannerAds();

        Activity activity = mAppInfo.getActivity();
        mAdsProviders.setAdKey(mAdKey);
        // Later callbacks for the same request still update mAdReady and log analytics, but they
        // do not call the delegate again.
        mAdView = mAdsProviders.createAdView(new AdsProvidersDelegate() {
            @Override
            public void requestCompleted()
            {
                Log.v(TAG, "banners: onBannerReady");
                logAnalytics(Analytics.ANALYTICS_MEDIATION_PARAM_AD_RECEIVED);
                mAdReady = true;
                if (!mResponseSent)
                {
                    mResponseSent = true;
                    mDelegate.onBannerReady(RealAdsService.this);
                }
            }

            @Override
            public void requestFailed()
            {
                Log.v(TAG, "banners: onBannerFailed");
                mAdReady = false;
                if (!mResponseSent)
                {
                    mResponseSent = true;
                    mDelegate.onBannerFailed(RealAdsService.this);
                }
            }

            @Override
            public void bannerTapped()
            {
                logAnalytics(Analytics.ANALYTICS_MEDIATION_PARAM_AD_CLICK);
            }
        });

        // Converts the provider's dp size to pixels, so 320 by 50 dp at a density of 2 gives 640
        // by 100 px, pinned to the top and centred horizontally.
        int viewWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mAdsProviders.getWidth(), activity.getResources().getDisplayMetrics());
        int viewHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mAdsProviders.getHeight(), activity.getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mAdView.setLayoutParams(params);
    }

    public boolean loadAd() {
        Log.v(TAG, "banners: " + getClass().getSimpleName() + ".loadAd");

        // Fails when initBannerAds has not yet produced a view or when connectivity element 0 is
        // false, and then no request is made.
        if (null != mAdView && mConnectivity[0]) {
            mAdsProviders.requestAd();
            mAdView.setEnabled(true);
            Log.v(TAG, "banners: " + getClass().getSimpleName() + ".loadAd return true");
            return true;
        }
        Log.v(TAG, "banners: " + getClass().getSimpleName() + ".loadAd return false (not initialized)");
        return false;
    }

    public boolean show() {
        boolean rc = addAdViewToLayout(mAdView, mAdsProviders.getWidth(), mAdsProviders.getHeight());

        Log.v(TAG, "banners: " + getClass().getSimpleName() + ".show return: " + rc);

        return rc;
    }

    public void hide() {
        if (null != mAdView) {
            // Disabling the view before removing it matches loadAd, which enables it again when a
            // new request is made.
            mAdView.setEnabled(false);
            if (mAdContainerLayout != null) {
                mAdContainerLayout.removeView(mAdView);

                if ( mBlockingView.getParent() == mAdContainerLayout) {
                    mAdContainerLayout.removeView(mBlockingView);
                }
            }
        }
    }

    public void requestNewAd()
    {
        // Clearing the flag first lets the answer to this new request reach the delegate again.
        mResponseSent = false;
        mAdsProviders.requestAd();
        logAnalytics(Analytics.ANALYTICS_MEDIATION_PARAM_AD_REQUEST);
    }
}
