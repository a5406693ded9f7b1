/*
 * Downloads a zipped configuration and unpacks it on a background thread. startDownload marks the
 * status Downloading, arms an optional abort timer and starts the thread. The thread and the timer
 * both end in finish, whose status check lets only the first of them record a result, report it
 * and wake waiters. The md5 of the last unpacked archive is kept beside the zip and lets an
 * unchanged archive skip unpacking. relativeToAbsolute and getGldVersion read the unpacked folder
 * as it is at the time of the call.
 */
package com.privotec.publishingsdk.runtimeconfig;

import android.util.Log;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.Connector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.PublishingSDKAppLogger;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.core.utils.ZipDecompress;
import com.privotec.publishingsdk.services.RuntimeConfig;
import com.privotec.publishingsdk.services.RuntimeConfigStatus;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the game's runtime configuration, /runtime-config/<store>/<app id>/runtimeConfig.zip on
 * the connector's domain, and unpacks it under the SDK's cache. Files found there replace the
 * game's own copies (relativeToAbsolute); its version.txt is the game level data version. Waiters
 * on this object are woken once the download is Done, in Error or Aborted by the timeout.
 */
public class RuntimeConfigImpl extends AppLifeCycleDelegate implements RuntimeConfig {
    private static final String TAG = RuntimeConfigImpl.class.getSimpleName();
    /**
     * Both the remote file's name and the local name of the fetched zip.
     */
    private static final String ZIP_NAME = "runtimeConfig.zip";

    private Connector mConnector;
    private String mStore;
    private PublishingSDKAppInfo mAppInfo;
    /**
     * Seconds before a download is aborted; a negative value arms no timer, and 0 arms one with no
     * delay.
     */
    private long mTimeoutSeconds;
    private PublishingSDKFileUtils mFileUtils = new PublishingSDKFileUtils();
    /**
     * Guarded by this object's monitor: written in startDownload and finish, read through
     * getStatus.
     */
    private RuntimeConfigStatus mStatus = RuntimeConfigStatus.NotStarted;
    /**
     * Null after a Done result, so a later success clears an earlier error.
     */
    private PublishingSDKErrors mLastError;
    private Timer mTimer;
    /**
     * Turns true at the first restart resume and stays true.
     */
    private boolean mRestarted;

    /**
     * Only joins the life-cycle events; nothing downloads until initialize runs.
     */
    private RuntimeConfigImpl(AppLifeCycleMgr appLifeCycleMgr) {
        appLifeCycleMgr.register(this);
    }

    private void initialize(Connector connector, String store, PublishingSDKAppInfo appInfo, long timeoutSeconds) {
        mConnector = connector;
        mStore = store;
        mAppInfo = appInfo;
        mTimeoutSeconds = timeoutSeconds;
        // The first download starts at once, before any resume.
        startDownload();
    }

    /**
     * A restart downloads again, once the last download has ended. The start's download is the
     * download of the first restart, which the start's first resume reports.
     */
    @Override
    public void onResume(AppLifeCycleResumeState resumeState) {
        // Trace: the first restart resume finds mRestarted false and only sets it. Each later
        // restart downloads again, but only once the previous download has ended, so a restart
        // during Downloading is dropped, not queued.
        if (resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP && isTerminal(getStatus()) && mRestarted) {
            startDownload();
        }
        // Set after the check, so the restart that turns it on is never the one that downloads.
        mRestarted |= (resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP);
    }

    private static boolean isTerminal(RuntimeConfigStatus status) {
        return status == RuntimeConfigStatus.Aborted || status == RuntimeConfigStatus.Done || status == RuntimeConfigStatus.Error;
    }

    /**
     * Kept apart from the runtimeConfigZip folder, so removing the unpacked files never removes
     * md5.txt.
     */
    private String getDownloadDir() {
        return mAppInfo.getCacheDir() + "/ttpsdk/runtimeConfig";
    }

