/*
 * Collects analytics events as JSON records and sends them through a Kinesis recorder, which saves
 * records to a disk queue and submits them on a repeating timer. configure decodes the configured
 * key into a region, a stream, session credentials and an expiration time, and if the key has not
 * expired it builds the recorder on a background thread and starts the timer. A record is saved
 * only when three conditions hold: the user id lookup has finished, the recorder exists and
 * onResume has run. Until then records wait in mPersistencyEvents, and logPersistencyItems flushes
 * that set whenever one of the conditions becomes true. onPaused writes the waiting records to
 * SharedPreferences, and onResume reads them back, fills in missing session fields and flushes
 * them; the two event counters are read from LocalStorage at construction and written back in
 * onStop.
 */
package com.privotec.publishingsdk.analyticsagents.ttanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.regions.Regions;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.AdvertisingIdClient;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.core.utils.PSDKTimeManager;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.AnalyticsAgents;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are read and written from the caller's thread, the timer thread and the threads started
 * here, and the only lock used is the agent instance itself.
 */
public class TTAnalyticsAgent implements AnalyticsAgents {
    public static final String TAG = TTAnalyticsAgent.class.getSimpleName();
    /**
     * Used both as the SharedPreferences file name and as the key of the string set that holds
     * records across a pause.
     */
    public final String TT_EVENTS_BACKUP = "ttEventsBackup";
    public final String ANALYTICS_TT_KEY = "key";
    public final String ANALYTICS_TT_INTERVAL = "interval";
    public final String ANALYTICS_TT_SEND_USER_ID = "sendAndroidAdvertisersId";
    public final String TT_ANALYTICS_TYPE_SS = "sessionStart";
    public final String TT_ANALYTICS_TYPE_LOGEVENT = "logEvent";
    public final String TT_ANALYTICS_USER_ID = "userId";
    public final String TT_ANALYTICS_SESSION_ID = "sessionId";
    public final String TT_ANALYTICS_TYPE = "type";
    public final String TT_ANALYTICS_TIME = "time";
    public final String TT_ANALYTICS_PARAMS = "params";
    public final String TT_ANALYTICS_BUNDLE_ID = "bundleID";
    public final String TT_ANALYTICS_STORE = "store";
    public final String TT_ANALYTICS_CONNECTION_TYPE = "internetConnectionState";
    public final String TT_ANALYTICS_OS_VERSION = "osVersion";
    public final String TT_ANALYTICS_DEVICE_LANG = "deviceLang";
    public final String TT_ANALYTICS_PSDK_LANG = "psdkLang";
    public final String TT_ANALYTICS_APP_VERSION = "appVersion";
    public final String TT_ANALYTICS_PSDK_VERSION = "psdkVersion";
    public final String TT_ANALYTICS_PLATFORM_VERSION = "gameVersion";
    public final String TT_ANALYTICS_SESSION_INDEX = "sessionIndex";
    public final String TT_ANALYTICS_DEVICE_TIME_ZONE = "deviceTimeZone";
    public final String TT_ANALYTICS_DEVICE_MODEL = "deviceModel";
    public final String TT_ANALYTICS_GEO_CODE = "geoCode";
    public final String TT_ANALYTICS_ANONYMOUS_VAL = "anonymous";
    /**
     * Written as the geoCode of session start records when the configuration has no geo code.
     */
    public final String TT_ANALYTICS_UNKNOWN_VAL = "UNKNONWN";
    public final String TT_ANALYTICS_EVENT_NAME = "eventName";
    public final String TT_ANALYTICS_UNIQUE_INDEX = "uniqueIndex";
    public final String TT_ANALYTICS_LOG_EVENT_COUNTER = "logEventCounter";
    public final String TT_ANALYTICS_SENT_EVENT_COUNTER = "sentEventCounter";
    public final String TT_ANALYTICS_LOG_EVENT_COUNTER_PERSISTENCY_KEY = "ttAnalyticsLogEventCounter";
    public final String TT_ANALYTICS_SENT_EVENT_COUNTER_PERSISTENCY_KEY = "ttAnalyticsSentEventCounter";

    /**
     * The Z pattern writes and parses the zone as a numeric offset such as +0200, and it does not
     * accept a bare trailing 'Z'.
     */
    public final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    public final String TT_ANALYTICS_START_TIME = "ttAnalyticsStartTime";
    public final String TT_ANALYTICS_EVENT_DURATION = "eventDuration";
    public final String TT_ANALYTICS_TOTAL_GAME_DURATION = "totalGameDuration";
    public final String TT_ANALYTICS_GAME_DURATION = "gameDuration";

