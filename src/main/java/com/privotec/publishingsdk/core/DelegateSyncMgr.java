/*
 * Sits between the SDK's event sources and the app's delegates, holding back delegate callbacks
 * until the SDK reports it is ready and then replaying them. Each recorded event goes through
 * pushDispatchData, which stores it in a map keyed by delegate, method and first argument and
 * removes the entries of its opposite events. Once ready, it calls the delegate only for a key not
 * already present, unless the event is flagged to dispatch on every call. dispatch finds the
 * target method by reflection and runs it on the main thread. startNewSession clears the map and
 * flags, and the next onPSDKReady calls the startup delegate and then replays every stored entry,
 * while a few events skip the map and go straight to their delegate.
 */
package com.privotec.publishingsdk.core;

import android.os.Looper;
import android.util.Log;

import com.privotec.publishingsdk.services.BannersDelegate;
import com.privotec.publishingsdk.services.DynamicAppExpansionDelegate;
import com.privotec.publishingsdk.services.LoadingStatus;
import com.privotec.publishingsdk.services.LocationMgrDelegate;
import com.privotec.publishingsdk.services.RewardedAdsDelegate;
import com.privotec.publishingsdk.services.SocialGameDelegate;
import com.privotec.publishingsdk.services.WebViewDelegate;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements each delegate interface it forwards to; every callback either forwards at once or
 * goes through pushDispatchData.
 */
