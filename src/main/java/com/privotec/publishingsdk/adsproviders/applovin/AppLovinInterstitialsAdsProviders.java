/*
 * Loads and shows one AppLovin interstitial at a time and reports its lifecycle to a
 * LocationInternalDelegate. cacheAd starts an asynchronous load that stores the ad and then calls
 * onLocationLoaded or onLocationFailed. show should come after a successful load, because it
 * renders the stored ad in a new dialog. The dialog listeners share the mAdWasClicked flag: the
 * flag is reset on display, set on click, and read on hide to decide what onClosed receives.
 */
package com.privotec.publishingsdk.adsproviders.applovin;

import android.app.Activity;
import android.util.Log;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;

public class AppLovinInterstitialsAdsProviders implements InterstitialsAdsProviders {

    // Private Members
    private LocationInternalDelegate mDelegate;

    private Activity mActivity;

    private AppLovinSdk mSdk;
    private boolean mAdWasClicked;
    private AppLovinAd mCachedAd;
    private static final String TAG = AppLovinInterstitialsAdsProviders.class.getSimpleName();

    /**
     * Sets up the SDK with the same settings the banner provider uses, then keeps the delegate and
     * activity for later callbacks and dialogs.
     */
    private AppLovinInterstitialsAdsProviders(Activity activity, String adKey, LocationInternalDelegate delegate) {
        Log.v(TAG, "interstitial create AppLovinInterstitialsAdsProviders");

        mDelegate = delegate;
        mActivity = activity;

        AppLovinSdkSettings settings = new AppLovinSdkSettings();
        settings.setVerboseLogging(true);
        settings.setBannerAdRefreshSeconds(0);
        mSdk = AppLovinSdk.getInstance(adKey, settings, activity);
    }

    @Override
    public boolean cacheAd() {
        // The load runs asynchronously, so the returned true only means the request was started;
        // the outcome arrives through the listener.
        mSdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {

                Log.v(TAG, "interstitial complete");
                mCachedAd = ad;
                mDelegate.onLocationLoaded(null, AppLovinInterstitialsAdsProviders.this);
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                Log.v(TAG, "interstitial failed: " + errorCode);
                // The AppLovin error code is only logged; the delegate always receives the generic
                // core error.
                mDelegate.onLocationFailed(null, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, AppLovinInterstitialsAdsProviders.this);
            }
        });

        return true;
    }

    @Override
    public void stopAds() {

    }

    @Override
    public String getName() {
        return "Applovin";
    }

    @Override
    public void show() {

        // A new dialog is created on each call, so listeners from an earlier show are not reused.
        AppLovinInterstitialAdDialog dialog = AppLovinInterstitialAd.create ( mSdk, mActivity );

        dialog.setAdClickListener(new AppLovinAdClickListener() {
            @Override
            public void adClicked(AppLovinAd appLovinAd) {
                Log.v(TAG, "interstitial adClicked");

                mAdWasClicked = true;
                mDelegate.onClosed(null, AppLovinInterstitialsAdsProviders.this);
            }
        });

        dialog.setAdDisplayListener( new AppLovinAdDisplayListener() {
            @Override
            public void adHidden(AppLovinAd ad) {

                Log.v(TAG, "interstitial close mAdWasClicked: " + mAdWasClicked);
                // For example, if the ad is displayed, then tapped, then hidden, the delegate gets
                // onClosed(null, this); if it is hidden without a tap, it gets onClosed(null,
                // null).
                mDelegate.onClosed(null, mAdWasClicked ? AppLovinInterstitialsAdsProviders.this : null);
            }

            @Override
            public void adDisplayed(AppLovinAd appLovinAd) {
                Log.v(TAG, "interstitial adDisplayed");

                // The flag is reset on each display, so a tap during an earlier show is not
                // counted for this one.
                mAdWasClicked = false;
                mDelegate.onShown(null, AppLovinInterstitialsAdsProviders.this);
            }
        });

        dialog.setAdClickListener( new AppLovinAdClickListener() {
            @Override
            public void adClicked(AppLovinAd ad) {
                // This listener replaces the one above, so it keeps the click for adHidden.
                mAdWasClicked = true;
                mDelegate.onClicked(null, AppLovinInterstitialsAdsProviders.this);
            }
        });
        // Renders the ad stored by the last successful cacheAd.
        dialog.showAndRender( mCachedAd );
    }
}
