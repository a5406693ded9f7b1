/*
 * Wraps a Google Mobile Ads banner view as one banner source. reloadConfiguration decides whether
 * server refresh applies, then builds the view on the UI thread. loadAd or requestNewAd send a
 * request, and the listener reports ready or failed to the delegate. show and hide attach and
 * detach the view through the base class. mResponseSent links requests to callbacks: requestNewAd
 * clears it and the first result sets it. The unity variants block the calling thread until the UI
 * thread has finished show or hide.
 */
package com.privotec.publishingsdk.banners;

import android.util.Log;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.core.utils.Utils.BannerSize;

import java.util.ArrayList;

public class AdMobAdsService extends AdsService {

	private String mOrientation;
	private AdView mAdView;
	/**
	 * True only when adDisplayTime is 0 and AdMob is the only configured source; then every load
	 * failure reaches the delegate, not just the first after a request.
	 */
	private boolean mRefreshAdsByServer;
	private AdSize mAdSize;
	/**
	 * Set by the first load result after a request so the delegate hears about it once; cleared by
	 * requestNewAd and false from construction, so the first loadAd result is also reported.
	 */
	private boolean mResponseSent;
	/**
	 * Stops onAdOpened and onAdLeftApplication from logging the same click twice; cleared on every
	 * load result.
	 */
	private boolean mClickReported;

	/**
	 * 
	 * @param adKey
	 * @param name
	 *            used for the analytics
	 * @param orientation
	 */
	public AdMobAdsService(boolean[] connectivity, String adKey, String name,
			String orientation) {
		super();
		mAdReady = false;
		mAdKey = adKey;
		mResponseSent = false;
		// The array is shared with the caller, so later changes to element 0 are seen by loadAd.
		this.mConnectivity = connectivity;
		TAG = name;
		mOrientation = orientation;

		mClickReported = false;
	}

	@Override
	public void initialize(BannersInternalDelegate delegate,
			BannersConfiguration config, PublishingSDKAppInfo appInfo,
			BlockingView blockingView, ViewGroup adContainerLayout) {
		super.initialize(delegate, config, appInfo, blockingView,
				adContainerLayout);
	}
	
