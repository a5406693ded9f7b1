/*
 * Wraps the Chartboost SDK in static state shared by the whole process. init starts the SDK once
 * under a lock and registers a lifecycle delegate once, which forwards start, stop, pause, resume,
 * back and destroy to Chartboost using the first activity it was given. It also installs a
 * ChartboostDelegate that passes SDK events on to callers. Initialize, cache and load-failure
 * events go to every delegate in the global list. Dismiss, close, click and display events go only
 * to the callers that showInterstitial registered for that location. init must run before
 * addDelegate, or the added delegate is ignored.
 */
package com.privotec.publishingsdk.monetization.chartboost;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TTChartboost{

	private static TTChartboost instance =  null;
	/**
	 * Only the first activity passed to init is kept, and every lifecycle forward and the SDK
	 * start use it.
	 */
	private static Activity mActivity;
	/**
	 * Written with the location of the most recently displayed interstitial; the constructor
	 * resets it to null.
	 */
	private static String mLocation;
	private static boolean mRegisteredAppLifeCycleMgr = false;
    /**
     * Global listeners, created lazily in init; addDelegate and removeDelegate do nothing while it
     * is still null.
     */
    private static List<TTChartboostDelegate> mDelegates;
    /**
     * Becomes true only when the SDK calls didInitialize, and is read by isChartboostInitialized.
     */
    private static Boolean chartboostDidInitialize = false;

    /**
     * Guarded by lock so the SDK is started only once; the id and signature of any later init are
     * ignored.
     */
    private static boolean shouldInit = true;
    private static final Object lock = new Object();

    /**
     * Maps each location to the callers that asked to show an interstitial there; showInterstitial
     * fills it and the display, click, close and dismiss callbacks read it.
     */
    private static final Map<String,List<TTChartboostDelegate>> delegateToLocationsMap = new HashMap<String,List<TTChartboostDelegate>>();

	private static final String TAG = TTChartboost.class.getSimpleName();

	protected TTChartboost() {
		mLocation = null;
	}

	public static void init( final String id, final String signature, final Activity activity) {
		Log.v(TAG, "init called - id: " + id);

		// A later init with a different activity does not replace the stored one.
		if( mActivity == null) {
			mActivity = activity;
		}

        if (mDelegates == null) {
            mDelegates = new ArrayList<TTChartboostDelegate>();
        }

		// This flag is not checked under the lock, so the single registration holds for calls made
		// one after another.
		if( mRegisteredAppLifeCycleMgr == false) {
			ServiceManager.instance().getAppLifeCycleMgr().register(new AppLifeCycleDelegate(){

				@Override
				public void onStart() {
					Chartboost.onStart(mActivity);
				}

				@Override
				public void onStop() {
					// Any visible impression is closed before the stop is forwarded to the SDK.
					if( Chartboost.isAnyViewVisible()) {
						Chartboost.closeImpression();
					}
					Chartboost.onStop(mActivity);
				}

				@Override
				public boolean onBackPressed() {
					return Chartboost.onBackPressed();
				}

				@Override
				public void onDestroy() {
					Chartboost.onDestroy(mActivity);
				}

				@Override
				public void onPaused() {
					Chartboost.onPause(mActivity);
				}

				@Override
				public void onResume(AppLifeCycleResumeState reason) {
					Chartboost.onResume(mActivity);
				}

			});
			mRegisteredAppLifeCycleMgr = true;
		}

        synchronized(lock) {
            if(shouldInit) {
                // The SDK is started and its delegate set before onCreate and onStart are
                // forwarded, so the events those calls produce reach the delegate.
                Chartboost.startWithAppId(mActivity, id, signature);
                Chartboost.setLoggingLevel(CBLogging.Level.ALL);
                Chartboost.setDelegate(new ChartboostDelegate() {

                    @Override
                    public void didInitialize() {
                        // The flag is set before delegates are notified, so a delegate that calls
                        // isChartboostInitialized inside didInitialize already sees true.
                        TTChartboost.chartboostDidInitialize = true;
                        for (TTChartboostDelegate delegate : mDelegates) {
                            delegate.didInitialize();
                        }
                        super.didInitialize();
                    }

                    @Override
                    public void didCacheInterstitial(String location) {

                        for (TTChartboostDelegate delegate : mDelegates) {
                            delegate.didCacheInterstitial(location);
                        }

                        super.didCacheInterstitial(location);
                    }

                    @Override
                    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
                        for (TTChartboostDelegate delegate : mDelegates) {
                            // The SDK's error enum is passed on as its ordinal, so listeners
                            // receive its position in CBImpressionError rather than the enum.
                            delegate.didFailToLoadInterstitial(location, error.ordinal());
                        }
                        super.didFailToLoadInterstitial(location, error);
                    }

                    @Override
                    public void didDismissInterstitial(String location) {
                        // With no registered callers for this location, the loop runs over a new
                        // empty list and notifies no one.
                        for (TTChartboostDelegate delegate : (delegateToLocationsMap.containsKey(location) ? delegateToLocationsMap.get(location) : new ArrayList<TTChartboostDelegate>())) {
                            delegate.didDismissInterstitial(location);
                        }
                        // The list is emptied after notifying, so each show must register its
                        // caller again. A close reported after the dismiss reaches no one.
                        if (delegateToLocationsMap.containsKey(location)) {
                            delegateToLocationsMap.get(location).clear();
                        }
                        super.didDismissInterstitial(location);
                    }

                    @Override
                    public void didCloseInterstitial(String location) {
                        for (TTChartboostDelegate delegate : (delegateToLocationsMap.containsKey(location) ? delegateToLocationsMap.get(location) : new ArrayList<TTChartboostDelegate>())) {
                            delegate.didCloseInterstitial(location);
                        }
                        super.didCloseInterstitial(location);
                    }

                    @Override
                    public void didClickInterstitial(String location) {
                        for (TTChartboostDelegate delegate : (delegateToLocationsMap.containsKey(location) ? delegateToLocationsMap.get(location) : new ArrayList<TTChartboostDelegate>())) {
                            delegate.didClickInterstitial(location);
                        }
                        super.didClickInterstitial(location);
                    }

                    @Override
                    public void didDisplayInterstitial(String location) {
                        mLocation = location;
                        for (TTChartboostDelegate delegate : (delegateToLocationsMap.containsKey(location) ? delegateToLocationsMap.get(location) : new ArrayList<TTChartboostDelegate>())) {
                            delegate.didDisplayInterstitial(location);
                        }
                        super.didDisplayInterstitial(location);
                    }


                });

                Chartboost.onCreate(mActivity);
                Chartboost.onStart(mActivity);
                // Cleared inside the lock, so a concurrent init falls through to the
                // already-initiated log.
                shouldInit = false;
            }
            else {
                Log.v(TAG, "init : TTChartboost was already initiated - will not intiate again (if you are using multiple instances of CB it will show from the first key that was introduced)");
            }
        }

        }

	public static boolean hasInterstitial( String location) {
		return Chartboost.hasInterstitial(location);
	}

	public static void cacheInterstitial(  String location) {
		Chartboost.cacheInterstitial(location);
	}

    /**
     * The caller is added once per location, so showing twice before a dismiss notifies it once
     * per event.
     */
    public static void showInterstitial( String location, TTChartboostDelegate caller) {

        // Each location's list is created on first use and then reused, because a dismiss only
        // empties it.
        if (!delegateToLocationsMap.containsKey(location) ) {
         delegateToLocationsMap.put(location, new ArrayList<TTChartboostDelegate>());
        }
        if (!delegateToLocationsMap.get(location).contains(caller)) {
         delegateToLocationsMap.get(location).add(caller);
        }

        // The caller is registered before the show request, so the display callback for this show
        // can find it.
        Chartboost.showInterstitial(location);
    }

	public static void addDelegate(TTChartboostDelegate delegate) {

		if( mDelegates != null ) {
			// Duplicates are allowed: adding a delegate twice notifies it twice, and
			// removeDelegate removes only one occurrence.
			mDelegates.add(delegate);
		}
	}

	public static void removeDelegate(TTChartboostDelegate delegate) {

		if( mDelegates != null ) {
			mDelegates.remove(delegate);
		}
	}

	public static boolean isAnyViewVisible() {
		return Chartboost.isAnyViewVisible();
	}

    public static boolean isChartboostInitialized() {
        return chartboostDidInitialize;
    }






}