public class DelegateSyncMgr extends AppLifeCycleDelegate implements 	StartupDelegate,
																		BannersDelegate,
																		RewardedAdsDelegate,
																		SocialGameDelegate,
																		LocationMgrDelegate,
																		DynamicAppExpansionDelegate,
																		WebViewDelegate {

	private static final String TAG = DelegateSyncMgr.class.getSimpleName();
	
	/**
	 * Delegate fields are set only in the constructor; apart from the web view delegate, whose
	 * calls check for null, each must be non-null for its events to be delivered.
	 */
	private StartupDelegate mStartupDelegate;
	private BannersDelegate mBannersDelegate;
	private WebViewDelegate mWebViewDelegate;
	private RewardedAdsDelegate mRewardedAdsDelegate;
	private SocialGameDelegate mSocialGameDelegate;
	private LocationMgrDelegate mLocationMgrDelegate;
	private DynamicAppExpansionDelegate mDynamicAppExpansionDelegate;
	/**
	 * Holds the latest recorded event per key; an entry stays until an opposite event removes it
	 * or startNewSession clears it, and while present it suppresses a repeat dispatch once ready.
	 * Guarded by this.
	 */
	private Map<String,DispatchData> mDispatchData;
	/**
	 * While false, pushDispatchData only records events; onPSDKReady sets it.
	 */
	private boolean mPsdkReady = false;
	/**
	 * True from construction and after startNewSession; it tells onPSDKReady to replay the map,
	 * which happens once per session.
	 */
	private boolean mNewSession = true;
	
	private PublishingSDKAppInfo mAppInfo;

	public DelegateSyncMgr(	PublishingSDKAppInfo appInfo,
							StartupDelegate startUpDelegate,
							BannersDelegate bannersDelegate,
							WebViewDelegate appshelfDelegate,
							RewardedAdsDelegate rewardedAdsDelegate,
							SocialGameDelegate socialGameDelegate,
							LocationMgrDelegate locationMgrDelegate,
							DynamicAppExpansionDelegate dynamicAppExpansionDelegate) {
		mStartupDelegate = startUpDelegate;
		mBannersDelegate = bannersDelegate;
		mWebViewDelegate = appshelfDelegate;
		mRewardedAdsDelegate = rewardedAdsDelegate;
		mSocialGameDelegate = socialGameDelegate;
		mLocationMgrDelegate = locationMgrDelegate;
		mDynamicAppExpansionDelegate = dynamicAppExpansionDelegate;
		mDispatchData = new HashMap<String, DelegateSyncMgr.DispatchData>();
		mAppInfo = appInfo;
	}
	
	/**
	 * One recorded call: the delegate, method name and up to two arguments with the parameter
	 * classes used for the reflective lookup; keys and opposites are not kept here.
	 */
	private class DispatchData {
		public DispatchData(Object delegate,String method, Object param1, Class<?> paramCls1, Object param2, Class<?> paramCls2) {
			this.delegate = delegate;
			this.method = method;
			this.param1 = param1;
			this.paramCls1 = paramCls1;
			this.param2 = param2;
			this.paramCls2 = paramCls2;
		}
		Object delegate;
		String method;

		Object param1;
		Class<?> paramCls1;

		Object param2;
		Class<?> paramCls2;
	}
	
	/**
	 * The shorter overloads fill the missing opposites and arguments with null, each ending in the
	 * full form.
	 */
	private void pushDispatchData(Object delegate, String delegateName, String methodName, boolean isFuture) {
		pushDispatchData(delegate, delegateName, methodName, null,isFuture);
	}
	
	private void pushDispatchData(Object delegate, String delegateName, String methodName, String oppositeMethod, boolean isFuture) {
		pushDispatchData(delegate, delegateName, methodName, oppositeMethod, null,isFuture);
	}
	
	private void pushDispatchData(Object delegate, String delegateName, String methodName, String oppositeMethod, String oppositeMethod2, boolean isFuture) {
		pushDispatchData(delegate, delegateName, methodName, oppositeMethod, oppositeMethod2, null, null,isFuture);
	}
	
	private void pushDispatchData(Object delegate, String delegateName, String methodName, String oppositeMethod, String oppositeMethod2, Object param1, Class<?> paramCls1, boolean isFuture) {
		pushDispatchData(delegate, delegateName, methodName, oppositeMethod, oppositeMethod2, param1, paramCls1, null, null,isFuture);
	}
	
	/**
	 * Example after ready: onBannerShown stores "BannersDelegate.onBannerShown" and calls the
	 * delegate; a second onBannerShown finds that key and is not dispatched; onBannerHidden then
	 * removes the shown key, so the next onBannerShown is dispatched again.
	 */
	private void pushDispatchData(	Object delegate,
									String delegateName, 
									String methodName, 
									String oppositeMethod,
									String oppositeMethod2,
									Object param1,
									Class<?> paramCls1,
									Object param2,
									Class<?> paramCls2,
									boolean isFuture) {
		
		// Keys are "delegateName.method" plus ".param1" via toString when param1 is set, except for
		// social game events. This makes location events stateful per location, e.g.
		// "LocationMgrDelegate.onShown.menu". Opposite keys are built with the same param1.
		String methodEntry 			= 	formatMethodEntry(delegate, delegateName, methodName, param1);
		// Opposite keys use the same param1, so an opposite event clears only the entry for the
		// same location or list.
		String oppositeMethodEntry 	= 	formatMethodEntry(delegate, delegateName, oppositeMethod, param1);
		String oppositeMethod2Entry = 	formatMethodEntry(delegate, delegateName, oppositeMethod2, param1);
		
		
		// An oppositeMethod2 without an oppositeMethod is rejected, and nothing is recorded or
		// dispatched.
		if (oppositeMethodEntry == null && oppositeMethod2Entry != null) {
			Log.e(TAG,"Assert error: " + "oppositeMethodEntry == null && oppositeMethod2Entry != null");
			return;
		}
		
		Log.v(TAG,"pushDispatchData methodEntry: " +  methodEntry + 
					", oppositeMethodEntry: " +  oppositeMethodEntry + 
					", oppositeMethod2Entry: " +  oppositeMethod2Entry);
		
		boolean dispatchRequired = false;
		synchronized (this) {
			Log.v(TAG,"pushDispatchData mPsdkReady: " +  mPsdkReady);
			if (mPsdkReady) {
				// With isFuture set, every call is dispatched once ready even if its key is
				// present; before ready such events are only stored, so only the latest per key is
				// replayed.
				if (mDispatchData.get(methodEntry) == null || isFuture) {
					Log.v(TAG,"pushDispatchData dispatch " +  methodEntry);
					dispatchRequired = true;
				}
			}
			// put always overwrites, so a repeat with the same key keeps its newest arguments (for
			// example a new attribute) for replay even when it is not dispatched.
			mDispatchData.put(methodEntry, new DispatchData(delegate, methodName, param1, paramCls1, param2, paramCls2));
			if (oppositeMethodEntry != null) {
				mDispatchData.remove(oppositeMethodEntry);
			}
			if (oppositeMethod2Entry != null) {
				mDispatchData.remove(oppositeMethod2Entry);
			}
		}
		// The dispatch decision is made under the lock, but the delegate call runs after the lock
		// is released.
		if(dispatchRequired) {
			dispatch(delegate, methodName, param1, paramCls1, param2, paramCls2);
		}
	}
	
	/**
	 * Returns null for a null method, which pushDispatchData treats as no opposite; with no param
	 * the key is just "RewardedAdsDelegate.adIsReady" style.
	 */
	private String formatMethodEntry(Object delegate, String delegateName, String method, Object param) {
		if (method == null) {
			return null;
		}
		StringBuilder methodEntry = new StringBuilder();
		methodEntry.append(delegateName).append(".").append(method);
		// A social game event's parameter (a boolean result, a failure reason) is left out, so its
		// key matches the one its opposite, which has no parameter, builds.
		if (param != null && !delegateName.equals("SocialGameDelegate")) {
			// StringBuilder appends String.valueOf(param), so a String location appears as is and
			// a list as its toString text.
			methodEntry.append(".").append(param);
		}
		return methodEntry.toString();
	}

	/**
	 * Invokes methodName on delegate by reflection with zero, one or two arguments, chosen by
	 * which params are non-null; a failed lookup or one of the caught invocation exceptions is
	 * logged and ends the call instead of reaching the caller.
	 */
	private void dispatch(final Object delegate, final String methodName, final Object param1, final Class<?> paramCls1, final Object param2, final Class<?> paramCls2) {
		
		if (assertDispatch(param1, paramCls1, param2, paramCls2) == false) {
			return;
		}
		Class<?> delegateCls = null;
		try {
			// Resolves the delegate's runtime class by name; getDeclaredMethod then searches only
			// methods declared in that class, not inherited ones.
			delegateCls = Class.forName(delegate.getClass().getName());
		} catch (ClassNotFoundException e) {
			Log.e(TAG,Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " +  e.getMessage());
		}
		Method method = null;
		try {
			// Parameter classes must match the declared types exactly, which is why callers pass
			// boolean.class and long.class for primitive parameters; invoke unboxes the stored
			// wrapper values.
			if (param1 != null) {
				if (param2 != null) {
					method = delegateCls.getDeclaredMethod(methodName, paramCls1, paramCls2);
				} else {
					method = delegateCls.getDeclaredMethod(methodName, paramCls1);
				}
			} else {
				method = delegateCls.getDeclaredMethod(methodName);
			}
			// Lets a non-public declared method be invoked.
			method.setAccessible(true);
		} catch (SecurityException e) {
			Log.e(TAG,Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " +  e.getMessage());
		} catch (NoSuchMethodException e) {
			Log.e(TAG,Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " +  e.getMessage());
		}
		// a method the delegate's class does not declare is not called
		if (method == null) {
			return;
		}
		try {
			
			// On the main thread the call runs at once and synchronously; from any other thread it
			// is posted to the activity's UI thread and runs later.
			if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
				if (param1 != null) {
					if (param2 != null) {
						method.invoke(delegate, param1, param2);
					} else {
						method.invoke(delegate, param1);
					}
				} else {
					method.invoke(delegate);
				}
			} else {
				final Method fmethod = method;
				// The posted runnable catches its own exceptions, since the outer try has already
				// exited by the time it runs.
				mAppInfo.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						try {
							if (param1 != null) {
								if (param2 != null) {
									fmethod.invoke(delegate, param1, param2);
								} else {
									fmethod.invoke(delegate, param1);
								}
							} else {
								fmethod.invoke(delegate);
							}
					
						} catch (IllegalArgumentException e) {
							Log.e(TAG,Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " +  e.getMessage());
						} catch (IllegalAccessException e) {
							Log.e(TAG,Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " +  e.getMessage());
						} catch (InvocationTargetException e) {
							Log.e(TAG,Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " +  e.getMessage());
						}
					}
				});
			}
			
		} catch (IllegalArgumentException e) {
			Log.e(TAG,Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " +  e.getMessage());
		} catch (IllegalAccessException e) {
			Log.e(TAG,Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " +  e.getMessage());
		} catch (InvocationTargetException e) {
			Log.e(TAG,Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " +  e.getMessage());
		}
	}
	
	/**
	 * Preconditions: each non-null argument needs its class, and a second argument needs a first;
	 * a failure is logged and makes dispatch return without calling.
	 */
	private boolean assertDispatch(Object param1, Class<?> paramCls1, Object param2,Class<?> paramCls2) {
		if (param1 != null && paramCls1 == null) {
			Log.e(TAG,"Assert error: " + "param1 != null && paramCls1 == null");
			return false;
		}
		if (param2 != null && paramCls2 == null) {
			Log.e(TAG,"Assert error: " + "param2 != null && paramCls2 == null");
			return false;
		}
		if (param2 != null && param1 == null) {
			Log.e(TAG,"Assert error: " + "param2 != null && param1 == null");
			return false;
		}
		return true;
	}

	/**
	 * Afterwards events are recorded again without dispatch until the next onPSDKReady replays
	 * them; since earlier states are forgotten, the first event of each kind in the new session is
	 * dispatched.
	 */
	public synchronized void startNewSession() {
		mPsdkReady = false;
		mNewSession = true;
		mDispatchData.clear();
	}
	
	@Override
	public void onConfigurationReady() {
		System.out.println("GALB 2 onConfigurationReady");
		Log.v(TAG,"StartupDelegate onConfigurationReady");
		mStartupDelegate.onConfigurationReady();
	}

	@Override
	public void onPSDKReady() {
		// After the first ready of a session, a later onPSDKReady only forwards and keeps the flag
		// set, replaying nothing.
		if (mNewSession == false) {
			mPsdkReady = true;
			mStartupDelegate.onPSDKReady();
		} else {
			// The startup delegate hears onPSDKReady before any replayed event.
			mStartupDelegate.onPSDKReady();
			synchronized (this) {
				mPsdkReady = true;
				// Replay follows HashMap iteration order, not arrival order, and holds the lock
				// while each dispatch runs; it includes every surviving entry, e.g. a location's
				// onShown if no onClosed for that location arrived before ready.
				for (Map.Entry<String, DispatchData> entry : mDispatchData.entrySet()) {
					DispatchData dispatchData = entry.getValue();
					System.out.println(entry.getKey() + "/" + entry.getValue());
					dispatch(dispatchData.delegate, dispatchData.method, dispatchData.param1, dispatchData.paramCls1, dispatchData.param2, dispatchData.paramCls2);
				}
			}
			mNewSession = false;
		}
	}

	@Override
	public void onPlaySound(String soundFilePath) {
		// Web view events are forwarded at once, skipped when no delegate was given, and never
		// recorded.
		if (mWebViewDelegate != null) {
			mWebViewDelegate.onPlaySound(soundFilePath);	
		}
	}

	@Override
	public void onStartAnimationEnded() {
		if (mWebViewDelegate != null) {
			mWebViewDelegate.onStartAnimationEnded();	
		}
	}

	@Override
	public void onBannerShown() {
		Log.v(TAG,"BannersDelegate onBannerShown");
		// Shown clears both hidden and failed, while hidden and failed each clear only shown, so
		// after failed then hidden both of those keys stay recorded and both replay.
		pushDispatchData(mBannersDelegate, "BannersDelegate", "onBannerShown", "onBannerHidden", "onBannerFailed", false);
	}

	@Override
	public void onBannerHidden() {
		Log.v(TAG,"BannersDelegate onBannerHidden");
		pushDispatchData(mBannersDelegate, "BannersDelegate", "onBannerHidden", "onBannerShown", false);
	}

	@Override
	public void onBannerFailed() {
		Log.v(TAG,"BannersDelegate onBannerFailed");
		pushDispatchData(mBannersDelegate, "BannersDelegate", "onBannerFailed", "onBannerShown", false);
	}

	@Override
	public void onBannerConfigurationUpdate() {
		Log.v(TAG,"BannersDelegate onBannerConfigurationUpdate");
		// With no opposite, once dispatched the key stays until startNewSession, so later updates
		// in the same session are stored but not dispatched.
		pushDispatchData(mBannersDelegate, "BannersDelegate", "onBannerConfigurationUpdate", false);
	}

	@Override
	public void adIsReady() {
		Log.v(TAG,"RewardedAdsDelegate adIsReady");
		pushDispatchData(mRewardedAdsDelegate, "RewardedAdsDelegate", "adIsReady", "adIsNotReady", false);
	}

	@Override
	public void adIsNotReady() {
		Log.v(TAG,"RewardedAdsDelegate adIsNotReady");
		pushDispatchData(mRewardedAdsDelegate, "RewardedAdsDelegate", "adIsNotReady", "adIsReady", false);
	}

	@Override
	public void adWillShow() {
		Log.v(TAG,"RewardedAdsDelegate adWillShow");
		pushDispatchData(mRewardedAdsDelegate, "RewardedAdsDelegate", "adWillShow", "adDidClose", false);
	}

	@Override
	public void adDidClose() {
		Log.v(TAG,"RewardedAdsDelegate adDidClose");
		// Before ready, a close goes straight to the delegate on the calling thread instead of
		// being recorded, so it is not replayed and does not remove a recorded adWillShow.
		if (mPsdkReady) {
			pushDispatchData(mRewardedAdsDelegate, "RewardedAdsDelegate", "adDidClose", "adWillShow", false);
		} else {
			mRewardedAdsDelegate.adDidClose();
		}
	}

	@Override
	public void adShouldReward() {
		Log.v(TAG,"RewardedAdsDelegate adShouldReward");
		// isFuture is true, so each reward decision after ready reaches the delegate even if the
		// same one came before; before ready only the last of the pair is kept.
		pushDispatchData(mRewardedAdsDelegate, "RewardedAdsDelegate", "adShouldReward", "adShouldNotReward",true);
	}

	@Override
	public void adShouldNotReward() {
		Log.v(TAG,"RewardedAdsDelegate adShouldNotReward");
		pushDispatchData(mRewardedAdsDelegate, "RewardedAdsDelegate", "adShouldNotReward", "adShouldReward",true);
	}

	@Override
	public void leaderboardWillShow() {
		Log.v(TAG,"SocialGameDelegate leaderboardWillShow");
		pushDispatchData(mSocialGameDelegate, "SocialGameDelegate", "leaderboardWillShow", "leaderboardDidClose", false);
	}

	@Override
	public void leaderboardDidClose(boolean leaderboardShown) {
		Log.v(TAG,"SocialGameDelegate leaderboardDidClose");
		if (mPsdkReady) {
			// When recorded, the boolean is stored with boolean.class and passed again on replay;
			// before ready the close goes straight to the delegate as with the ad close.
			pushDispatchData(mSocialGameDelegate, "SocialGameDelegate", "leaderboardDidClose", "leaderboardWillShow", null, leaderboardShown, boolean.class, false);
		} else {
			mSocialGameDelegate.leaderboardDidClose(leaderboardShown);
		}
	}

	@Override
	public void achievementsWillShow() {
		Log.v(TAG,"SocialGameDelegate achievementsWillShow");
		pushDispatchData(mSocialGameDelegate, "SocialGameDelegate", "achievementsWillShow", "achievementsDidClose", false);
	}

	@Override
	public void achievementsDidClose(boolean achievementsShown) {
		Log.v(TAG,"SocialGameDelegate achievementsDidClose");
		if (mPsdkReady) {
			pushDispatchData(mSocialGameDelegate, "SocialGameDelegate", "achievementsDidClose", "achievementsWillShow", null, achievementsShown, boolean.class, false);
		} else {
			mSocialGameDelegate.achievementsDidClose(achievementsShown);
		}
		
	}

	@Override
	public void socialServiceConnected() {
		Log.v(TAG,"SocialGameDelegate socialServiceConnected");
		// Connected and connectionFailed clear each other; as the failure text is not in its key,
		// a second failure after ready is suppressed until a connection is seen.
		pushDispatchData(mSocialGameDelegate, "SocialGameDelegate", "socialServiceConnected", "connectionFailed", false);
	}

	@Override
	public void connectDialogWillShow() {
		Log.v(TAG,"SocialGameDelegate connectDialogWillShow");
		pushDispatchData(mSocialGameDelegate, "SocialGameDelegate", "connectDialogWillShow", "connectDialogDidClose", false);
	}

	@Override
	public void connectDialogDidClose() {
		Log.v(TAG,"SocialGameDelegate connectDialogDidClose");
		if (mPsdkReady) {
			pushDispatchData(mSocialGameDelegate, "SocialGameDelegate", "connectDialogDidClose", "connectDialogWillShow", false);
		} else {
			// Before ready, the close is delivered directly and leaves any recorded
			// connectDialogWillShow in place.
			mSocialGameDelegate.connectDialogDidClose();
		}
		
	}

	@Override
	public void connectionFailed(String errorStr) {
		Log.v(TAG,"SocialGameDelegate connectionFailed");
		if (mPsdkReady) {
			pushDispatchData(mSocialGameDelegate, "SocialGameDelegate", "connectionFailed", "socialServiceConnected", null, errorStr, String.class, false);
		} else {
			mSocialGameDelegate.connectionFailed(errorStr);
		}
	}

	@Override
	public void onLocationLoaded(String location, long attribute) {
		Log.v(TAG,"LocationMgrDelegate onLocationLoaded");
		// Location keys carry the location string but not the attribute, so different locations
		// are tracked separately, while a repeat for one location with a new attribute is stored
		// but not dispatched.
		pushDispatchData(mLocationMgrDelegate, "LocationMgrDelegate", "onLocationLoaded", "onLocationFailed", null, location, String.class, attribute, long.class, false);
	}

	@Override
	public void onLocationFailed(String location, PublishingSDKErrors error) {
		Log.v(TAG,"LocationMgrDelegate onLocationFailed");
		pushDispatchData(mLocationMgrDelegate, "LocationMgrDelegate", "onLocationFailed", "onLocationLoaded", null, location, String.class, error, PublishingSDKErrors.class, false);
	}

	@Override
	public void onShown(String location, long attribute) {
		Log.v(TAG,"LocationMgrDelegate onShown");
		// Shown, show-failed and closed for one location each clear the other two when recorded,
		// so at most one of them is kept per location.
		pushDispatchData(mLocationMgrDelegate, "LocationMgrDelegate", "onShown", "onShowFailed", "onClosed", location, String.class, attribute, long.class, false);
	}

	@Override
	public void onShowFailed(String location, long attribute) {
		Log.v(TAG,"LocationMgrDelegate onShowFailed");
		if (mPsdkReady) {
			pushDispatchData(mLocationMgrDelegate, "LocationMgrDelegate", "onShowFailed", "onShown", "onClosed", location, String.class, attribute, long.class, false);
		} else {
			// Before ready the failure goes straight to the delegate and is not kept for replay.
			mLocationMgrDelegate.onShowFailed(location, attribute);
		}
	}

	@Override
	public void onClosed(String location, long attribute) {
		Log.v(TAG,"LocationMgrDelegate onClosed");
		if (mPsdkReady) {
			pushDispatchData(mLocationMgrDelegate, "LocationMgrDelegate", "onClosed", "onShown", "onShowFailed", location, String.class, attribute, long.class, false);
		} else {
			mLocationMgrDelegate.onClosed(location, attribute);
		}
	}

	@Override
	public void onConfigurationLoaded() {
		Log.v(TAG,"LocationMgrDelegate onClosed");
		// With no opposite, this is dispatched once per session, as with the banner configuration
		// update.
		pushDispatchData(mLocationMgrDelegate, "LocationMgrDelegate", "onConfigurationLoaded", false);
	}

	@Override
	public void onRequiredAction(Action action, Object object) {
		Log.v(TAG,"LocationMgrDelegate onRequiredAction");
		// Forwarded at once on the calling thread and not recorded.
		mLocationMgrDelegate.onRequiredAction(action, object);
	}

	@Override
	public void contentDidLoad(List<String> contentIDs) {
		Log.v(TAG,"DynamicAppExpansionDelegate contentDidLoad");
		// The list's toString text is part of the key, so a failure clears a success only for a
		// list with the same text.
		pushDispatchData(mDynamicAppExpansionDelegate, "DynamicAppExpansionDelegate", "contentDidLoad", "contentFailedToLoad", null, contentIDs, List.class, false);
	}

	@Override
	public void contentFailedToLoad(List<String> contentIDs, LoadingStatus error) {
		Log.v(TAG,"DynamicAppExpansionDelegate contentFailedToLoad");
		// error.getClass() is the lookup type, so error must be non-null and its runtime class
		// must be the one the delegate method declares.
		pushDispatchData(mDynamicAppExpansionDelegate, "DynamicAppExpansionDelegate", "contentFailedToLoad", "contentDidLoad", null, contentIDs, List.class, error, error.getClass(),false);
	}

	@Override
	public void contentLoadProgressUpdate(List<String> contentIDs, int progress) {
		Log.v(TAG,"DynamicAppExpansionDelegate contentFailedToLoad");
		// List.class, as the lookup needs the declared parameter type. progress is never null once
		// boxed, so contentIDs must be non-null or the call is rejected.
		pushDispatchData(mDynamicAppExpansionDelegate, "DynamicAppExpansionDelegate", "contentLoadProgressUpdate", null, null, contentIDs,  List.class, progress, int.class, true);
		
	}
}