    /**
     * Positions of the six ';'-separated fields inside the decoded key.
     */
    protected final int ENCODED_DATA_INDEX_REGION = 0;
    protected final int ENCODED_DATA_INDEX_STREAM = 1;
    protected final int ENCODED_DATA_INDEX_KEY = 2;
    protected final int ENCODED_DATA_INDEX_SECRET = 3;
    protected final int ENCODED_DATA_INDEX_TOKEN = 4;
    protected final int ENCODED_DATA_INDEX_EXPIRATION = 5;
    protected final int ENCODED_DATA_NUM_OF_PARAMS = 6;
    protected String mEncodedData;
    protected String mKey;
    protected String mSecret;
    protected Regions mRegion;
    protected String mStream;
    protected String mToken;
    /**
     * Expiration in epoch milliseconds; while no key has been parsed it stays 0, so the expiry
     * check in configure fails and no recorder is built.
     */
    protected long mExpiration;
    protected boolean mSendUserId;
    /**
     * Submit period in seconds; scheduleKinesis multiplies it by 1000.
     */
    protected int mInterval;
    /**
     * Set once mUserId holds its final value for the current configuration, either from the
     * advertising id lookup or from the anonymous value.
     */
    protected boolean mUserIdFetchDone;
    protected String mUserId;
    protected String mSessionId;
    protected String mStore;
    protected String mGamePlatformVersion;
    protected KinesisRecorder mKinesisRecorder;
    protected Timer mTimer;
    protected PublishingSDKAppInfo mAppInfo;
    protected boolean[] mAnalyticsServices;
    /**
     * Records waiting for the send conditions; every access is made under the instance lock.
     */
    protected HashSet<JSONObject> mPersistencyEvents;
    /**
     * True between onResume and onPaused; while it is false, new records carry null session fields
     * and stay in memory.
     */
    protected boolean mOnResumeCalled;
    /**
     * Starts at -1 so that the first real session number never matches and the first session start
     * record is always built.
     */
    protected long mSessionStartSentNum;
    protected String mGeoCode;
    /**
     * Running counters stamped into each record as logEventCounter and sentEventCounter, restored
     * from LocalStorage and saved in onStop.
     */
    protected int mLogEventCounter;
    protected int mSentEventCounter;

    /**
     * Open timed events, keyed by name: a copy of the start params plus the start time in
     * milliseconds. Starting an event with the same name again replaces the earlier entry.
     */
    protected Map<String, JSONObject> mTimedEvents;
    protected AdvertisingIdClient.AdInfo mAdInfo;
    protected String mPsdkLanguage;

    /**
     * Leaves every field at its default and skips configure, so none of the collections exist
     * until a subclass sets them.
     */
    protected TTAnalyticsAgent() {

    }

    /**
     * The collections and counters are created before configure runs, because configure can call
     * logPersistencyItems and starts the timer; configure must stay the last step.
     */
    public TTAnalyticsAgent(PublishingSDKAppInfo appInfo, Map<String, Object> configurationData) {
        this.mSessionStartSentNum = -1;
        this.mUserIdFetchDone = false;
        this.mOnResumeCalled = false;
        this.mAppInfo = appInfo;
        ConfigurationFetcherHelper helper = new ConfigurationFetcherHelper(configurationData, null, null);
        this.mStore = helper.getString("store");
        this.mGamePlatformVersion = helper.getString("gamePlatformVersion");
        this.mPsdkLanguage = helper.getString("psdkLang");
        mPersistencyEvents = new HashSet<>();
        this.mAnalyticsServices = new boolean[2];
        this.mTimedEvents = new HashMap<>();
        LocalStorage localStorage = new LocalStorage(mAppInfo.getActivity());
        // Counters are stored as longs and narrowed to int here, so a stored value above
        // Integer.MAX_VALUE would wrap.
        mLogEventCounter = (int) localStorage.getLong(TT_ANALYTICS_LOG_EVENT_COUNTER_PERSISTENCY_KEY, 0);
        mSentEventCounter = (int) localStorage.getLong(TT_ANALYTICS_SENT_EVENT_COUNTER_PERSISTENCY_KEY, 0);
        configure(helper.getMap());
    }

