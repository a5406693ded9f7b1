/*
 * Puts a full-window, clickable, solid-coloured View over the activity's decor view and removes it
 * only after both the duration timer and appIsReady have run, in either order. All state is read
 * and written in runnables on the main looper, so the two flags and mSplashView are only touched
 * from one thread. The timer's end tells the life-cycle manager onSplashScreenTimerDone, and
 * removal tells it onSplashScreenDone, after the optional delegate. A restart resume shows the
 * splash again, while a show with a view already up does nothing.
 */
package com.privotec.publishingsdk.splash;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.Splash;
import com.privotec.publishingsdk.services.SplashDelegate;

import org.json.JSONObject;

/**
 * Covers the game with the splash view on start and after a restart. Its timer (the section's
 * "duration", in seconds) and the game's appIsReady must both come before it is removed.
 */
public class SplashImpl extends AppLifeCycleDelegate implements Splash {
    private static final String TAG = SplashImpl.class.getSimpleName();
    /**
     * Used when the section has no "duration".
     */
    private static final int DEFAULT_DURATION_SECONDS = 2;
    /** The placeholder art: one solid colour over the whole game. */
    private static final int SPLASH_COLOR = Color.rgb(0x1e, 0x3a, 0x5f);

    private Activity mActivity;
    private AppLifeCycleMgr mAppLifeCycleMgr;
    /**
     * Only logged.
     */
    private String mOrientation;
    private Boolean mIsUnityGameEngine;
    private SplashDelegate mDelegate;
    private long mDurationMillis;
    private Handler mHandler;
    private View mSplashView;
    private boolean mTimerDone;
    private boolean mAppIsReady;

    private SplashImpl(Activity activity, AppLifeCycleMgr appLifeCycleMgr, String orientation, JSONObject config, Boolean isUnityGameEngine,
                       SplashDelegate delegate) {
        mActivity = activity;
        mAppLifeCycleMgr = appLifeCycleMgr;
        mOrientation = orientation;
        mIsUnityGameEngine = isUnityGameEngine;
        mDelegate = delegate;
        // Seconds to milliseconds in long arithmetic; for example, 3 becomes 3000.
        mDurationMillis = new ConfigurationFetcherHelper(config, null, null).getInt("duration", DEFAULT_DURATION_SECONDS) * 1000L;
        // Every show, appIsReady and timer runnable goes through this main-looper handler, which
        // runs them in the order they were posted.
        mHandler = new Handler(Looper.getMainLooper());
        // Registered before the first show, so a later restart resume can show the splash again.
        appLifeCycleMgr.register(this);
        show();
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState) {
        if (resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP) {
            show();
        }
    }

    @Override
    public void appIsReady() {
        // Posted rather than run directly, since the game may call this from any thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mAppIsReady = true;
                removeWhenDone();
            }
        });
    }

    private void show() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A second show while a splash is up neither resets the flags nor starts another
                // timer.
                if (mSplashView != null) {
                    return;
                }
                mTimerDone = false;
                // Each splash needs its own appIsReady; one handled before this runnable is
                // cleared here, so the game must call it again for this splash.
                mAppIsReady = false;
                mSplashView = new View(mActivity);
                mSplashView.setBackgroundColor(SPLASH_COLOR);
                // Clickable so touches stop at the splash and do not reach the game beneath.
                mSplashView.setClickable(true);
                ((ViewGroup) mActivity.getWindow().getDecorView()).addView(mSplashView,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                Log.d(TAG, "splash added, orientation: " + mOrientation + ", unity: " + mIsUnityGameEngine);
                if (mDelegate != null) {
                    mDelegate.onSplashAdded();
                }
                // The timer starts only when the view is added, so the duration counts from then.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mTimerDone = true;
                        mAppLifeCycleMgr.onSplashScreenTimerDone();
                        removeWhenDone();
                    }
                }, mDurationMillis);
            }
        });
    }

    private void removeWhenDone() {
        // Both calls must have run for the current view; each of them calls this, and whichever
        // comes second removes the splash.
        if (mSplashView == null || !mTimerDone || !mAppIsReady) {
            return;
        }
        ((ViewGroup) mSplashView.getParent()).removeView(mSplashView);
        mSplashView = null;
        Log.d(TAG, "splash removed");
        if (mDelegate != null) {
            mDelegate.onSplashRemoved();
        }
        // Told after the delegate, once the view is gone.
        mAppLifeCycleMgr.onSplashScreenDone();
    }
}