	@Override
	public void reloadConfiguration() {
		int adDisplayTime = mConfig.getInt("adDisplayTime", 30);
		mRefreshAdsByServer = (adDisplayTime == 0);
		if (mRefreshAdsByServer && !onlyAdMobIsConfigured()) {
			mRefreshAdsByServer = false;
		}
		
		//must be called in ui thread
		mAppInfo.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Each reload builds a new AdView and replaces any earlier one held in mAdView.
				initBannerAds();
			}
		});
	}

	private boolean onlyAdMobIsConfigured() {
		BannersImpl banners = (BannersImpl) ServiceManager.instance().getBanners();
		return banners.onlyAdMobIsConfigured();
	}

	@Override
	protected void initBannerAds() {
		super.initBannerAds();

		mAdView = new AdView(mAppInfo.getActivity());
		mAdView.setAdUnitId(mAdKey);

		BannerSize size = Utils.calculateBannerSize(mAppInfo.getActivity(),
				mOrientation);
		// Medium maps to FULL_BANNER, large to LEADERBOARD, and any other size falls back to
		// BANNER.
		switch (size) {
		case BannerSizeLarge:
			mAdSize = AdSize.LEADERBOARD;
			break;
		case BannerSizeMedium:
			mAdSize = AdSize.FULL_BANNER;
			break;
		case BannerSizeSmall:
		default:
			mAdSize = AdSize.BANNER;
			break;
		}

		mAdView.setAdSize(mAdSize);

		// Stays disabled until loadAd enables it; hide disables it again.
		mAdView.setEnabled(false);

		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int error) {
				Log.v(TAG, "banners: AdMobAdsService onBannerFailed");
				mAdReady = false;
				mClickReported = false;
				// Without server refresh only the first failure after a request is passed on; with
				// it, every failure is.
				if (mResponseSent == false || mRefreshAdsByServer) {
					mResponseSent = true;
					mDelegate.onBannerFailed(AdMobAdsService.this);
				}
			}

			@Override
			public void onAdLoaded() {
				logAnalytics(Analytics.ANALYTICS_MEDIATION_PARAM_AD_RECEIVED);
				
				Log.v(TAG, "banners: AdMobAdsService onBannerReady");
				mClickReported = false;
				mAdReady = true;
				// Later successful loads in the same request only set mAdReady and log the
				// receipt.
				if (mResponseSent == false) {
					mResponseSent = true;
					mDelegate.onBannerReady(AdMobAdsService.this);
				}
			}

			@Override
			public void onAdOpened() {
				if (mClickReported == false) {
					logAnalytics(Analytics.ANALYTICS_MEDIATION_PARAM_AD_CLICK);
					mClickReported = true;
				}
			}

			@Override
			public void onAdLeftApplication() {
				if (mClickReported == false) {
					logAnalytics(Analytics.ANALYTICS_MEDIATION_PARAM_AD_CLICK);
				}
				// Reset whether or not this call logged, so the next open counts as a fresh click.
				mClickReported = false;
			}
		});
	}

	public boolean loadAd() {
		Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".loadAd");
		boolean ret = true;
		// Returns false when initBannerAds has not run yet or connectivity element 0 is false; in
		// that case no request is sent.
		if (mAdView != null && mConnectivity[0]) {
			mAdView.setEnabled(true);
			AdRequest adRequest = createAdRequest();

			mAdView.loadAd(adRequest);
			Log.v(TAG, "banners: " + this.getClass().getSimpleName()
					+ ".loadAd return true");
		} else {
			ret = false;
			Log.v(TAG, "banners: " + this.getClass().getSimpleName()
					+ ".loadAd return false (not initialized)");
		}
		return ret;
	}

	public boolean show() {
		if (mShown) {
			Log.v(TAG, "banners: " + this.getClass().getSimpleName()
					+ ".show already shown");
			return true;
		}

		// mAdSize is in dp; the base class converts it to pixels. Off the UI thread the base class
		// returns true before the view is actually added.
		mShown = addAdViewToLayout(mAdView, mAdSize.getWidth(),
				mAdSize.getHeight());
		Log.v(TAG, "banners: " + this.getClass().getSimpleName()
				+ ".show return: " + mShown);
		return mShown;
	}

	public boolean unityShow() {
		// A one-element list carries the result out of the anonymous Runnable, which cannot assign
		// a local variable.
		final ArrayList<Boolean> booleanHolder = new ArrayList<Boolean>();
		booleanHolder.add(false);

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				synchronized (this) {
					booleanHolder.set(0, show());
					notify();
				}
			}
		};

		// The lock is taken before posting, so the UI thread cannot reach notify until wait
		// releases it, and the notify cannot be missed. Must be called off the UI thread: there
		// runOnUiThread runs the runnable at once, its notify finds no waiter, and wait never
		// returns.
		synchronized (runnable) {
			mAppInfo.getActivity().runOnUiThread(runnable);
			try {
				runnable.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
				// The result is false after an interrupt, even if show still runs later.
				booleanHolder.set(0, false);
			}
		}

		Log.d(TAG, "unityShow return with " + booleanHolder.get(0).toString());
		return booleanHolder.get(0);
	}

	private AdRequest createAdRequest() {
		com.google.android.gms.ads.AdRequest.Builder builder = new com.google.android.gms.ads.AdRequest.Builder();

		GlobalData.AudienceMode audienceMode = ((GlobalData) ServiceManager
				.instance().getGlobalData()).getAudience().getAudienceMode();
		// Only the CHILDREN and MIXED_CHILDREN modes mark the request as child-directed.
		boolean tagForChildDirectedTreatment = (audienceMode == GlobalData.AudienceMode.CHILDREN || audienceMode == GlobalData.AudienceMode.MIXED_CHILDREN);

		Log.v(TAG,
				"AdmobAdsProvider addExtrasToRequest tagForChildDirectedTreatment - "
						+ (tagForChildDirectedTreatment ? "YES" : "NO"));
		builder.tagForChildDirectedTreatment(tagForChildDirectedTreatment);
		return builder.build();
	}

	public void hide() {
		Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".hide");
		if (mAdView != null) {
			Log.v(TAG, "banners: " + this.getClass().getSimpleName()
					+ ".hide mWebView != null");
			mAdView.setEnabled(false);

			if (mAdContainerLayout != null) {
				mAdContainerLayout.removeView(mAdView);
				// The blocking view is removed only if it sits in this same container.
				if (mBlockingView.getParent() == mAdContainerLayout) {
					Log.v(TAG, "banners: " + this.getClass().getSimpleName()
							+ ".hide remove mBlockingView from layout");
					mAdContainerLayout.removeView(mBlockingView);
				}
			}
		}
		mShown = false;
	}

	public void unityHide() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				synchronized (this) {
					hide();
					notify();
				}
			}
		};

		synchronized (runnable) {
			mAppInfo.getActivity().runOnUiThread(runnable);
			try {
				runnable.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void requestNewAd() {
		// Does nothing before initBannerAds has created the view.
		if (mAdView == null) {
			return;
		}
		
		logAnalytics(Analytics.ANALYTICS_MEDIATION_PARAM_AD_REQUEST);

		// Cleared so the next load result reaches the delegate.
		mResponseSent = false;
		Log.v(TAG, "banners: " + this.getClass().getSimpleName()
				+ ".requestNewAd");
		AdRequest adRequest = createAdRequest();
		mAdView.loadAd(adRequest);
	}
}
