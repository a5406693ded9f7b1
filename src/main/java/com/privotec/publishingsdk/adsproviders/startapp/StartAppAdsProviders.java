/*
 * Builds a bottom-centred container for a StartApp banner and fills it on request, reporting
 * outcomes to an AdsProvidersDelegate. The constructor sets up the SDK through setAdKey.
 * createAdView chooses the banner size and builds the container and its layout params. requestAd
 * relies on those and on the stored delegate, so it must run after createAdView. mWaitForResponse
 * blocks a new request until a listener callback clears it.
 */
package com.privotec.publishingsdk.adsproviders.startapp;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.banner.Banner;
import com.startapp.android.publish.banner.BannerListener;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.AdsProviders;
import com.privotec.publishingsdk.services.AdsProvidersDelegate;

public class StartAppAdsProviders implements AdsProviders
{
	private int mWidth;
	private int mHeight;
	private AdsProvidersDelegate mDelegate;
	private Activity mActivity;
	private RelativeLayout mRelativeLayout;
	private Banner mBanner;
	private RelativeLayout.LayoutParams mLayoutParams;
	private String mOrientation;
	private boolean mWaitForResponse;

	public StartAppAdsProviders(Activity activity, String key, String screenOrientation)
	{
		this.mActivity = activity;
		this.mOrientation = screenOrientation;
		this.setAdKey(key);
	}

	/**
	 * Converts density-independent units to pixels and rounds to the nearest pixel. For example,
	 * 50 dp at density 1.5 gives 75 + 0.5 = 75.5, which the int cast truncates to 75.
	 */
	private int dp2Px(int dp)
	{
		final float scale = this.mActivity.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	@Override
	public View createAdView(AdsProvidersDelegate delegate)
	{
		// Medium maps to 468x60 and Large to 728x90; any other result falls back to 320x50. These
		// values are kept in dp, so getWidth and getHeight report dp rather than pixels.
		switch (Utils.calculateBannerSize(this.mActivity, this.mOrientation))
		{
			case BannerSizeMedium:
				this.mWidth = 468;
				this.mHeight = 60;

				break;
			case BannerSizeLarge:
				this.mWidth = 728;
				this.mHeight = 90;

				break;
			default :
				this.mWidth = 320;
				this.mHeight = 50;

				break;
		}

		this.mDelegate = delegate;
		this.mRelativeLayout = new RelativeLayout(this.mActivity);

		this.mLayoutParams = new RelativeLayout.LayoutParams(dp2Px(this.mWidth), dp2Px(this.mHeight));
		this.mLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		this.mLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		this.mRelativeLayout.setLayoutParams(this.mLayoutParams);

		return mRelativeLayout;
	}

	@Override
	public void requestAd()
	{
		// Only onReceiveAd or onFailedToReceiveAd clears the flag. If neither fires, every later
		// call returns here.
		if (mWaitForResponse)
		{
			return;
		}

		mWaitForResponse = true;

		mBanner = new Banner(mActivity, new BannerListener()
		{
			@Override
			public void onReceiveAd(View view)
			{
				StartAppAdsProviders.this.mDelegate.requestCompleted();
				StartAppAdsProviders.this.mWaitForResponse = false;
			}

			@Override
			public void onFailedToReceiveAd(View view)
			{
				StartAppAdsProviders.this.mDelegate.requestFailed();
				StartAppAdsProviders.this.mWaitForResponse = false;
			}

			@Override
			public void onClick(View banner)
			{
				StartAppAdsProviders.this.mDelegate.bannerTapped();
			}
		});

		this.mBanner.setLayoutParams(this.mLayoutParams);
		// Each request discards the previous banner so the container holds at most one.
		this.mRelativeLayout.removeAllViews();
		this.mRelativeLayout.addView(this.mBanner);
	}

	@Override
	public void setAdKey(String key)
	{
		// The key must hold at least two parts separated by ';', otherwise indexing keys[1]
		// throws. The parts are passed to init in reverse order.
		String[] keys = key.split(";");
		StartAppSDK.init(this.mActivity, keys[1], keys[0], false);
	}

	@Override
	public int getWidth()
	{
		return this.mWidth;
	}

	@Override
	public int getHeight()
	{
		return this.mHeight;
	}
}
