/*
 * Loads and shows StartApp interstitials and turns the SDK's load and display callbacks into calls
 * on a LocationInternalDelegate, always passing null as the first argument. cacheAd starts a load
 * whose result arrives through mAdEventListener. show displays the ad and reports through
 * mAdDisplayListener. mAdWasClicked is shared between the display callbacks: it is reset when an
 * ad is shown, set on a click, and read when the ad is hidden.
 */
package com.privotec.publishingsdk.adsproviders.startapp;

import android.app.Activity;
import android.util.Log;

import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdDisplayListener;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;

public class StartAppInterstitialsAdsProviders implements InterstitialsAdsProviders
{
	private final static String TAG = StartAppInterstitialsAdsProviders.class.getSimpleName();

	private StartAppAd mStartAppAd;
	private Activity mActivity;
	private boolean mAdWasClicked;

	private LocationInternalDelegate mDelegate;

	private StartAppInterstitialsAdsProviders(Activity activity, String key, LocationInternalDelegate delegate)
	{
		Log.v(TAG, "interstitial create StartAppInterstitialsAdsProviders: " + key);
		this.mDelegate = delegate;
		this.mActivity = activity;

		// Same key format as the banner provider: two ';'-separated parts, with keys[1] and
		// keys[0] passed to init in that order.
		String[] keys = key.split(";");
		StartAppSDK.init(this.mActivity, keys[1], keys[0], false);
		this.mStartAppAd = new StartAppAd(activity);
	}

	private AdEventListener mAdEventListener = new AdEventListener()
	{
		@Override
		public void onReceiveAd(Ad ad)
		{
			Log.v(TAG, "interstitial complete ad: " + ad);
			mDelegate.onLocationLoaded(null, StartAppInterstitialsAdsProviders.this);
		}

		@Override
		public void onFailedToReceiveAd(Ad ad)
		{
			Log.v(TAG, "interstitial failed");
			mDelegate.onLocationFailed(null, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, StartAppInterstitialsAdsProviders.this);
		}
	};

	AdDisplayListener mAdDisplayListener = new AdDisplayListener()
	{
		@Override
		public void adHidden(Ad ad)
		{
			Log.v(TAG, "interstitial adHidden");
			// Only the close notification is posted to the UI thread; every other callback calls
			// the delegate on the thread the SDK uses.
			mActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Log.v(TAG, "interstitial close mAdWasClicked: " + mAdWasClicked);
					// Passes this provider only if the ad was clicked since it was last displayed;
					// otherwise it passes null.
					mDelegate.onClosed(null, mAdWasClicked ? StartAppInterstitialsAdsProviders.this : null);
				}
			});
		}

		@Override
		public void adDisplayed(Ad ad)
		{
			Log.v(TAG, "interstitial adDisplayed");
			// Reset on each display so a click on an earlier ad does not carry over to this one's
			// close report.
			mAdWasClicked = false;

			mDelegate.onShown(null, StartAppInterstitialsAdsProviders.this);
		}

		@Override
		public void adNotDisplayed(Ad ad)
		{
			Log.v(TAG, "interstitial adNotDisplayed");

			mDelegate.onShowFailed(null, StartAppInterstitialsAdsProviders.this);
		}

		@Override
		public void adClicked(Ad ad)
		{
			Log.v(TAG, "interstitial adClicked");
			mAdWasClicked = true;

			mDelegate.onClicked(null, StartAppInterstitialsAdsProviders.this);
		}
	};

	@Override
	public boolean cacheAd()
	{
		Log.v(TAG, "interstitial cacheAd");
		this.mStartAppAd.loadAd(this.mAdEventListener);
		// Returns true as soon as the load starts; success or failure is reported later through
		// mAdEventListener.
		return true;
	}

	@Override
	public String getName()
	{
		return "StartApp";
	}

	@Override
	public void stopAds()
	{
	}

	@Override
	public void show()
	{
		this.mStartAppAd.showAd(this.mAdDisplayListener);
	}
}
