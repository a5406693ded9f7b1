/*
 * Serves AdMob interstitials to a LocationInternalDelegate. The constructor builds the
 * InterstitialAd on the UI thread. cacheAd loads an ad, tagged child-directed from the global
 * audience mode, unless one is already ready. Listener callbacks update the ready flag and report
 * to the delegate with a null location and this service. Opening an ad resets click tracking,
 * leaving the app sets it, and closing reports this service only when a click happened. In-app
 * purchase requests from an ad are held by product id until updatePurchaseStatus resolves them.
 */
package com.privotec.publishingsdk.monetization.interstitials;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.purchase.InAppPurchase;
import com.google.android.gms.ads.purchase.InAppPurchaseListener;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;
import com.privotec.publishingsdk.services.LocationMgrDelegate;

import java.util.HashMap;
import java.util.Map;

public class AdMobInterstitialsAdsService extends InterstitialsAdsService implements InterstitialsAdsProviders {
	private InterstitialAd mInterstitial;
	/**
	 * Set when the user leaves the app from an open ad, reset on each open, and read on close.
	 */
	private boolean mAdWasClicked;
	/**
	 * True between onAdLoaded and the next close or load failure; cacheAd skips loading while it
	 * is true.
	 */
	private boolean mAdReady;

	/**
	 * Pending purchases by product id; a second request for the same id replaces the earlier one.
	 */
	private Map<String,InAppPurchase> inAppPurchases = new HashMap<String, InAppPurchase>();

	public AdMobInterstitialsAdsService( PublishingSDKAppInfo appInfo,
										 boolean[] connectivity,
										 ConfigurationFetcherHelper configurationFetcher,
										 String adKey,
										 String provider,
										 LocationInternalDelegate delegate) {

		super(appInfo, connectivity, configurationFetcher, adKey, provider, delegate);
        Log.v(TAG, "interstitial create AdMobInterstitialsAdsService: " + adKey);
		mAdReady = false;
		// The ad is built on the UI thread later, so until that runs mInterstitial is null and
		// cacheAd returns false.
		initializeAd();
	}
	
	// ------------------------------------------------------------------------------
	//	Private functions
	// ------------------------------------------------------------------------------
	private AdRequest createAdRequest() {
		AdRequest.Builder builder = new AdRequest.Builder();
		GlobalData.AudienceMode audience = ((GlobalData) (Object) ServiceManager.instance().getGlobalData()).getAudience().getAudienceMode();
		// Example: audience mode MIXED_CHILDREN or CHILDREN gives true; any other mode gives
		// false.
		boolean tagForChildDirectedTreatment = audience == GlobalData.AudienceMode.CHILDREN
															||
											   audience == GlobalData.AudienceMode.MIXED_CHILDREN;

		Log.v(TAG, "AdMobInterstitialsAdsService createAdRequest tagForChildDirectedTreatment - " + tagForChildDirectedTreatment);
		builder.tagForChildDirectedTreatment(tagForChildDirectedTreatment);
		
		return builder.build();
	}
	
	private void initializeAd() {
		mAppInfo.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				initializeAdOnUiThread();
			}
		});
	}

	private void initializeAdOnUiThread() {
		// The old ad's listener is detached, so a replaced ad no longer reports to the delegate.
		if(mInterstitial != null) {
			mInterstitial.setAdListener(null);
		}
		
		mInterstitial = new InterstitialAd(mAppInfo.getActivity());
		mInterstitial.setAdUnitId(mAdKey);
		mInterstitial.setInAppPurchaseListener(new InAppPurchaseListener() {
			@Override
			public void onInAppPurchaseRequested(InAppPurchase inAppPurchase) {
				// The purchase is stored before the delegate is told, so an immediate
				// updatePurchaseStatus for that id can find it.
				inAppPurchases.put(inAppPurchase.getProductId(),inAppPurchase);
				mDelegate.onRequiredAction(LocationMgrDelegate.Action.IN_APP_PURCHASE,
										   inAppPurchase.getProductId());
			}
		});
		mInterstitial.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				Log.v(TAG, "interstitial onAdClosed");
				// Clearing readiness makes the next cacheAd request a new ad.
				mAdReady = false;
				Log.v(TAG, "interstitial close mAdWasClicked: " + mAdWasClicked);
				mDelegate.onClosed(null, (mAdWasClicked) ? AdMobInterstitialsAdsService.this : null);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				Log.v(TAG, "interstitial onAdFailedToLoad with error: " + errorCode);
				// Clearing readiness lets a later cacheAd retry the load.
				mAdReady = false;
				mDelegate.onLocationFailed(null, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, AdMobInterstitialsAdsService.this);
			}

			@Override
			public void onAdLeftApplication() {
				Log.v(TAG, "interstitial onAdLeftApplication");

				InterstitialsAdsService self = AdMobInterstitialsAdsService.this;
				mDelegate.onClicked(null, self);
				// Recorded after onClicked so that the later onAdClosed passes this service as the
				// clicked one.
				mAdWasClicked = true;
			}

			@Override
			public void onAdLoaded() {
				Log.v(TAG, "interstitial onAdLoaded");
				mAdReady = true;
				mDelegate.onLocationLoaded(null, AdMobInterstitialsAdsService.this);
			}

			@Override
			public void onAdOpened() {
				Log.v(TAG, "interstitial onAdOpened");
				InterstitialsAdsService self = AdMobInterstitialsAdsService.this;
				mDelegate.onShown(null, self);
				mAdWasClicked = false;
			}
		});
	}
	
	@Override
	public boolean cacheAd() {
        Log.v(TAG, "interstitial cacheAd");
		// The ad object is null before UI-thread initialization has run and after stopAds.
		if( mInterstitial == null ) {
			return false;
		}

		// When an ad is already ready, no request is sent but true is still returned.
		if (!mAdReady) {
            Log.v(TAG, "interstitial createAdRequest");

			AdRequest adRequest = createAdRequest();
			mInterstitial.loadAd( adRequest );
		}
		
		return true;
	}

	@Override
	public void stopAds() {
		// The ad is detached and dropped on the UI thread, where it was built; after that cacheAd
		// returns false.
		mAppInfo.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mInterstitial != null) {
					mInterstitial.setAdListener(null);
					mInterstitial = null;
				}
			}
		});
	}

	@Override
	public void show() {
		mInterstitial.show();
	}

	@Override
	public void updatePurchaseStatus(String itemId, int status) {
		InAppPurchase purchase = inAppPurchases.get(itemId);
		// Only statuses 0 to 3 for a known id are recorded, and the entry is then removed so each
		// purchase is resolved once. Status 4 or an unknown id only logs and keeps the map
		// unchanged.
		if (purchase != null &&
				(status >= 0 && status <= 3)) {
			purchase.recordResolution(status);
			inAppPurchases.remove(itemId);
		} else {
			Log.e(TAG,"tried to update status of purchase - " + itemId + " but api was not used correctly (status = " + status + "). will do nothing.");
		}
	}


}
