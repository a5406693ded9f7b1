/*
 * Writes log lines to a file in the app cache and uploads them as one JSON payload each time the
 * app pauses. log filters by level and appends on the Timer's background thread. onPaused reads
 * and deletes the file, turns each line into a JSON object and posts the batch from a new thread,
 * putting the lines back if the post fails. Both paths lock on the same log file path string, so a
 * read-and-delete never interleaves with an append. A 302 reply stops logging and uploading for
 * the rest of this logger's life, while a full file pauses logging only until an upload succeeds.
 */
package com.privotec.publishingsdk.core.utils;

import android.util.Log;
import android.util.Pair;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishingSDKAppLogger extends AppLifeCycleDelegate {
    private static final String TAG = PublishingSDKAppLogger.class.getSimpleName();

    private static final String LOG_DELIMITER = ";";
    private static final long MAX_LOG_FILE_SIZE = 1000000;

    public static final String PSDK_LOGGER_VERSION_KEY = "2";

    public static final int None = 0;
    public static final int Error = 1;
    public static final int Warning = 2;
    public static final int Info = 3;

    public static final String HTTP_CONNECTOR = "HttpConnector";
    public static final String APPSHELF = "Appshelf";
    public static final String RUNTIME_CONFIG = "RunTimeConfig";
    public static final String APPS_FLYER = "AppsFlyer";

    private Timer mTimer;
    private boolean mStopLogger = false;
    private boolean mFileAtMaxSize = false;
    private String mLogFile;
    private PublishingSDKFileUtils mFileUtils = new PublishingSDKFileUtils();
    private PublishingSDKAppInfo mAppInfo;

    /**
     * Indexed by the level value, so types must lie between 0 and 3.
     */
    String[] mLogLevelStr = new String[]{"None", "Error", "Warning", "Info"};
    public int mLogLevel = None;
    /**
     * One identifier per logger instance, sent with every upload from that instance.
     */
    private String mGuid = UUID.randomUUID().toString();
    SimpleDateFormat mDateFormat;
    private String mStore = null;

    public PublishingSDKAppLogger(String store, PublishingSDKAppInfo appInfo) {
        this.mAppInfo = appInfo;
        mTimer = new Timer();
        mLogFile = mAppInfo.getCacheDir() + "/ttpsdk/PSDK.log";
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        mStore = store;

    }

    public void log(final String component, final String msg, final int type) {
        if (mStopLogger || mFileAtMaxSize) {
            return;
        }

        // A message passes only when its type is at most mLogLevel. With mLogLevel at Warning (2),
        // Error and Warning are kept and Info (3) is dropped; at the default None only type 0
        // passes.
        if (type > mLogLevel) {
            return;
        }

        final int logIndex = type;
        // A java.util.Timer runs its tasks one at a time on a single thread, so lines are appended
        // in call order.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                synchronized (mLogFile) {
                    if (mFileAtMaxSize) return;
                    // The size is checked before each append; once it exceeds MAX_LOG_FILE_SIZE
                    // the flag stays set until a 200 reply clears it.
                    mFileAtMaxSize = mFileUtils.getFileSize(mLogFile) > MAX_LOG_FILE_SIZE;
                    if (!mFileAtMaxSize) {
                        mFileUtils.appendLine(mLogFile, String.format("%s%s%s%s%s%s%s", msg, LOG_DELIMITER, mDateFormat.format(new Date()), LOG_DELIMITER, mLogLevelStr[logIndex], LOG_DELIMITER, component));
                    }
                }
            }
        }, 0);

    }

    @Override
    public void onPaused() {
        if (mStopLogger) {
            Log.v(TAG, "logger was stopped");
            return;
        }

        if (!mFileUtils.isFileExist(mLogFile)) {
            Log.d(TAG, "log file not exist");
            return;
        }

        final String logFileContent;
        // Reading and removing happen under the lock, so a line appended meanwhile goes into a
        // fresh file instead of being lost between the read and the delete.
        synchronized (mLogFile) {
            logFileContent = mFileUtils.getStringFromFile(mLogFile);
            if (logFileContent == null) {
                return;
            }
            mFileUtils.removeFile(mLogFile);
        }

        String[] lines = logFileContent.split("\n");
        if (lines.length == 0) {
            Log.d(TAG, "log file exist but empty");
            return;
        }

        String logData = null;
        try {
            JSONArray jsonLines = new JSONArray();
            for (String line : lines) {
                String[] data = line.split(LOG_DELIMITER);
                // Only lines with exactly four fields are sent: a message containing a semicolon,
                // such as "a;b", splits into five fields and is dropped.
                if (data.length == 4) {
                    JSONObject jobj = new JSONObject();
                    jobj.put("message", data[0]);
                    jobj.put("time", data[1]);
                    jobj.put("priority", data[2]);
                    jobj.put("component", data[3]);
                    jsonLines.put(jobj);
                }
            }
            JSONObject jobj = new JSONObject();
            jobj.put("log", jsonLines);
            jobj.put("guid", mGuid);
            jobj.put("logger_version", PSDK_LOGGER_VERSION_KEY);
            jobj.put(ServiceManager.PSDK_VERSION_KEY, ServiceManager.PSDK_VERSION_VALUE);
            jobj.put("store", mStore);
            jobj.put("bundleId", mAppInfo.getAppId());
            logData = jobj.toString();
        } catch (JSONException e) {
            Log.e(TAG, "onPaused send log JSONException: " + e.getMessage());
            return;
        }

        final String finalData = logData;
        new Thread(new Runnable() {

            @Override
            public void run() {

                HttpConnector connector = new HttpConnector(null);
                Pair<Integer, String> postDataResponse = connector.postData(
                        "http://clientlogger-prod.example/log/"
                        , finalData, 30000);

                // A null response is handled like a server error, so its lines are restored for
                // the next pause.
                int responseCode = (postDataResponse != null ? postDataResponse.first : 500);

                if (responseCode == 302) {
                    Log.d(TAG, "onPaused server return 302, logger will stop sending requests");
                    // Set from the upload thread; from then on, log and onPaused return at once.
                    mStopLogger = true;
                } else if (responseCode == 200) {
                    mFileAtMaxSize = false;
                } else {
                    // sending failed: put the unsent lines back ahead of anything logged meanwhile
                    synchronized (mLogFile) {
                        if (!mFileUtils.isFileExist(mLogFile)) {
                            mFileUtils.appendLine(mLogFile, logFileContent);
                        } else {
                            String newLogFileContent = mFileUtils.getStringFromFile(mLogFile);
                            mFileUtils.removeFile(mLogFile);
                            mFileUtils.appendLine(mLogFile, logFileContent);
                            mFileUtils.appendLine(mLogFile, newLogFileContent);
                        }
                    }
                }
            }
        }).start();
    }
}
