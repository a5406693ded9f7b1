/*
 * Construction installs this object as the process-wide default uncaught-exception handler and
 * keeps the handler it replaces. On a crash, if the configuration's "included" flag is set, the
 * app id, version, time, thread name and stack trace are written to a text file named after the
 * crash time in milliseconds. The exception then goes to the earlier handler, if there was one.
 */
package com.privotec.publishingsdk.crashTool;

import android.util.Log;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.services.CrashTool;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * While its section (or the fetched crashMonitoringTool type) keeps it included, every uncaught
 * exception leaves a report under the SDK's cache folder before it goes on to the handler that
 * was there before.
 */
public class CrashToolImpl implements CrashTool, Thread.UncaughtExceptionHandler {
    private static final String TAG = CrashToolImpl.class.getSimpleName();

    private PublishingSDKAppInfo mAppInfo;
    private ConfigurationFetcherHelper mConfiguration;
    private Thread.UncaughtExceptionHandler mPreviousHandler;

    private CrashToolImpl(PublishingSDKAppInfo appInfo, Map<String, Object> config, String type) {
        mAppInfo = appInfo;
        mConfiguration = new ConfigurationFetcherHelper(config, type, null);
        // The earlier handler must be read before replacing it; in the other order this object
        // would chain to itself and call itself without end.
        mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (mConfiguration.getBool("included", false)) {
            writeReport(thread, throwable);
        }
        // With no earlier handler the report is still written, and nothing else handles the
        // exception here.
        if (mPreviousHandler != null) {
            mPreviousHandler.uncaughtException(thread, throwable);
        }
    }

    private void writeReport(Thread thread, Throwable throwable) {
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        Date now = new Date();
        // The time uses a numeric pattern with a zone offset and Locale.US, so report times do not
        // depend on the device language.
        String report = "app: " + mAppInfo.getAppId() + "\n"
                + "version: " + mAppInfo.getAppVer() + "\n"
                + "time: " + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(now) + "\n"
                + "thread: " + thread.getName() + "\n"
                + stackTrace;
        // Milliseconds in the name keep reports from separate crashes apart; saveStringToFile
        // creates the crashReports folders when they are missing.
        String path = mAppInfo.getCacheDir() + "/ttpsdk/crashReports/crash-" + now.getTime() + ".txt";
        if (!new PublishingSDKFileUtils().saveStringToFile(path, report)) {
            Log.e(TAG, "failed to keep the crash report");
        }
    }
}
