/*
 * Base class for banner sources. initialize stores the state that subclasses share, such as the
 * configuration, activity info, container, blocking view and delegate, and each subclass supplies
 * reloadConfiguration, loadAd, show, hide and requestNewAd. logAnalytics reports mediation events
 * tagged with the source name. addAdViewToLayout places a view in the container, sizing and
 * aligning it from the configuration, and keeps the work on the UI thread. createAdsProvider
 * builds an AdsProviders instance by reflection from a class name.
 */
package com.privotec.publishingsdk.banners;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.AdsProviders;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdsService {
	protected PublishingSDKAppInfo mAppInfo;
	protected boolean mShown;
	protected ViewGroup mAdContainerLayout;
	/**
	 * Serves as the source name returned by getName and as the value in every analytics event.
	 */
	protected String TAG;
	protected BannersConfiguration mConfig;
	protected boolean mAdReady;
	protected String mAdKey;
	protected BlockingView mBlockingView;
	/**
	 * Built once on first display and then reused.
	 */
	private ViewGroup.MarginLayoutParams mBlockingViewParams;
	protected BannersInternalDelegate mDelegate;
	protected boolean[] mConnectivity;
	
	public void initialize(BannersInternalDelegate delegate,
			BannersConfiguration config, PublishingSDKAppInfo appInfo,
			BlockingView blockingView, ViewGroup adContainerLayout) {
		mShown = false;
		mDelegate = delegate;
		mConfig = config;
		mAppInfo = appInfo;
		mBlockingView = blockingView;
		mAdContainerLayout = adContainerLayout;
		
	}

	public BlockingView getBlockingView() {
		return mBlockingView;
	}

	/**
	 * Empty hook; subclasses build their views here.
	 */
	protected void initBannerAds() {
		
	}
	
	public abstract void reloadConfiguration();
	
	public boolean isReady() {
		return mAdReady;
	}

	public String getName() {
		return TAG;
	}

	public abstract boolean loadAd();

	public abstract boolean show();

	public abstract void hide();

	public abstract void requestNewAd();

	public void logAnalytics(String event){
		// Events are skipped when the event or TAG is null, and a HouseAdsService never logs.
		if (event == null || TAG == null || this instanceof HouseAdsService) return;
		try {
			JSONObject extras = new JSONObject();
			// The extras hold a single pair, mapping the event name to the source name.
			extras.put(event, TAG);
			ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS, Analytics.ANALYTICS_MEDIATION_BANNER_EVENT_TT_MEDIATION, extras, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Impressions are also sent to a second target as an adShow event.
		if(event.equals(Analytics.ANALYTICS_MEDIATION_PARAM_AD_IMPRESSION)){
			try{
				JSONObject eventProperties = new JSONObject();
				eventProperties.put("platform", "ANDROID");
				eventProperties.put("adProvider", TAG);
				eventProperties.put("adType", "BANNERS");
				eventProperties.put("adStatus", "SHOWN");
				eventProperties.put("incentivizedAd", false);
				
				if (ServiceManager.instance().getAnalytics() != null){
					ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_TARGET_DELTA_DNA, "adShow", eventProperties, false);
				}
			} catch ( JSONException e){
				Log.e(TAG, "failed to create complexEvent to log rewarded video onShow. exception -" + e.toString());
			}
		}
		
	}
	
	protected boolean addAdViewToLayout(final View adView, final int adWidth, final int adHeight) {
		// On the main thread the view is added directly and its result returned; otherwise the
		// work is posted and true is returned at once.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			return addAdViewToLayoutOnUiThread(adView, adWidth, adHeight);
		} else {
			mAppInfo.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AdsService.this.addAdViewToLayoutOnUiThread(adView, adWidth, adHeight);
				}
				
			});
		}
		return true;
	}
	
	protected boolean addAdViewToLayoutOnUiThread(final View adView, final int adWidth, final int adHeight) {
		ViewGroup.LayoutParams adViewParamsFinal = null;
		int height = 0;
		
		try {
			// Converts dp to pixels by screen density; for example, 320 by 50 dp at density 2.0
			// gives 640 by 100 px.
			height = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, adHeight, mAppInfo
							.getActivity().getResources()
							.getDisplayMetrics());
			
			int width = (int) TypedValue
					.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
							adWidth, mAppInfo.getActivity()
									.getResources().getDisplayMetrics());
	
			RelativeLayout.LayoutParams adViewParams = null;
	
			// This is the only path that returns false; exceptions are logged and still return
			// true.
			if (mAdContainerLayout == null) {
				return false;
			}

			// Both container types place the ad at the bottom unless showAdsAtTop is set, and
			// centre it horizontally.
			if (mAdContainerLayout instanceof RelativeLayout) {
					adViewParams = new RelativeLayout.LayoutParams(width,
							height);
					if (mConfig.getBool("showAdsAtTop", false)) {
						adViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					} else {
						adViewParams
								.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					}
	
					adViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					
					adViewParamsFinal = adViewParams;
			} 
			
			if (mAdContainerLayout instanceof FrameLayout) {
				FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
						width,
						height);
			
				if (mConfig.getBool("showAdsAtTop", false)) {
					frameLayoutParams.gravity = Gravity.TOP;
				} else {
					frameLayoutParams.gravity = Gravity.BOTTOM;
				}
				
				frameLayoutParams.gravity |= Gravity.CENTER_HORIZONTAL;
				
				adViewParamsFinal = frameLayoutParams;
			}
			
			// Any other container gets full width and wrap-content height, ignoring the ad size.
			if(adViewParamsFinal == null) {
				adViewParamsFinal = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
	
			// The blocking view is added before the ad view, so the ad view, as a later child,
			// draws above it.
			if (mBlockingView.showBlockingAdsView()) {
				if(mBlockingViewParams == null) {
					mBlockingViewParams = mBlockingView.getLayoutParams(mAppInfo.getActivity(), true);
				}
				if (mBlockingView.getParent() == null) {
					mAdContainerLayout.addView(mBlockingView,
							mBlockingViewParams);
				}
			}
			
			// The parent check avoids adding a view twice, which addView rejects with an
			// exception.
			if(adView.getParent() == null) {
				mAdContainerLayout.addView(adView, adViewParamsFinal);
				if (!Utils.isKindle()) {
					adView.setAlpha((float) 0.99);
				}
			}
			
			
		} catch(Exception e) {
			Log.e(TAG, "addAdViewToLayoutOnUiThread exception " + e.getMessage());
		}
		return true;
	}
	
	/**
	 * The class needs a constructor taking (Activity, String, String); setAccessible lets a
	 * non-public one be used. Any lookup or construction failure is logged and yields null.
	 */
	protected AdsProviders createAdsProvider(final String className, final Activity activity, 
			final String adKey, final String orientation) {
		
		Class<?> cls;
		try {
			cls = Class.forName(className);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + 
					", ClassNotFoundException: " + e.getMessage());
			return null;
		}
		
		@SuppressWarnings("rawtypes")
		Constructor constructor;
		try {
			constructor = cls.getDeclaredConstructor(new Class[] { Activity.class, String.class, String.class });
			constructor.setAccessible(true);
		} catch (NoSuchMethodException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + 
					", NoSuchMethodException: " + e.getMessage());
			return null;
		} catch (SecurityException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + 
					", SecurityException: " + e.getMessage());
			return null;
		}
		
		AdsProviders adServiceProvider = null;
		try {
			adServiceProvider = (AdsProviders) constructor
					.newInstance(new Object[] { activity, adKey, orientation });
		} catch (IllegalArgumentException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + 
					", IllegalArgumentException: " + e.getMessage());
			return null;
		} catch (InvocationTargetException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + 
					", InvocationTargetException: " + e.getMessage());
			return null;
		} catch (InstantiationException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + 
					", InstantiationException: " + e.getMessage());
			return null;
		} catch (IllegalAccessException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + 
					", InstantiationException: " + e.getMessage());
			return null;
		}
		
		return adServiceProvider;
	}
	
} //AdsService