    /**
     * Synchronized like finish, so a timer that fires at once waits until the status, the timer
     * field and the thread are all set up.
     */
    private synchronized void startDownload() {
        mStatus = RuntimeConfigStatus.Downloading;
        // For example, 10 seconds schedules the abort 10000 ms after the start.
        if (mTimeoutSeconds >= 0) {
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The download thread is not stopped; its own finish call is ignored once the
                    // status has left Downloading.
                    finish(RuntimeConfigStatus.Aborted, Analytics.ANALYTICS_RTC_PARAM_ABORT, PublishingSDKErrors.PSDK_CORE_BASE_ERROR);
                }
            }, mTimeoutSeconds * 1000);
        }
        // A new thread for each download keeps the fetch, the hashing and the unpacking off the
        // caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }).start();
    }

    /**
     * For store s and app id a the remote path is /runtime-config/s/a/runtimeConfig.zip, and the
     * zip is written into the cache's ttpsdk/runtimeConfigZip folder.
     */
    private void download() {
        String zipDir = mAppInfo.getCacheDir() + "/ttpsdk/runtimeConfigZip";
        // The folder must exist before the connector writes the zip into it.
        mFileUtils.makeDir(zipDir);
        String zipFile = zipDir + "/" + ZIP_NAME;
        // A failed fetch leaves the unpacked folder from an earlier success in place.
        if (!mConnector.startDownload("/runtime-config/" + mStore + "/" + mAppInfo.getAppId() + "/" + ZIP_NAME, zipDir)) {
            finish(RuntimeConfigStatus.Error, Analytics.ANALYTICS_RTC_PARAM_FAILED, PublishingSDKErrors.PSDK_CORE_BASE_ERROR);
            return;
        }

        // The md5 of the archive last unpacked tells an unchanged configuration.
        String md5 = Utils.md5(mFileUtils.getBytesFromFile(zipFile));
        String md5Path = zipDir + "/md5.txt";
        // Both must hold: a missing unpacked folder forces an unpack even when the hash matches.
        if (md5.equals(mFileUtils.getStringFromFile(md5Path)) && mFileUtils.isFileExist(getDownloadDir())) {
            // After a successful fetch the zip is deleted on every path; only md5.txt persists.
            mFileUtils.removeFile(zipFile);
            finish(RuntimeConfigStatus.Done, Analytics.ANALYTICS_RTC_PARAM_UPTODATE, null);
            return;
        }

        // Cleared first, so files dropped from the new archive are no longer found by
        // relativeToAbsolute.
        mFileUtils.removeDir(getDownloadDir());
        boolean unzipped = new ZipDecompress(zipFile, getDownloadDir()).unzip();
        mFileUtils.removeFile(zipFile);
        if (!unzipped) {
            // A partial unpack is removed and md5.txt is left alone. With the folder gone, the
            // check above fails next time and the archive is unpacked again.
            mFileUtils.removeDir(getDownloadDir());
            finish(RuntimeConfigStatus.Error, Analytics.ANALYTICS_RTC_PARAM_FAILED, PublishingSDKErrors.PSDK_CORE_BASE_ERROR);
            return;
        }
        // Written only after a full unpack, so the stored hash matches the folder on disk.
        mFileUtils.saveStringToFile(md5Path, md5);
        finish(RuntimeConfigStatus.Done, Analytics.ANALYTICS_RTC_PARAM_SUCCESS, null);
    }

    /** Only the first end of a download counts: a late download after the timeout changes nothing. */
    private synchronized void finish(RuntimeConfigStatus status, String analyticsParam, PublishingSDKErrors error) {
        // Also ignores calls while the status is NotStarted.
        if (mStatus != RuntimeConfigStatus.Downloading) {
            return;
        }
        if (mTimer != null) {
            // Cancelling also ends the Timer's own thread.
            mTimer.cancel();
            mTimer = null;
        }
        mStatus = status;
        mLastError = error;
        Log.d(TAG, "runtime config " + status);
        // Only Error and Aborted pass an error, so only they reach the SDK logger.
        if (error != null) {
            ServiceManager.instance().getLogger().log(PublishingSDKAppLogger.RUNTIME_CONFIG, "runtime config ended with " + status, 1);
        }
        try {
            JSONObject params = new JSONObject();
            // The parameter's name tells the outcome (success, up to date, failed or abort), and
            // its value is the store.
            params.put(analyticsParam, mStore);
            ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS, Analytics.ANALYTICS_RTC_EVENT_RUNTIME_CONFIG, params, false);
        } catch (JSONException e) {
            // A failed report does not undo the status already set.
            Log.e(TAG, "failed to report runtime config - " + e.getMessage());
        }
        // Wakes every thread waiting on this object; the caller must hold the monitor, which
        // synchronized gives.
        notifyAll();
    }

    @Override
    public String relativeToAbsolute(String input) {
        // For example, levels/1.json becomes its absolute path in the unpacked folder when that
        // file exists, and is returned unchanged otherwise, whatever the status.
        File downloaded = new File(getDownloadDir(), input);
        return downloaded.exists() ? downloaded.getAbsolutePath() : input;
    }

    @Override
    public int getDownloadPercentage() {
        // Read from the connector, not tied to this object's status.
        return mConnector.getDownloadPercentage();
    }

    @Override
    public synchronized RuntimeConfigStatus getStatus() {
        return mStatus;
    }

    @Override
    public PublishingSDKErrors getPSDKLastError() {
        return mLastError;
    }

    @Override
    public String getGldVersion() {
        // version.txt sits at the root of the unpacked folder; trailing whitespace such as a
        // newline is trimmed away.
        String version = mFileUtils.getStringFromFile(getDownloadDir() + "/version.txt");
        return (version != null) ? version.trim() : null;
    }
}
