/*
 * Tracks two durations from app lifecycle callbacks: session time and total game time. Session
 * time is wall time since the session began minus time spent in the background. Total game time is
 * a foreground total kept across launches in the psdkAnalytics preferences file. onPaused adds the
 * stretch since the last resume to that total and records when the app went to the background.
 * onResume either adds the background gap to the session's down time or, for a new session or an
 * app restart, starts the session over.
 */
package com.privotec.publishingsdk.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;

import java.util.Calendar;

public class PSDKTimeManager extends AppLifeCycleDelegate {

    public static final String USERPREFS_KEY = "psdkAnalytics";
    public static final String USERPREFS_TOTAL_GAME_TIME_KEY = "psdkAnalyticsTotalGameTime";

    private PublishingSDKAppInfo mAppInfo;
    private long mStartSessionTime;
    /**
     * -1 means the app is in the foreground; any other value is the time of the last pause.
     */
    private long mWentToBackgroundTime = -1;
    private long mSessionAccumulatedDownTime = 0;
    private long mTotalGameTime;
    private long mResumeTime;

    public PSDKTimeManager(PublishingSDKAppInfo appInfo) {
        this.mAppInfo = appInfo;
        mStartSessionTime = now();
        mTotalGameTime = getTotalGameStartTimeFromPersistency();
        mResumeTime = now();
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState) {
        mResumeTime = now();
        if (resumeState != AppLifeCycleResumeState.ALCRS_NEW_SESSION && resumeState != AppLifeCycleResumeState.ALCRS_RESTART_APP) {

            if (mWentToBackgroundTime != -1) {
                // Example: paused at 60 s and resumed at 100 s gives 40 s of down time, so at 130
                // s getTotalSessionTime returns 130 - 40 = 90 s.
                mSessionAccumulatedDownTime +=  ( now() - mWentToBackgroundTime);
                mWentToBackgroundTime = -1;
            }
        } else {
            sessionTimerReset();
        }
    }

    @Override
    public void onPaused() {
        mWentToBackgroundTime = now();
        mTotalGameTime += timeSinceResume();
        setTotalGameTimeToPersistency(mTotalGameTime);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    public long getTotalSessionTime() {
        return (now() - mStartSessionTime) - mSessionAccumulatedDownTime;
    }

    /**
     * The persisted total already holds every stretch up to the last pause; only the current one
     * is added, while in the foreground.
     */
    public long getTotalGameTime() {
        return mTotalGameTime + (mWentToBackgroundTime == -1 ? timeSinceResume() : 0);
    }

    public long now() {
        return Calendar.getInstance().getTimeInMillis();
    }

    public long timeSinceResume() {
        return now() - mResumeTime;
    }

    private void sessionTimerReset() {
        mStartSessionTime = now();
        mSessionAccumulatedDownTime = 0;
        mWentToBackgroundTime = -1;
    }


    private long getTotalGameStartTimeFromPersistency(){

        SharedPreferences prefs = mAppInfo.getActivity().getSharedPreferences(USERPREFS_KEY, Context.MODE_PRIVATE);
        return prefs.getLong(USERPREFS_TOTAL_GAME_TIME_KEY, 0);
    }

    private void setTotalGameTimeToPersistency(long val){

        SharedPreferences prefs = mAppInfo.getActivity().getSharedPreferences(USERPREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(USERPREFS_TOTAL_GAME_TIME_KEY,val);
        // apply updates the in-memory preferences at once and writes to disk asynchronously,
        // unlike the commit used in LocalStorage.
        editor.apply();
    }
}
