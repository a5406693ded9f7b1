/*
 * Tracks the host activity's lifecycle and passes each callback to the registered delegates,
 * holding the lock on the delegate list. On each real resume it compares the time spent in the
 * background with the session and restart thresholds, and reports a plain resume, a new session or
 * a restart. It then starts a background thread that waits, in order, for runtime config, the
 * sessionStart location, the splash and the app's appIsReady call before telling the startup
 * delegate the SDK is ready. Threads hand off through flags plus wait/notify on the config object,
 * the location manager, this instance and mAppIsReadyLock. Launch-time buckets and device language
 * changes are logged to analytics.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.LocationMgrAttributes;
import com.privotec.publishingsdk.services.LocationMgrInternal;
import com.privotec.publishingsdk.services.RuntimeConfig;
import com.privotec.publishingsdk.services.RuntimeConfigStatus;
import com.privotec.publishingsdk.services.Splash;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLifeCycleMgr {
    /**
     * These thresholds are compared with differences of Utils.now(), and the ready timeout is
     * multiplied by 1000 before it is passed to a millisecond wait, so all three are treated as
     * seconds.
     */
    public static final long DEFAULT_SESSION_TIME = 300;
    public static final long DEFAULT_RESTART_TIME = 3600;
    public static final long DEFAULT_PSDK_READY_TIMEOUT = 8;

    private long mSessionTime = DEFAULT_SESSION_TIME;
    private long mRestartTime = DEFAULT_RESTART_TIME;
    private long mPsdkReadyTimeout = DEFAULT_PSDK_READY_TIMEOUT;

    /**
     * A value of -1 means no pause has happened in this instance, and onResume then always treats
     * the resume as a restart.
     */
    private long mGoToBackgroundTime = -1;

    /**
     * Set on each real resume; timeToReport measures the launch time from it.
     */
    private long mStartTime;
    private boolean mSplashIsDone = false;
    private List<AppLifeCycleDelegate> mDelegates = new ArrayList<AppLifeCycleDelegate>();
    private DelegateSyncMgr mStartupDelegate;
    /**
     * Incremented once per real resume, so a value of 1 marks the first resume of this instance
     * when choosing analytics labels.
     */
    private long mOnResumeCount = 0;
    /**
     * This flag and mSessionStartAndRuntimeConfigReady must both be true before
     * sendPSDKReadyAnalytics logs, and both are cleared after logging so the event is sent once
     * per resume.
     */
    private boolean mSplashTimerIsDone = false;
    private boolean mSessionStartAndRuntimeConfigReady = false;
    private LocalStorage mLocalStorage;
    private Splash mSplash;
    private static String PSDK_ENTER_BACKGROUND_DATE = "PSDK_BACKGROUND_TIME";
    private static String PSDK_SESSION_NUMBER = "PSDK_SESSION_NUMBER";
    /**
     * Loaded from local storage in the constructor and persisted each time a new session or
     * restart is detected, so the count survives process death.
     */
    private long mSessionNumber;
    /**
     * Makes repeated onResume calls without an onPaused between them return ALCRS_NONE instead of
     * starting a second session.
     */
    private boolean mResumeAlreadyCalled = false;
    /**
     * Set by appIsReady and cleared by onPaused; the readiness thread waits on mAppIsReadyLock
     * while this flag is false.
     */
    private boolean mAppIsReadyAlreadyCalled = false;
    private Object mAppIsReadyLock;

    private Activity mActivity;
    private final static String PSDK_USERPREFS_LANG_KEY = "psdkPersistencyLanguage";
    private final static String PSDK_USERPREFS_DEVICE_LANGUAGE = "psdkDeviceLanguage";
    private static final String TAG = AppLifeCycleMgr.class.getSimpleName();
    /**
     * Used to defer an onPaused that arrives before any onResume, so it can be replayed once the
     * resume completes.
     */
    protected boolean mOnResumeCalled, mOnPausedCalled;

    public AppLifeCycleMgr(DelegateSyncMgr delegate, Activity activity){
        mStartupDelegate = delegate;
        mLocalStorage = new LocalStorage(activity);
        mActivity = activity;
        // The session number defaults to 0 when nothing has been stored yet.
        mSessionNumber = mLocalStorage.getLong(PSDK_SESSION_NUMBER, 0);
        mAppIsReadyAlreadyCalled = false;
        mAppIsReadyLock = new Object();
        mOnPausedCalled = false;
        mOnResumeCalled = false;
    }

    public void setSplash(Splash splash){
        mSplash= splash;
    }


    public void onStart(){
        synchronized (mDelegates) {
            for (AppLifeCycleDelegate delegate : mDelegates) {
                delegate.onStart();
            }
        }
    }

    public void onStop(){
        synchronized (mDelegates) {
            for (AppLifeCycleDelegate delegate : mDelegates) {
                delegate.onStop();
            }
        }
    }

    /**
     * Notifies delegates first, then calls ServiceManager's declared onDestroy through reflection
     * with setAccessible, so the method does not have to be public; any reflection failure is only
     * logged.
     */
    public void onDestroy(){
        Class<?> clazz = null;
        synchronized (mDelegates) {
            for (AppLifeCycleDelegate delegate : mDelegates) {
                delegate.onDestroy();
            }
        }

        try {
            clazz = Class.forName("com.privotec.publishingsdk.core.ServiceManager");

            Method onDestroy = clazz.getDeclaredMethod("onDestroy");
            onDestroy.setAccessible(true);
            onDestroy.invoke(ServiceManager.instance());
        } catch (ClassNotFoundException classNotFoundException) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + classNotFoundException.getMessage());
        } catch (SecurityException securityException) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + securityException.getMessage());
        } catch (NoSuchMethodException noSuchMethodException) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + noSuchMethodException.getMessage());
        } catch (IllegalArgumentException illegalArgumentException) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + illegalArgumentException.getMessage());
        } catch (IllegalAccessException illegalAccessException) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + illegalAccessException.getMessage());
        } catch (InvocationTargetException invocationTargetException) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + invocationTargetException.getMessage());
        }
    }

    /**
     * Uses |= rather than ||, so every delegate is called even after one reports that it handled
     * the press; the result is true if any of them did.
     */
    public boolean onBackPressed(){
        boolean rc = false;

        synchronized (mDelegates) {
            for (AppLifeCycleDelegate delegate : mDelegates) {
                rc |= delegate.onBackPressed();
            }
        }

        return rc;
    }

    /**
     * On a restart, the thread waits for config and location before readiness; on a resume or new
     * session it skips those waits and depends only on the splash state.
     */
    private void updateStartupDelegate(AppLifeCycleResumeState resumeState){
        if (resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Start of the timeout budget that the config wait and the location wait
                    // share.
                    final long startTime = Utils.now();

                    // Wait for configuration
                    RuntimeConfig rtc = ServiceManager.instance().getRuntimeConfig();
                    if (rtc != null) {
                        synchronized (rtc) {
                            try {
                                RuntimeConfigStatus status = rtc.getStatus();
                                // Waits only while the config is not in a terminal state, and the
                                // wait has no timeout, so this thread stays blocked until
                                // something notifies rtc.
                                if (status != RuntimeConfigStatus.Aborted && status != RuntimeConfigStatus.Done && status != RuntimeConfigStatus.Error) {
                                    rtc.wait();
                                }
                            } catch (java.lang.InterruptedException ie) {
                                Log.e(TAG, "Wait for RuntimeConfig, InterruptedException: " + ie.getMessage());
                            }
                        }
                    }

                    // Notify configuration receipt
                    mStartupDelegate.onConfigurationReady();

                    // Wait (up to the remaining timeout) for the session start location
                    long timeLeft = mPsdkReadyTimeout - (Utils.now() - startTime);
                    if (timeLeft > 0) {
                        LocationMgrInternal locationMgr = (LocationMgrInternal) ServiceManager.instance().getLocationMgr();
                        if (locationMgr != null && locationMgr.isLocationConfigured("sessionStart")) {
                            // Waits only when the sessionStart location reports no source yet; a
                            // location that is already resolved needs no wait.
                            if (locationMgr.isLocationReadyIgnorePsdkReadiness("sessionStart") == LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE) {
                                synchronized (locationMgr) {
                                    try {
                                        Log.d(TAG, "Waiting for sessionStart " + timeLeft * 1000 + " mili");
                                        locationMgr.wait(timeLeft * 1000);
                                    } catch (java.lang.InterruptedException ie) {
                                        Log.e(TAG, "Wait for sessionStart, InterruptedException: " + ie.getMessage());
                                    }
                                }
                            }
                        }
                    }
                    Log.d(TAG, "Finish Waiting for sessionStart");
                    // Marks one of the two conditions sendPSDKReadyAnalytics requires.
                    mSessionStartAndRuntimeConfigReady = true;

                    if (mSplash != null) {
                        // Wait for Splash
                        synchronized (AppLifeCycleMgr.this) {
                            // The flag is checked under the same monitor that onSplashScreenDone
                            // notifies, so a splash that has already finished does not leave this
                            // thread waiting.
                            if (!mSplashIsDone) {
                                try {
                                    AppLifeCycleMgr.this.wait();
                                } catch (InterruptedException e) {
                                    Log.e(TAG, "Wait for Splash, InterruptedException: " + e.getMessage());
                                }
                            }
                        }
                    }
                    // Notify components about PSDK ready event
                    sendPSDKReadyAnalytics();

                    if (ServiceManager.instance().getLocationMgr() != null) {
                        LocationMgrInternal loc = (LocationMgrInternal) ServiceManager.instance().getLocationMgr();
                        // The location manager is told the SDK is ready only once the audience
                        // mode is known.
                        if (loc != null && ServiceManager.instance().getAudience().getAudienceMode() != GlobalData.AudienceMode.MIXED_UNKNOWN) {
                            loc.onPsdkReady();
                        }
                    }
                    //wait for appIsReady call
                    synchronized (mAppIsReadyLock) {
                        // Checking the flag under the lock keeps an appIsReady call that came
                        // earlier from being missed, which would block this thread indefinitely.
                        if (!mAppIsReadyAlreadyCalled) {
                            try {
                                mAppIsReadyLock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    synchronized (mDelegates) {
                        // When the audience mode is still unknown, the startup delegate is handed
                        // to the audience object so readiness is announced later instead of now.
                        if (ServiceManager.instance().getAudience().getAudienceMode() != GlobalData.AudienceMode.MIXED_UNKNOWN) {
                            mStartupDelegate.onPSDKReady();
                        } else {
                            ((GlobalData.AudienceInternal) ServiceManager.instance().getAudience()).delayOnPsdkReady(mStartupDelegate);
                        }
                    }
                }
            }).start();
        }else{
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // With no config or location to wait for, this path counts the splash timer as
                    // done right away.
                    mSplashTimerIsDone = true;
                    if (mSplash != null) {
                        synchronized (AppLifeCycleMgr.this) {
                            // If a splash is still showing, the thread ends here without
                            // announcing readiness.
                            if (!mSplashIsDone) {
                                return;
                            }
                        }
                    }

                    mSessionStartAndRuntimeConfigReady = true;

                    sendPSDKReadyAnalytics();

                    if (ServiceManager.instance().getLocationMgr() != null) {
                        LocationMgrInternal loc = (LocationMgrInternal) ServiceManager.instance().getLocationMgr();
                        if (loc != null && ServiceManager.instance().getAudience().getAudienceMode() != GlobalData.AudienceMode.MIXED_UNKNOWN) {
                            loc.onPsdkReady();
                        }
                    }
                    //wait for appIsReady call
                    synchronized (mAppIsReadyLock) {
                        if (!mAppIsReadyAlreadyCalled) {
                            try {
                                mAppIsReadyLock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    synchronized (mDelegates) {
                        if (ServiceManager.instance().getAudience().getAudienceMode() != GlobalData.AudienceMode.MIXED_UNKNOWN) {
                            mStartupDelegate.onPSDKReady();
                        } else {
                            ((GlobalData.AudienceInternal) ServiceManager.instance().getAudience()).delayOnPsdkReady(mStartupDelegate);
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Synchronized on this instance, which is the same monitor used for the splash wait, so
     * callers on different threads cannot both log. Example labels: no stored background date
     * gives "PSDK launch - first"; the first resume of a later run gives "PSDK launch - post
     * first"; any other resume gives "PSDK on return from BG".
     */
    private synchronized void sendPSDKReadyAnalytics(){
        if (ServiceManager.instance().getAnalytics() == null){
            return;
        }

        if (mSplashTimerIsDone && mSessionStartAndRuntimeConfigReady) {
            String paramName=null;

            if (mLocalStorage.getLong(PSDK_ENTER_BACKGROUND_DATE, -1) == -1) {
                paramName = "PSDK launch - first";
            } else if (mOnResumeCount == 1) {
                paramName = "PSDK launch - post first";
            } else {
                paramName = "PSDK on return from BG";
            }
            try {
                JSONObject params = new JSONObject();
                params.put(paramName, timeToReport());
                ServiceManager.instance().getAnalytics().logEvent(3, "Application Launch Time", params, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mSessionStartAndRuntimeConfigReady = false;
            mSplashTimerIsDone = false;
        }
    }

    /**
     * Acts once per foreground period, because onPaused clears the flag. It wakes the readiness
     * thread, logs the app's own launch time, and forwards the call to the splash.
     */
    public void appIsReady(){
        if (mAppIsReadyAlreadyCalled) {
            return;
        }
        mAppIsReadyAlreadyCalled = true;

        synchronized (mAppIsReadyLock) {
            // notify wakes a single waiter, which matches the one readiness thread each resume
            // starts.
            mAppIsReadyLock.notify();
        }

        if (ServiceManager.instance().getAnalytics() == null){
            return;
        }

        String paramName=null;

        if (mLocalStorage.getLong(PSDK_ENTER_BACKGROUND_DATE, -1)==-1) {
            paramName = "App launch - first";
        }else if(mOnResumeCount == 1){
            paramName = "App launch - post first";
        }else{
            paramName = "App returns from BG";
        }
        try {
            JSONObject params = new JSONObject();
            params.put(paramName,timeToReport());
            ServiceManager.instance().getAnalytics().logEvent(3, "Application Launch Time", params, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(mSplash != null){
            mSplash.appIsReady();
        }
    }

    /**
     * Buckets the elapsed time since the last resume into whole units; for example, 7 falls into
     * "6-10", 5 into "1-5" and 21 into "21+".
     */
    private String timeToReport(){
        String rc;
        long executionTime = Utils.now() - mStartTime;
        if(executionTime < 6 ){
            rc = "1-5";
        }else if(executionTime < 11 ){
            rc = "6-10";
        }else if(executionTime < 16 ){
            rc = "11-15";
        }else if(executionTime < 21 ){
            rc = "16-20";
        }else{
            rc = "21+";
        }

        return rc;
    }

    public void onSplashScreenDone(){
        // The flag is set before the lock is taken; the waiter re-checks it under the lock before
        // waiting.
        mSplashIsDone = true;
        synchronized (this){
            this.notify();
        }
    }

    public void setConfigParams(long sessionTime, long restartTime, long psdkReadyTimeout) {
        mSessionTime = sessionTime;
        mRestartTime = restartTime;
        mPsdkReadyTimeout = psdkReadyTimeout;
    }

    // Leaves the PSDK ready timeout unchanged
    public void setConfigParams(long sessionTime, long restartTime) {
        mSessionTime = sessionTime;
        mRestartTime = restartTime;
    }

    /**
     * Delegates receive every callback in the order they were registered.
     */
    public void register(AppLifeCycleDelegate delegate){
        synchronized (mDelegates) {
            mDelegates.add(delegate);
        }
    }

    public AppLifeCycleResumeState onResume(){
        // A duplicate resume still replays a pause that was deferred before it.
        if (mResumeAlreadyCalled) {
            mOnResumeCalled = true;
            if(mOnPausedCalled) {
                Log.w(TAG, "calling onPaused to compensate for unity life cycle disorder.");
                onPaused();
                mOnPausedCalled = false;
                mOnResumeCalled = false;
            }
            return AppLifeCycleResumeState.ALCRS_NONE;
        }
        // Language handling runs only on a real resume, not on duplicates.
        handleDeviceLanguageChanged();
        logCurrentLanguageToPersistency();

        mResumeAlreadyCalled = true;
        ++mOnResumeCount;
        mStartTime = Utils.now();
        AppLifeCycleResumeState state = AppLifeCycleResumeState.ALCRS_RESUME;
        // Without a splash, the splash timer condition counts as already met.
        mSplashTimerIsDone = (mSplash==null);
        mSessionStartAndRuntimeConfigReady = false;

        // Example with the defaults (300 and 3600): 100 in the background gives RESUME, 400 gives
        // NEW_SESSION and 4000 gives RESTART_APP; the comparisons are strict, so exactly 300 stays
        // a plain RESUME.
        if (mGoToBackgroundTime > 0) {
            long timeInBackground = (Utils.now() - mGoToBackgroundTime);
            if(timeInBackground > mRestartTime){
                mSplashIsDone = false;
                state = AppLifeCycleResumeState.ALCRS_RESTART_APP;
            }else if(timeInBackground > mSessionTime){
                state = AppLifeCycleResumeState.ALCRS_NEW_SESSION;
            }
        }else{
            mSplashIsDone = false;
            state = AppLifeCycleResumeState.ALCRS_RESTART_APP;
        }

        // Both NEW_SESSION and RESTART_APP advance and persist the session number before delegates
        // see the state.
        if(state != AppLifeCycleResumeState.ALCRS_RESUME) {
            mSessionNumber++;
            mLocalStorage.setLong(PSDK_SESSION_NUMBER, mSessionNumber);
            mStartupDelegate.startNewSession();
        }

        // An exception from a delegate stops the loop, skips the readiness thread, and is logged,
        // so onResume still returns the computed state.
        try {
            synchronized (mDelegates) {
                for (AppLifeCycleDelegate delegate : mDelegates) {
                    long time = System.currentTimeMillis();
                    delegate.onResume(state);
                    Log.d(TAG, "Processing delegate " + delegate.getClass().toString() + " took " + (System.currentTimeMillis() - time));
                }
            }

            updateStartupDelegate(state);
        }
        catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
        mOnResumeCalled = true;
        // Replays an onPaused that arrived before this resume, so the pause state and the
        // background timestamp are still recorded.
        if(mOnPausedCalled) {
            Log.w(TAG, "calling onPaused to compensate for unity life cycle disorder.");
            onPaused();
            mOnPausedCalled = false;
            mOnResumeCalled = false;
        }
        return state;
    }

    /**
     * If no resume has been seen, the pause is only recorded for replay. Otherwise it clears the
     * resume and appIsReady guards and stores the background time in memory and storage, which the
     * next onResume and the launch labels both read.
     */
    public void onPaused(){
        if(!mOnResumeCalled) {
            mOnPausedCalled = true;
            return;
        }
        mResumeAlreadyCalled = false;
        mAppIsReadyAlreadyCalled = false;
        mGoToBackgroundTime = Utils.now();
        mLocalStorage.setLong(PSDK_ENTER_BACKGROUND_DATE, mGoToBackgroundTime);

        LocationMgrInternal loc = (LocationMgrInternal) ServiceManager.instance().getLocationMgr();
        if (loc != null){
            loc.onPsdkNotReady();
        }

        for (AppLifeCycleDelegate delegate: mDelegates) {
            Log.e(TAG, "onPaused is called for delegate: " + delegate);
            delegate.onPaused();
        }
    }

    public void onSplashScreenTimerDone(){
        // Either this call or the readiness thread sets the second condition, and whichever comes
        // last triggers the log.
        mSplashTimerIsDone = true;
        sendPSDKReadyAnalytics();
    }

    public long getSessionNumber(){
        return mSessionNumber;
    }

    /**
     * Every delegate is offered the result; the return value is true if any delegate handled it.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handledByPSDK=false;
        synchronized (mDelegates) {
            for (AppLifeCycleDelegate delegate : mDelegates) {
                handledByPSDK |= delegate.onActivityResult(requestCode, resultCode, data);
            }
        }
        return handledByPSDK;
    }

    private void logCurrentLanguageToPersistency() {
    }

    /**
     * Example: if "en" is stored and the locale is now "fr", "fr" is saved and an event is logged.
     * An empty stored value, as on first use, also counts as a change.
     */
    private void handleDeviceLanguageChanged() {
        String currentLanguage = Locale.getDefault().getLanguage();
        SharedPreferences prefs = mActivity.getSharedPreferences(PSDK_USERPREFS_LANG_KEY, 0);
        String prevLanguage = prefs.getString(PSDK_USERPREFS_DEVICE_LANGUAGE, "");

        if(prevLanguage.isEmpty() || currentLanguage.compareTo(prevLanguage) != 0) {

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PSDK_USERPREFS_DEVICE_LANGUAGE, currentLanguage);
            editor.apply();
            if (ServiceManager.instance().getAnalytics() != null){
                try {
                    JSONObject params = new JSONObject();
                    params.put("Language Code", currentLanguage);
                    ServiceManager.instance().getAnalytics().logEvent(3, "Device Language Changed", params, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    private class AppLifeCycleMgrAsyncTask extends AsyncTask<AppLifeCycleResumeState, Void, Void> {
        AppLifeCycleDelegate mAppLifeCycleDelegate;
        AppLifeCycleMgrAsyncTask(AppLifeCycleDelegate appLifeCycleDelegate){
            mAppLifeCycleDelegate = appLifeCycleDelegate;
        }

        @Override
        protected Void doInBackground(AppLifeCycleResumeState... state) {
            // Reads only the first argument: a non-null state is passed to onResume, and null
            // means the delegate is paused.
            if (state[0] != null){
                mAppLifeCycleDelegate.onResume(state[0]);
            }else{
                mAppLifeCycleDelegate.onPaused();
            }

            return null;
        }
    }
}