    /**
     * Resolves mUserId either through the delegate callback or through the value returned at once.
     * Both paths set the anonymous value when the advertising info is null, when limited ad
     * tracking is on, or when the id is null, then mark the fetch done and flush waiting records.
     */
    public void updateAdvertisingId() {

        // Cleared first so that records logged during the lookup carry a null userId, which
        // saveKinesisLog fills in later.
        mUserIdFetchDone = false;
        if (!mSendUserId) {
            mUserId = TT_ANALYTICS_ANONYMOUS_VAL;
            mUserIdFetchDone = true;
            return;
        }
        try {
            mAdInfo = AdvertisingIdClient.getAdvertisingIdInfo(mAppInfo.getActivity(), new AdvertisingIdClient.AdvertisingIdUpdateDelegate() {
                @Override
                public void updateAdvertisingId(AdvertisingIdClient.AdInfo adInfo) {
                    mAdInfo = adInfo;
                    if (mAdInfo != null) {
                        if (!mAdInfo.isLimitAdTrackingEnabled()) {
                            mUserId = mAdInfo.getId() != null ? mAdInfo.getId() : TT_ANALYTICS_ANONYMOUS_VAL;
                        } else {
                            mUserId = TT_ANALYTICS_ANONYMOUS_VAL;
                        }
                    } else {
                        mUserId = TT_ANALYTICS_ANONYMOUS_VAL;
                    }
                    mUserIdFetchDone = true;
                    TTAnalyticsAgent.this.logPersistencyItems();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Covers the case where the client returns the info right away instead of, or as well as,
        // through the delegate; a thrown exception leaves mAdInfo as it was and the fetch not
        // done.
        if (mAdInfo != null) {
            if (!mAdInfo.isLimitAdTrackingEnabled()) {
                mUserId = mAdInfo.getId() != null ? mAdInfo.getId() : TT_ANALYTICS_ANONYMOUS_VAL;
            } else {
                mUserId = TT_ANALYTICS_ANONYMOUS_VAL;
            }
            mUserIdFetchDone = true;
            TTAnalyticsAgent.this.logPersistencyItems();
        }
    }

    /**
     * Runs on construction and on every fetched configuration. The interval and user id settings
     * always apply, the key is decoded only when it is new, and the recorder is rebuilt only when
     * the key decodes fully and has not expired.
     */
    public void configure(Map<String, Object> configurationData) {
        ConfigurationFetcherHelper configuration = new ConfigurationFetcherHelper(configurationData, null, null);
        // On the first call this is 0, so any configured interval counts as a change.
        int prevInterval = mInterval;
        mInterval = configuration.getInt(ANALYTICS_TT_INTERVAL, 60);
        // An explicit 0 would give a timer period of zero, which Timer rejects, so it falls back
        // to 60 seconds, the same as the default.
        if (mInterval == 0) {
            mInterval = 60;
        }
        mSendUserId = configuration.getBool(ANALYTICS_TT_SEND_USER_ID, true);

        // Runs before the key check, so the user id is refreshed even when the key is missing.
        updateAdvertisingId();

        mGeoCode = configuration.getString(TT_ANALYTICS_GEO_CODE);
        if (mGeoCode == null) {
            mGeoCode = TT_ANALYTICS_UNKNOWN_VAL;
        }
        String prevEncodedData = mEncodedData;
        mEncodedData = configuration.getString(ANALYTICS_TT_KEY);
        if (mEncodedData == null) {
            Log.e(TAG, "key returned as null, will not start service.");
            return;
        }

        // The same key as last time keeps the existing recorder and credentials and only restarts
        // the timer, which also picks up a changed interval.
        if(prevEncodedData != null && prevEncodedData.compareTo(mEncodedData) == 0) {
            resetTimer();
            return;
        }

        // When the interval changes, the timer is restarted with the new period before the
        // recorder is rebuilt; the scheduleKinesis call in setupKinesis then finds the timer
        // already running.
        if (mInterval != prevInterval) {
            resetTimer();
        }

        // the first character of the key is skipped before decoding
        byte[] data = Base64.decode(mEncodedData.getBytes(), 1, mEncodedData.length() - 1, Base64.DEFAULT);
        // The decoded text must split on ';' into exactly six fields. For example, text with three
        // fields is rejected and the previous credentials stay in place. split drops trailing
        // empty strings, so an empty last field also gives a count of five and is rejected.
        try {
            String decodedData = new String(data, "UTF-8");
            String[] params = decodedData.split(";");
            if (params.length != ENCODED_DATA_NUM_OF_PARAMS) {
                Log.e(TAG, "encoded key is corrupt. Will not initiate with new data.");
                return;
            }
            // Never throws; an unrecognised name becomes the default region.
            mRegion = getValidRegion(params[ENCODED_DATA_INDEX_REGION]);
            mStream = params[ENCODED_DATA_INDEX_STREAM];
            mKey = params[ENCODED_DATA_INDEX_KEY];
            mSecret = params[ENCODED_DATA_INDEX_SECRET];
            mToken = params[ENCODED_DATA_INDEX_TOKEN];
            String expirationStamp = params[ENCODED_DATA_INDEX_EXPIRATION];
            // A trailing 'Z' is swapped for the literal offset -0800 so the Z pattern can parse
            // the stamp.
            if (expirationStamp.endsWith("Z")) {
                expirationStamp = expirationStamp.substring(0, expirationStamp.length() - 1).concat("-0800");
            }
            SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US);
            try {
                // A parse failure returns before the expiry check, leaving the previous recorder
                // and expiration as they were.
                mExpiration = sdf.parse(expirationStamp).getTime();
            } catch (ParseException e) {
                Log.e(TAG, "failed to parse recieved time stamp from server. Exception - " + e.getMessage());
                return;
            }

        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "failed to decode endcodedData and will not init TT Analytics. Exception - " + e.toString());
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "failed to parse aws region. will not init TT analytics service.");
        }
        // Reached after an encoding failure as well, in which case the previous expiration is
        // compared. mEncodedData has already been updated, so a later call with the same key takes
        // the early return above and does not decode the key again.
        if (mExpiration <= Calendar.getInstance().getTimeInMillis()) {
            Log.e(TAG, "key recieved from service has expired. Events will be internally logged but sent only when valid key is recieved and initiated.");
            return;
        }
        // Records logged meanwhile stay in mPersistencyEvents, because the recorder is still null
        // until the thread started here builds it.
        setupKinesis();
    }

    /**
     * Cancels any running timer and starts a new one with the current mInterval, whose first run
     * is immediate.
     */
    public void resetTimer() {
        if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        scheduleKinesis();
    }

    /**
     * Does nothing unless all three send conditions hold. It then passes each waiting record to
     * saveKinesisLog, which now starts a save thread for it, and clears the set. Those threads
     * wait on the same lock until this method returns.
     */
    public void logPersistencyItems() {
        synchronized (TTAnalyticsAgent.this) {
            if(mKinesisRecorder != null && mUserIdFetchDone && mOnResumeCalled) {
                Iterator<JSONObject> events = mPersistencyEvents.iterator();
                while(events.hasNext()) {
                    JSONObject event = events.next();
                    saveKinesisLog(event);
                }
                mPersistencyEvents.clear();
            }
        }
    }

    /**
     * The recorder is built on a new thread, while the timer is started right away on the caller's
     * thread. Timer runs before the recorder exists find it null and skip the submit.
     */
    public void setupKinesis() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String kinesisDirPath = mAppInfo.getCacheDir() + "/ttpsdk/kinesis/";
                File kinesisDir = new File(kinesisDirPath);
                // A failed mkdirs is only logged; construction is still attempted and may fail, in
                // which case the recorder stays null.
                if (!kinesisDir.exists()) {
                    if (!kinesisDir.mkdirs()) {
                        Log.e(TAG, "Failed to create kinesis directory. TTAnalytics will not be active for this session.");
                    }
                }
                // Credentials come from the fields decoded in configure; the recorder reads them
                // through the provider.
                BasicSessionCredentials awsCredentials = new BasicSessionCredentials(mKey, mSecret, mToken);
                TTAWSCredentialsProvider ttAwsProvider = new TTAWSCredentialsProvider(awsCredentials);
                try {
                    mKinesisRecorder = new KinesisRecorder(kinesisDir, mRegion, ttAwsProvider);
                    // Waiting records are flushed as soon as the recorder exists, provided the
                    // user id and resume conditions also hold.
                    TTAnalyticsAgent.this.logPersistencyItems();
                } catch (AmazonServiceException e) {
                    Log.e(TAG, "failed to create kinesis recorder (service will not be active). Exception - " + e.getMessage());
                } catch (Exception e) {
                    Log.e(TAG, "failed to create kinesis recorder (service will not be active). Exception - " + e.getMessage());
                }
            }
        });
        t.start();
        scheduleKinesis();
    }

    /**
     * Starts a timer only when none exists, so repeated calls do not stack timers. The first run
     * is immediate and the period is mInterval seconds; for example 60 gives 60000 ms. Each run
     * starts a submit thread.
     */
    public void scheduleKinesis() {
        if (mTimer == null) {
            mTimer = new Timer();
            TimerTask sendRecords = new TimerTask() {
                @Override
                public void run() {
                    TTAnalyticsAgent.this.submitKinesisRecords();
                }
            };
            mTimer.schedule(sendRecords, 0, mInterval * 1000);
        }
    }

    public void onConfigurationFetched(Map<String, Object> configurationData){
        configure(configurationData);
    }

    /**
     * A random UUID, used both for session ids and for each record's uniqueIndex.
     */
    public String generateSessionId(){
        return UUID.randomUUID().toString();
    }

    /**
     * A timed call only stores a copy of params with the start time and sends nothing until
     * endTimedEvent or onStop. An untimed call builds a record and hands it to saveKinesisLog, and
     * it returns false only when building the JSON fails.
     */
    public boolean logEvent(String eventName, JSONObject params, boolean timed) {
        if (timed) {
            try {
                JSONObject myParams = new JSONObject();
                if (params != null) {
                    Iterator<String> it = params.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        myParams.put(key, params.get(key));
                    }
                }
                // Added after the caller's keys, so it overwrites any caller key of the same name.
                myParams.put(TT_ANALYTICS_START_TIME, Calendar.getInstance().getTimeInMillis());
                mTimedEvents.put(eventName, myParams);
                return true;
            } catch (JSONException e) {
                Log.e(TAG, "internal issue - will not send timed event named - " + eventName + ". Exception -");
                e.printStackTrace();
            }
            return false;
        }
        try {
            JSONObject event = new JSONObject();
            // May be JSONObject.NULL while the lookup is still running; saveKinesisLog fills in
            // the id before the record is written.
            event.put(TT_ANALYTICS_USER_ID, getUserIdVal());
            // Before onResume the session fields are left null; onResume or saveKinesisLog stamp
            // them later.
            if (mOnResumeCalled) {
                event.put(TT_ANALYTICS_SESSION_ID, mSessionId);
                event.put(TT_ANALYTICS_SESSION_INDEX, String.valueOf(getAppLifeCycleMgr().getSessionNumber()));
            } else {
                event.put(TT_ANALYTICS_SESSION_ID, JSONObject.NULL);
                event.put(TT_ANALYTICS_SESSION_INDEX, JSONObject.NULL);
            }
            // Formats the current time with the device's zone offset, for example a time ending in
            // +0200.
            SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US);
            sdf.setTimeZone(Calendar.getInstance().getTimeZone());
            String timeStamp =  sdf.format(Calendar.getInstance().getTime());
            event.put(TT_ANALYTICS_EVENT_NAME, eventName);
            event.put(TT_ANALYTICS_TIME, timeStamp);
            // A null params leaves the params key out, because org.json removes a key when it is
            // put with a null value.
            event.put(TT_ANALYTICS_PARAMS, params);
            event.put(TT_ANALYTICS_TYPE, TT_ANALYTICS_TYPE_LOGEVENT);
            // Post-increment: the first record after a counter of 0 carries 0.
            event.put(TT_ANALYTICS_LOG_EVENT_COUNTER, mLogEventCounter++);
            event.put(TT_ANALYTICS_BUNDLE_ID, mAppInfo.getAppId());
            event.put(TT_ANALYTICS_STORE, mStore);
            saveKinesisLog(event);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to create event json for event - " + eventName + ". Will not send this event. Exception - " + e.toString());
            return false;
        }
        return true;
    }

    /**
     * Always returns false and records nothing.
     */
    public boolean logComplexEvent(String eventName, JSONObject complexParams) {
        Log.w(TAG, "Complex event is only sent through DeltaDNA");
        return false;
    }

    /**
     * Turns an open timed event into an untimed record. Duration is shown in seconds with three
     * decimals, for example 2500 ms gives "2.500". The game and session totals are divided by
     * 60000, for example 90000 gives "1.500". String.format uses the default locale, so the
     * decimal separator can be a comma.
     */
    public boolean endTimedEvent(String eventName, JSONObject params) {
        if (mTimedEvents.containsKey(eventName)) {
            try {
                JSONObject startParams = mTimedEvents.get(eventName);
                long startTime = startParams.getLong(TT_ANALYTICS_START_TIME);
                // The entry stays in mTimedEvents without its start time. A second end call for
                // the same name therefore throws in getLong and returns false.
                startParams.remove(TT_ANALYTICS_START_TIME);
                long elapsedTime = Calendar.getInstance().getTimeInMillis() - startTime;
                String elapsedTimeFormatted = String.format("%.3f", elapsedTime * 0.001f);
                startParams.put(TT_ANALYTICS_EVENT_DURATION, elapsedTimeFormatted);
                startParams.put(TT_ANALYTICS_TOTAL_GAME_DURATION, String.format("%.3f", getPsdkTimeManager().getTotalGameTime() / 60000.0f));
                startParams.put(TT_ANALYTICS_GAME_DURATION, String.format("%.3f", getPsdkTimeManager().getTotalSessionTime() / 60000.0f));
                // End params are copied last, so they override start params and the computed
                // duration keys that have the same name.
                if(params != null) {
                    Iterator<String> it = params.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        startParams.put(key, params.get(key));
                    }
                }
                logEvent(eventName, startParams, false);
                return true;
            } catch (JSONException e) {
                Log.e(TAG, "internal issue - will not send endLogEvent for event - " + eventName + ". Exception -");
                e.printStackTrace();
            }
            return false;
        } else {
            Log.w(TAG, "endTimedEvent for event - " + eventName + " could not be executed - will not log event.");
            return false;
        }
    }

    @Override
    public void onStart() {

    }

    /**
     * Saves both counters, ends every open timed event with its own stored params as the end
     * params, clears the map, then starts a submit. Records that cannot be saved yet stay only in
     * memory until onPaused backs them up.
     */
    public void onStop() {
        LocalStorage localStorage = new LocalStorage(mAppInfo.getActivity());
        localStorage.setLong(TT_ANALYTICS_LOG_EVENT_COUNTER_PERSISTENCY_KEY, mLogEventCounter);
        localStorage.setLong(TT_ANALYTICS_SENT_EVENT_COUNTER_PERSISTENCY_KEY, mSentEventCounter);
        Log.v(TAG, "onStop called - will now send all timed event which were not closed off with endTimedEvent function and send them as is.");
        // endTimedEvent does not remove entries, so iterating the key set while it runs does not
        // modify the map.
        for (String key : mTimedEvents.keySet()) {
            endTimedEvent(key, mTimedEvents.get(key));
        }
        mTimedEvents.clear();
        submitKinesisRecords();
    }

    /**
     * Returns the anonymous value when ids are not sent, the resolved id once the lookup is done,
     * and JSONObject.NULL while the lookup is pending.
     */
    public Object getUserIdVal(){
        if(mSendUserId) {
            if(mUserIdFetchDone){
                return mUserId;
            } else {
                return JSONObject.NULL;
            }
        } else {
            return TT_ANALYTICS_ANONYMOUS_VAL;
        }
    }

    /**
     * Builds a single session start record per session number. A second call within the same
     * session returns without logging anything.
     */
    public void startNewSession(){
        try
        {
            if(mSessionStartSentNum == getAppLifeCycleMgr().getSessionNumber()){
                // don't allow multiple session start events.
                return;
            }
            mSessionStartSentNum = getAppLifeCycleMgr().getSessionNumber();
            SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US);
            sdf.setTimeZone(Calendar.getInstance().getTimeZone());
            String timeStamp =  sdf.format(Calendar.getInstance().getTime());
            JSONObject sessionStartEvent = new JSONObject();
            sessionStartEvent.put(TT_ANALYTICS_USER_ID, getUserIdVal());
            String appVersion = mAppInfo.getAppVer();
            // A null or empty app version is sent as "N/A".
            if(appVersion == null || appVersion.isEmpty()){
                appVersion = "N/A";
            }
            if(mOnResumeCalled) {
                sessionStartEvent.put(TT_ANALYTICS_SESSION_ID, mSessionId);
                sessionStartEvent.put(TT_ANALYTICS_SESSION_INDEX, String.valueOf(getAppLifeCycleMgr().getSessionNumber()));
            } else {
                sessionStartEvent.put(TT_ANALYTICS_SESSION_ID, JSONObject.NULL);
                sessionStartEvent.put(TT_ANALYTICS_SESSION_INDEX, JSONObject.NULL);
            }
            sessionStartEvent.put(TT_ANALYTICS_TYPE, TT_ANALYTICS_TYPE_SS);
            sessionStartEvent.put(TT_ANALYTICS_BUNDLE_ID, mAppInfo.getAppId());
            sessionStartEvent.put(TT_ANALYTICS_APP_VERSION, appVersion);
            sessionStartEvent.put(TT_ANALYTICS_CONNECTION_TYPE, getConnectionType());
            sessionStartEvent.put(TT_ANALYTICS_DEVICE_LANG, getLocaleLanguage());
            sessionStartEvent.put(TT_ANALYTICS_OS_VERSION, String.valueOf(android.os.Build.VERSION.SDK_INT));
            sessionStartEvent.put(TT_ANALYTICS_PLATFORM_VERSION, mGamePlatformVersion);
            sessionStartEvent.put(TT_ANALYTICS_PSDK_VERSION, ServiceManager.PSDK_VERSION_VALUE);
            sessionStartEvent.put(TT_ANALYTICS_PSDK_LANG, mPsdkLanguage);
            sessionStartEvent.put(TT_ANALYTICS_STORE, mStore);
            // Short display name of the device's default zone, ignoring daylight time.
            sessionStartEvent.put(TT_ANALYTICS_DEVICE_TIME_ZONE, Calendar.getInstance().getTimeZone().getDisplayName(false, TimeZone.SHORT));
            sessionStartEvent.put(TT_ANALYTICS_DEVICE_MODEL, Build.MODEL);
            sessionStartEvent.put(TT_ANALYTICS_GEO_CODE, mGeoCode);
            sessionStartEvent.put(TT_ANALYTICS_TIME, timeStamp);
            // The counter is incremented under the instance lock here.
            synchronized (TTAnalyticsAgent.this) {
                sessionStartEvent.put(TT_ANALYTICS_LOG_EVENT_COUNTER, mLogEventCounter++);
            }

            saveKinesisLog(sessionStartEvent);

        } catch (JSONException e) {
            Log.e(TAG, "Failed to create session start event json. Will not send this event. Exception - " + e.toString());
        }
    }

    /**
     * Both lookups go through the ServiceManager singleton at call time and are protected so
     * subclasses can replace them.
     */
    protected AppLifeCycleMgr getAppLifeCycleMgr(){
        return ServiceManager.instance().getAppLifeCycleMgr();
    }

    protected PSDKTimeManager getPsdkTimeManager() {
        return ServiceManager.instance().getPsdkTimeManager();
    }

    /**
     * Checks run in order: no network first, then wifi, then mobile, and anything else is
     * "unknown".
     */
    public String getConnectionType(){
        if (!Utils.isNetworkAvailable(mAppInfo.getActivity()))
        {
            return "none";
        }
        else if (Utils.isConnectedWifi(mAppInfo.getActivity()))
        {
            return "wifi";
        }
        else if (Utils.isConnectedMobile(mAppInfo.getActivity()))
        {
            return "mobile";
        }
        else
        {
            return "unknown";
        }
    }

    protected String getLocaleLanguage(){
        return Locale.getDefault().getLanguage();
    }

    /**
     * Tries the region name form (for example "us-east-1") first, then the enum constant form (for
     * example "US_EAST_1"). If both throw, including on null, it returns US_WEST_1.
     */
    public Regions getValidRegion(String regionName){
        Regions retVal = Regions.US_WEST_1;
        try{
            retVal = Regions.fromName(regionName);
        } catch (Exception e){
            try {
                retVal = Regions.valueOf(regionName);
            } catch (Exception e2){}
        }
        return retVal;
    }

    /**
     * If any send condition fails, the record is only queued. Otherwise a new thread, holding the
     * instance lock, fills a missing user id and session id, adds a fresh uniqueIndex and the next
     * sent counter, and writes the bytes to the recorder's disk queue for mStream. Submission
     * happens later from the timer, onStop or syncSendRecords.
     */
    public void saveKinesisLog(final JSONObject jsonObject){
        if(!mUserIdFetchDone || mKinesisRecorder == null || !mOnResumeCalled) {

            synchronized (TTAnalyticsAgent.this) {
                mPersistencyEvents.add(jsonObject);
            }
            return;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (TTAnalyticsAgent.this) {
                    try{
                        // isNull is true both for an absent key and for JSONObject.NULL, so
                        // records logged before the lookup or resume are completed here.
                        if(jsonObject.isNull(TT_ANALYTICS_USER_ID)) {
                            jsonObject.put(TT_ANALYTICS_USER_ID, mSendUserId ? mUserId : TT_ANALYTICS_ANONYMOUS_VAL);
                        }
                        if(jsonObject.isNull(TT_ANALYTICS_SESSION_ID)) {
                            try {
                                jsonObject.put(TT_ANALYTICS_SESSION_ID, mSessionId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        jsonObject.put(TT_ANALYTICS_UNIQUE_INDEX, generateSessionId());
                        jsonObject.put(TT_ANALYTICS_SENT_EVENT_COUNTER, mSentEventCounter++);
                        Log.v(TAG, "Logging TT Analytics Event to internal storage - " + jsonObject.toString());
                        mKinesisRecorder.saveRecord(jsonObject.toString().getBytes(), mStream);
                    }  catch (AmazonServiceException e) {
                        Log.e(TAG, "failed to save records to kinesis. Exception - " + e.getMessage());
                    } catch (Exception e) {
                        Log.e(TAG, "failed to save records to kinesis. Exception - " + e.getMessage());
                    }

                }
            }
        });
        t.start();
        return;
    }

    /**
     * Submits on a new thread so the network call stays off the caller's thread, and does nothing
     * while the recorder is null. Failures are only logged.
     */
    public void submitKinesisRecords(){
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if(mKinesisRecorder != null){
                    Log.v(TAG, "Submitting all stored TT Analytics Events - will now move to processing through kinesis server.");
                    try {
                        mKinesisRecorder.submitAllRecords();
                    } catch (AmazonServiceException e) {
                        Log.e(TAG, "failed to submit records to kinesis. Exception - " + e.getMessage());
                    } catch (Exception e) {
                        Log.e(TAG, "failed to submit records to kinesis. Exception - " + e.getMessage());
                    }
                }
            }
        });
        t.start();
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState) {
        if(mTimer == null) {
            scheduleKinesis();
        }
        SharedPreferences settings = getSharedPreferences();
        // The set returned by getStringSet is only read here; the backup is emptied by writing a
        // new set.
        HashSet<String> persistencySet = (HashSet<String>) settings.getStringSet(TT_EVENTS_BACKUP, new HashSet<String>());
        Iterator<String> it = persistencySet.iterator();
        while(it.hasNext()){
            String eventString = it.next();
            JSONObject event = null;
            try {
                event = new JSONObject(eventString);
            } catch (JSONException e) {
                // A string that does not parse is skipped; the other stored records are still
                // loaded.
                Log.e(TAG, "Something went wrong with event persistency. Some events will not be sent as a result. Please contact dev.");
            }
            if(event != null) {
                synchronized (TTAnalyticsAgent.this) {
                    mPersistencyEvents.add(event);
                }
            }
        }
        SharedPreferences.Editor editor = settings.edit();
        editor.putStringSet(TT_EVENTS_BACKUP, new HashSet<String>());
        editor.apply();
        // A new id is made for a new session or an app restart, or when no id exists yet. Other
        // resume states keep the current id.
        if(resumeState == AppLifeCycleResumeState.ALCRS_NEW_SESSION || resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP || mSessionId == null || mSessionId.isEmpty()){
            mSessionId = generateSessionId();
        }
        synchronized (TTAnalyticsAgent.this) {
            // Only waiting records are stamped; records already written to the recorder keep the
            // session values they had.
            for (JSONObject event : mPersistencyEvents) {
                if (event.isNull(TT_ANALYTICS_SESSION_ID)) {
                    try {
                        event.put(TT_ANALYTICS_SESSION_ID, mSessionId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (event.isNull(TT_ANALYTICS_SESSION_INDEX)) {
                    try {
                        event.put(TT_ANALYTICS_SESSION_INDEX, String.valueOf(getAppLifeCycleMgr().getSessionNumber()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Set after the stamping so that the flush below sends records that already carry session
        // fields.
        mOnResumeCalled = true;
        logPersistencyItems();
    }

    /**
     * Clears the resume flag first so records logged from now on stay in memory. It then replaces
     * the stored backup with the waiting records, clears the in-memory set and stops the timer, so
     * no submit runs while paused.
     */
    public void onPaused(){
        mOnResumeCalled = false;
        SharedPreferences settings = getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();
        Iterator<JSONObject> it = null;
        synchronized (TTAnalyticsAgent.this) {
            it = mPersistencyEvents.iterator();
            HashSet<String> eventStringSet = new HashSet<>();
            while (it.hasNext()) {
            JSONObject event = it.next();
            String eventString = event.toString();
            // The backup is a set of strings, so two records with identical JSON text are stored
            // only once.
            eventStringSet.add(eventString);
            }
        editor.putStringSet(TT_EVENTS_BACKUP, eventStringSet);
        editor.apply();
        mPersistencyEvents.clear();
        }
        if(mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Unlike submitKinesisRecords, this submits on the caller's thread and lets exceptions reach
     * the caller.
     */
    public void syncSendRecords(){
        if(mKinesisRecorder != null){
            mKinesisRecorder.submitAllRecords();
        }
    }

    /**
     * Always returns null.
     */
    @Override
    public String getCustomerUserId() {
        return null;
    }

    /**
     * Always returns false and records nothing.
     */
    public boolean requestEngagement(String decisionPoint, JSONObject params){
        Log.w(TAG, "requestEngagement is only sent through DeltaDNA");
        return false;
    }

    @Override
    public void reportAttributionEvent(Map<String, String> data) {

    }

    @Override
    public String getFlurryAPIKey() {
        return null;
    }

    /**
     * Returns the field's own array, not a copy, and the setter stores the caller's array as it
     * is.
     */
    public boolean[] getAnalyticsServices() {
        return mAnalyticsServices;
    }

    public void setAnalyticsServices(boolean[] analyticsServices) {
        mAnalyticsServices = analyticsServices;
    }

    /**
     * The preferences file has the same name as the backup key inside it.
     */
    protected SharedPreferences getSharedPreferences() {
        return mAppInfo.getActivity().getSharedPreferences(TT_EVENTS_BACKUP, Context.MODE_PRIVATE);
    }

    /**
     * Always returns false.
     */
    @Override
    public boolean isFlurrySessionActive() {
        return false;
    }
}
