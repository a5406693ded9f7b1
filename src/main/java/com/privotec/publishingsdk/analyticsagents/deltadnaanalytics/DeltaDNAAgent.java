/*
 * Forwards the SDK's analytics calls to the DeltaDNA SDK and decides, once per install, whether
 * this user reports at all. The constructor reads keys and hostnames from the config map. It then
 * either calls configure or enters a store mode that buffers events until a later configure call,
 * for example from onConfigurationFetched. configure runs a percentage lottery, persists the
 * winning environment key, starts the SDK and replays buffered events. logEvent sends events,
 * buffers them in store mode, or keeps timed ones in mTimedEvents until endTimedEvent or onStop
 * logs them. A persisted lock flag, set when fetched keys replace different ones, makes configure
 * stop before starting reporting.
 */
package com.privotec.publishingsdk.analyticsagents.deltadnaanalytics;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.util.Log;

import com.deltadna.android.sdk.DDNA;
import com.deltadna.android.sdk.Engagement;
import com.deltadna.android.sdk.Event;
import com.deltadna.android.sdk.Params;
import com.deltadna.android.sdk.exceptions.NotInitialisedException;
import com.deltadna.android.sdk.helpers.ClientInfo;
import com.deltadna.android.sdk.listeners.EngageListener;
import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.services.AnalyticsAgents;
import com.privotec.publishingsdk.services.AnalyticsDelegate;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class DeltaDNAAgent implements AnalyticsAgents {
    /**
     * Background upload repeat rate in seconds passed to the DeltaDNA settings; flushRate from
     * config, 30 when absent.
     */
    private int mInterval;

    protected AnalyticsDelegate mDelegate;

    protected String mEnvironmentKey;
    protected String mCollectHostname;
    protected String mEngageHostname;

    protected ConfigurationFetcherHelper mConfigurationFetcher;

    protected static final String TAG = DeltaDNAAgent.class.getSimpleName();

    /**
     * Timed events by name, each holding its params plus a start-time string until endTimedEvent
     * or onStop logs it; starting the same name again replaces the earlier entry.
     */
    protected Map<String, JSONObject> mTimedEvents;
    /**
     * Non-timed events buffered while in store mode, one per name, replayed and cleared by
     * configure.
     */
    protected Map<String, JSONObject> mStoredEvents;

    /**
     * Two flags indexed by Analytics.AnalyticsType ordinal (AT_GAME, AT_PSDK), both false at
     * construction; this class only stores and returns them.
     */
    protected boolean [] mAnalyticsServices;
    /**
     * Decides whether configure performs the lottery; configure resets it to false every time it
     * gets past the lock check.
     */
    protected boolean mFirstSessionAfterInstall = false;
    /**
     * While true, logEvent buffers instead of sending; configure clears it only when it reaches
     * the point of starting the SDK, so an early return there leaves buffering on.
     */
    protected boolean mStoreEventsMode = false;


    /**
     * Params key holding the start time in milliseconds as a string; it stays in the params when
     * onStop flushes an unfinished timed event.
     */
    protected final String TT_ANALYTICS_START_TIME = "ttAnalyticsStartTime";

    // we will disable delta dna sdk if the user is locked or user does not match the criteria for which we allow events to be logged.
    protected boolean mEnabled = true;

    /**
     * Makes onResume ignore its first call after construction.
     */
    protected boolean mFirstTime = true;

    protected PublishingSDKAppInfo mAppInfo;

    // configuration fetched keys
    protected final String ENVIRONMENT_KEY = "key";
    protected final String COLLECT_HOSTNAME = "collectUrl";
    protected final String ENGAGE_HOSTNAME = "engageUrl";
    /**
     * Percentage of first-session users allowed to report; the same string is also the
     * SharedPreferences key under which the winning environment key is persisted.
     */
    protected final String USER_ENABLE_PERCENTAGE = "activateUsers";
    protected final String FLUSH_RATE = "flushRate";
    /**
     * LocalStorage boolean that, once true, makes configure return before doing anything else.
     */
    protected final String LOCK = "ddnaLock";

    /**
     * Chooses between configuring now, waiting in store mode, or staying unconfigured. Example: a
     * first session after install, no persisted key and a callingMethod other than
     * onConfigurationFetched gives store mode. A persisted key equal to the config key configures,
     * while a persisted key that differs leaves the SDK untouched.
     */
    public DeltaDNAAgent(PublishingSDKAppInfo appInfo, Map<String, Object> config, AnalyticsDelegate delegate) {
        mAppInfo = appInfo;

        mConfigurationFetcher = new ConfigurationFetcherHelper(config, null, null);

        mAnalyticsServices = new boolean[2];
        mAnalyticsServices[Analytics.AnalyticsType.AT_GAME.ordinal()] = false;
        mAnalyticsServices[Analytics.AnalyticsType.AT_PSDK.ordinal()] = false;

        mTimedEvents     = new HashMap<>();
        mStoredEvents    = new HashMap<>();

        mDelegate=delegate;

        String persistentKey = getKeyFromPersistency();

        // A persisted key only exists after a won lottery, so a device that has one is never
        // treated as a first session, whatever the config says.
        mFirstSessionAfterInstall = mConfigurationFetcher.getBool(
                "isFirstSessionAfterInstall", false) &&
                persistentKey == null;

        //init keys & Interval
        mEnvironmentKey = mConfigurationFetcher.getString(ENVIRONMENT_KEY);
        mEngageHostname = mConfigurationFetcher.getString(ENGAGE_HOSTNAME);
        mCollectHostname = mConfigurationFetcher.getString(COLLECT_HOSTNAME);
        mInterval = mConfigurationFetcher.getInt(FLUSH_RATE,30);

        // Compared below with the literal onConfigurationFetched to tell which path built this
        // config.
        String callingMethod = mConfigurationFetcher.getString("callingMethod");

        if(persistentKey==null) {
            // see if we should store events.
            if(mFirstSessionAfterInstall && !callingMethod.equals("onConfigurationFetched")) {
                // Buffering lasts until configure reaches SDK start; onConfigurationFetched calls
                // configure whenever no started instance exists.
                mStoreEventsMode = true;
            } else {
            // no stored key yet - configure now.
                mFirstSessionAfterInstall = true;
                // Forcing the first-session flag makes configure run the lottery, so a device
                // without a persisted key gets its draw right here.
                configure();
            }
        }
        else if (mEnvironmentKey!=null && mEnvironmentKey.compareTo(persistentKey)==0) {
            // A returning reporter whose key still matches configures without a lottery; the lock
            // flag can still stop it inside configure.
            configure();
        }
    }

    /**
     * Rereads keys from the current mConfigurationFetcher on each call, so onConfigurationFetched
     * must replace the fetcher before calling it. The order is lock check, SDK stop, key check,
     * lottery, persisted-key check, SDK start, then replay of stored events.
     */
    public void configure() {
        // user is locked out of reporting once the configuration keys have changed.
        LocalStorage localStorage=new LocalStorage(mAppInfo.getActivity());
        if(localStorage.getBoolean(LOCK,false)) {
            Log.v(TAG, "user is locked out of delta dna reporting. this happens when configuration changes.");
            return;
        }

        if (getDDNAInstance() != null) {
            // Stopping first lets the settings below be applied before startSdk runs again.
            getDDNAInstance().stopSdk();
        }

        mEnvironmentKey = mConfigurationFetcher.getString(ENVIRONMENT_KEY);
        mCollectHostname = mConfigurationFetcher.getString(COLLECT_HOSTNAME);
        mEngageHostname = mConfigurationFetcher.getString(ENGAGE_HOSTNAME);

        mInterval = mConfigurationFetcher.getInt(FLUSH_RATE,30);

        // Any null or empty key or hostname disables the agent, and logEvent then returns false
        // immediately.
        mEnabled = mEnvironmentKey != null && !mEnvironmentKey.isEmpty() &&
                mCollectHostname != null && !mCollectHostname.isEmpty() &&
                mEngageHostname != null && !mEngageHostname.isEmpty();

        int newUserEnablePercentage = mConfigurationFetcher.getInt(USER_ENABLE_PERCENTAGE,100);

        boolean lotteryWin=false;

        if(mFirstSessionAfterInstall && mEnabled) {
            Log.v(TAG, "Performing lottery - percentage is set to " + newUserEnablePercentage);

            Random random = new Random();
            // nextInt(99)+1 yields 1 to 99. With activateUsers 30 the user wins on draws 1 to 30,
            // which is 30 of 99 values; 100, the default, always wins and 0 never does.
            int randInt = random.nextInt(99)+1;
            if (randInt <= newUserEnablePercentage) {
                // Persisting the key is what marks this install as a reporter in later sessions.
                logKeyToPersistency(mEnvironmentKey);
                lotteryWin = true;
                Log.v(TAG, "lottery won");
            }
        }
        else if(!mFirstSessionAfterInstall) {
            Log.v(TAG, "Not performing lottery since this is not first install.");
        }
        else {
            Log.v(TAG, "Not performing lottery since we are missing keys.");
        }

        // Cleared whatever the outcome, so later configure calls on this agent skip the lottery
        // and rely only on the persisted key.
        mFirstSessionAfterInstall=false;

        // the user did not win the lottery so will check if he has had a previous key in which case
        // we wouldn't want to send him events due to a switch in RC. we want to remain consistent.
        // in case a previous key existed we will disable events.
        if(!lotteryWin && mEnabled) {
            String persistentKey = getKeyFromPersistency();

            // A lost lottery leaves no persisted key, so this disables the user; a key persisted
            // under a different config also disables.
            if(persistentKey==null || persistentKey.compareTo(mEnvironmentKey)!=0) {
                Log.v(TAG, "Disabling Delta DNA since the key was changed");
                mEnabled = false;
            }
        }

        if (!mEnabled) {
            // Returning here leaves mStoreEventsMode and mStoredEvents untouched.
            return;
        }

        // DDNA.initialise runs only when DDNA.instance() has no instance yet; later calls reuse
        // that instance with the settings below.
        if (getDDNAInstance()==null) {
            Log.v(TAG, "Initializing Delta DNA SDK");

            DDNA.Configuration config = new DDNA.Configuration(mAppInfo.getActivity().getApplication(),
                    mEnvironmentKey,
                    mCollectHostname,
                    mEngageHostname);

            config.clientVersion(mAppInfo.getAppVer());
            DDNA.initialise(config);
        }

        if (getDDNAInstance()!=null) {
            // Settings are applied on every configure before startSdk, so a changed flushRate
            // takes effect after a reconfigure.
            getDDNAInstance().getSettings().setDebugMode(true);
            getDDNAInstance().getSettings().setBackgroundEventUploadRepeatRateSeconds(mInterval);
            getDDNAInstance().startSdk();
        }

        // mStoredEvents holds one entry per event name, so only the last params logged under each
        // name are replayed. Replay uses timed=false because timed events were buffered in
        // mTimedEvents instead. Store mode ends first, so the replayed events reach the SDK.
        mStoreEventsMode=false;
        if(!mStoredEvents.isEmpty()){
            for(String eventName: mStoredEvents.keySet()){
                logEvent(eventName,mStoredEvents.get(eventName),false);
            }
        }
        mStoredEvents.clear();
    }


    //////// Persistency save key
    private String getKeyFromPersistency() {
        // Mode 0 is Context.MODE_PRIVATE. Returns the environment key saved by a won lottery, or
        // null if there is none.
        SharedPreferences prefs = mAppInfo.getActivity().getSharedPreferences("psdkDeltaDna", 0);
        return prefs.getString(USER_ENABLE_PERCENTAGE,null);
    }

    private void logKeyToPersistency(String key) {
        SharedPreferences prefs = mAppInfo.getActivity().getSharedPreferences("psdkDeltaDna", 0);
        SharedPreferences.Editor editor = prefs.edit();

        // apply writes to disk asynchronously, but reads through the same SharedPreferences see
        // the value at once.
        editor.putString(USER_ENABLE_PERCENTAGE,key);
        editor.apply();
    }

    /**
     * Returns true when the event is sent, buffered in store mode or kept as timed. Returns false
     * when disabled, when the SDK has no instance, or when recordEvent throws. Caller params are
     * copied into myParams, so buffered entries are separate from the caller's object.
     */
    @Override
    public boolean logEvent(String eventName, JSONObject params, boolean timed) {
        if (!mEnabled)
            return false;

        JSONObject myParams = new JSONObject();

        try {
            if (params != null) {
                for (Iterator<String> iter = params.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    myParams.put(key, params.get(key));
                }
            }

            // gldVersion from the runtime config and appVersion are added to every event and
            // override caller keys of the same name.
            String gldVersion = "";
            if (ServiceManager.instance().getRuntimeConfig() != null
                    && ServiceManager.instance().getRuntimeConfig().getGldVersion() != null) {
                gldVersion = ServiceManager.instance().getRuntimeConfig().getGldVersion();
                myParams.put("gldVersion", gldVersion);
            }


            if (mAppInfo != null && mAppInfo.getAppVer() != null) {
                myParams.put("appVersion", mAppInfo.getAppVer());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only logs warnings; the event goes on unchanged.
        validateParams(eventName,myParams);

        if (mStoreEventsMode) {
            if (timed) {
                try {
                    // Same start-time stamp as the non-store path below, so endTimedEvent still
                    // works after store mode ends.
                    myParams.put(TT_ANALYTICS_START_TIME, String.valueOf((Calendar.getInstance().getTimeInMillis())));
                } catch (Exception e) {
                    Log.e(TAG, " Failed adding " + TT_ANALYTICS_START_TIME
                            + ". eventName: " + eventName + " .Exception - " + e.getMessage());
                }
                mTimedEvents.put(eventName, myParams);
            } else {
                // put replaces an earlier buffered event of the same name.
                mStoredEvents.put(eventName,myParams);
            }
            return true;
        }

        // timed event save in map.
        if (timed) {
            try {
                myParams.put(TT_ANALYTICS_START_TIME, String.valueOf( (Calendar.getInstance().getTimeInMillis() ) ) );
            } catch (JSONException e) {
                Log.e(TAG, " Failed adding " + TT_ANALYTICS_START_TIME
                        + ". eventName: " + eventName + " .Exception - " + e.getMessage());
            }
            // Starting a timed event again under the same name resets its start time and params.
            mTimedEvents.put(eventName,myParams);
            return true;
        }

        try {
            if (getDDNAInstance() == null)
                return false;

            // When the caller passed null, a bare Event is sent, so the gldVersion and appVersion
            // put into myParams are left out.
            getDDNAInstance().recordEvent(params != null ? new Event(eventName, new Params(myParams)) : new Event(eventName));
            return true;
        } catch (Exception e) {
            Log.e(TAG, " Falied Sending " + eventName
                    + " .Exception - " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean logComplexEvent(String eventName, JSONObject params) {
        // Complex events are logged as ordinary non-timed events.
        return logEvent(eventName, params, false);
    }

    /**
     * Needs an earlier timed logEvent for the same name; otherwise it logs a warning and returns
     * false. Caller params are merged over the start params and logged as a normal event. Example:
     * a start at 10000 ms and an end at 11500 ms give eventDuration 1.500.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public boolean endTimedEvent(String eventName, JSONObject params) {
        if (!mEnabled)
            return false;

        if (mTimedEvents.containsKey(eventName)) {
            try {
                JSONObject startParams = mTimedEvents.get(eventName);

                // getLong parses the string stored by logEvent. The entry leaves mTimedEvents once
                // ended, so neither a second end nor onStop logs it again.
                long startTime = startParams.getLong(TT_ANALYTICS_START_TIME);
                startParams.remove(TT_ANALYTICS_START_TIME);
                mTimedEvents.remove(eventName);

                long elapsedTime = Calendar.getInstance().getTimeInMillis() - startTime;

                // Milliseconds become seconds with three decimals, formatted in the default
                // locale, so some locales produce a comma, such as 1,500.
                String elapsedTimeFormatted = String.format("%.3f", (float)elapsedTime * .001f);
                startParams.put("eventDuration", elapsedTimeFormatted);
                // Both time-manager totals are divided by 60000 and sent as strings.
                startParams.put("totalGameDuration",
                        String.valueOf(ServiceManager.instance().getPsdkTimeManager().getTotalGameTime() / 60000.0f));
                startParams.put("gameDuration",
                        String.valueOf(ServiceManager.instance().getPsdkTimeManager().getTotalSessionTime() / 60000.f));

                // Caller keys overwrite start keys, including the duration fields if the caller
                // supplies them.
                for (Iterator<String> iter = params.keys(); iter.hasNext();) {
                    String key = iter.next();
                    startParams.put(key, params.get(key));
                }
                // The result of logEvent is ignored, so true is returned even when the event is
                // only buffered because store mode is still on.
                logEvent(eventName, startParams,false);
                return true;
            } catch (JSONException e) {
                Log.e(TAG, "internal error in endTimedEvent. Exception - ");
                e.printStackTrace();
                return false;
            }
        }
        else {
            Log.w(TAG, "endTimedEvent for event - " + eventName + " could not be executed - will not log event.");
        }

        return false;
    }

    @Override
    public void onConfigurationFetched(Map<String, Object> config) {
        String oldKey =  mEnvironmentKey;
        String oldCollectUrl = mCollectHostname;
        String oldEngageUrl = mEngageHostname;

        mConfigurationFetcher = new ConfigurationFetcherHelper(config, null, null);

        mEnvironmentKey = mConfigurationFetcher.getString(ENVIRONMENT_KEY);
        mCollectHostname = mConfigurationFetcher.getString(COLLECT_HOSTNAME);
        mEngageHostname = mConfigurationFetcher.getString(ENGAGE_HOSTNAME);

        boolean oldKeysNull = (oldKey==null) || (oldCollectUrl==null) || (oldEngageUrl==null);
        boolean newKeysNull = (mEnvironmentKey==null)||(mCollectHostname==null)||(mEngageHostname==null);

        boolean firstKeys = oldKeysNull&&!newKeysNull;
        boolean keysChanged = !oldKeysNull && !newKeysNull && (!mEnvironmentKey.equals(oldKey) ||
                        !mCollectHostname.equals(oldCollectUrl) ||
                        !mEngageHostname.equals(oldEngageUrl));

        if (!firstKeys && keysChanged) {
            if (getDDNAInstance() != null) {
                getDDNAInstance().stopSdk();
            }

            mEnabled = false;

            // lock the user out of reporting.
            LocalStorage localStorage = new LocalStorage(mAppInfo.getActivity());
            // Once this flag is stored, every configure call that reads it returns early, in this
            // session and later ones.
            localStorage.setBoolean(LOCK,true);
        }
        else if (getDDNAInstance()==null || !getDDNAInstance().isStarted() ||
                keysChanged) {
            // Reached for first keys, unchanged keys or incomplete new keys, but only when the SDK
            // is not initialised or not started; configure itself disables the agent if keys are
            // missing.
            configure();
        }
    }


    @Override
    public void onStop() {

        try {
            if (getDDNAInstance()!=null)
                getDDNAInstance().recordEvent("gameEnded");
        } catch (Exception e) {
            Log.e(TAG, "Failed sending event gameEnded. Exception - " + e.getMessage());
        }

        Log.v(TAG, "onPaused called - will now send all timed event which were not closed off with " +
                    "endTimedEvent function and send them as is.");

        // For all the timed events which were not closed off, we will log them as is.
        for (String key : mTimedEvents.keySet()) {
            // These params still carry ttAnalyticsStartTime and have no duration fields. logEvent
            // with timed false never writes to mTimedEvents, so the map being iterated is not
            // modified.
            logEvent(key, mTimedEvents.get(key), false);
        }

        // delete them from map.
        mTimedEvents.clear();

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onPaused(){

    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState) {
        if (!mEnabled)
            return;

        if (mFirstTime) {
            mFirstTime = false;
            return;
        }

        if(resumeState == AppLifeCycleResumeState.ALCRS_NEW_SESSION
                || resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP
                ) {
            if (getDDNAInstance()!=null && getDDNAInstance().isStarted())
             getDDNAInstance().newSession();
        }

        if (getDDNAInstance()!=null && getDDNAInstance().isStarted()) {
            sendGameStartedEvent();
        }
    }

    // Sends the 'gameStarted' event with the client version, the registration id and the user locale.
    private void sendGameStartedEvent() {
        if (!mEnabled)
            return;

        if (getDDNAInstance()!=null && getDDNAInstance().isStarted()) {
            Log.d("DeltaDNA", "Sending 'gameStarted' event");

            // The registration id and locale are read from the SDK and its ClientInfo helper when
            // the event is sent.
            Event gameStartedParams = new Event("gameStarted")
                    .putParam("clientVersion", mAppInfo.getAppVer())
                    .putParam("androidRegistrationID", getDDNAInstance().getRegistrationId())
                    .putParam("userLocale", ClientInfo.locale());
            try {
                getDDNAInstance().recordEvent(gameStartedParams);
            } catch (Exception e) {
                Log.e(TAG, "Failed sending event gameStarted. Exception - " + e.getMessage());
            }
        }
    }

    @Override
    public void reportAttributionEvent(Map<String, String> data) {

        if (!mEnabled)
            return;

        if (getDDNAInstance()==null || !getDDNAInstance().isStarted())
            return;

        // Boolean.valueOf gives true only for the text true in any case; null or any other text
        // gives false.
        Boolean isFb = Boolean.valueOf(data.get("is_fb"));
        try {
            JSONObject attributionData = new JSONObject();
            // A null or empty media_source counts as ORGANIC; afAttrMediaSource below uses the
            // same rule.
            attributionData.put("acquisitionChannel", (data.get("media_source") != null && data.get("media_source").length() > 0) ? data.get("media_source") : "ORGANIC");
            String status = "ORGANIC";
            if (data.get("af_status") != null) {
                String afStatus = data.get("af_status");
                // Matches a value starting with non-organ in any letter case, such as Non-organic;
                // any other value, or a missing one, leaves ORGANIC.
                if (afStatus.matches("^[n|N][o|O][n|N]-[o|O][r|R][g|G][a|A][n|N].*")) {
                    status = "NON-ORGANIC";
                }
            }
            attributionData.put("afAttrStatus", status);
            attributionData.put("afAttrMessage", data.get("af_message") != null ? data.get("af_message") : "");
            attributionData.put("afAttrMediaSource", (data.get("media_source") != null && data.get("media_source").length() > 0) ? data.get("media_source") : "ORGANIC");
            // campaign_name is preferred over campaign.
            attributionData.put("afAttrCampaign", data.get("campaign_name") != null ? data.get("campaign_name")
                    : (data.get("campaign") != null ? data.get("campaign") : ""));
            attributionData.put("afAttrClickID", data.get("clickid") != null ? data.get("clickid") : "");
            attributionData.put("afAttrSiteID", data.get("af_siteid") != null ? data.get("af_siteid") : "");
            attributionData.put("afAttrSub1", data.get("af_sub1") != null ? data.get("af_sub1") : "");
            attributionData.put("afAttrSub2", data.get("af_sub2") != null ? data.get("af_sub2") : "");
            attributionData.put("afAttrSub3", data.get("af_sub3") != null ? data.get("af_sub3") : "");
            attributionData.put("afAttrSub4", data.get("af_sub4") != null ? data.get("af_sub4") : "");
            attributionData.put("afAttrSub5", data.get("af_sub5") != null ? data.get("af_sub5") : "");
            // Missing or empty times are sent as the epoch in the same text format.
            attributionData.put("afAttrClickTime", (data.get("click_time") != null && data.get("click_time").length() > 0) ? data.get("click_time") : "1970-01-01 00:00:00.000");
            attributionData.put("afAttrInstallTime", (data.get("install_time") != null && data.get("install_time").length() > 0) ? data.get("install_time") : "1970-01-01 00:00:00.000");
            attributionData.put("afAttrAgency", data.get("agency") != null ? data.get("agency") : "");
            attributionData.put("afAttrIsFacebook", isFb);
            // Ad group, ad set and ad fields are added only for Facebook attribution; the ad set
            // name is read from the key Adset.
            if (isFb) {
                attributionData.put("afAttrAdgroupName", data.get("adgroup") != null ? data.get("adgroup") : "");
                attributionData.put("afAttrAdgroupID", data.get("adgroup_id") != null ? data.get("adgroup_id") : "");
                attributionData.put("afAttrCampaignID", data.get("campaign_id") != null ? data.get("campaign_id") : "");
                attributionData.put("afAttrAdsetName", data.get("Adset") != null ? data.get("Adset") : "");
                attributionData.put("afAttrAdsetID", data.get("adset_id") != null ? data.get("adset_id") : "");
                attributionData.put("afAttrAdID", data.get("ad_id") != null ? data.get("ad_id") : "");
            }

            // Any exception while building or recording is logged, and the event is dropped.
            getDDNAInstance().recordEvent(new Event("appsFlyerAttribution", new Params(attributionData)));

        } catch (Exception e) {
            Log.e(TAG, "failed to send attribution data to deltaDna. Exception - " + e.getMessage());
        }
    }

    @Override
    public String getFlurryAPIKey() {
        return null;
    }

    @Override
    public boolean isFlurrySessionActive() {
        return false;
    }

    @Override
    public void syncSendRecords() {

    }

    @Override
    public void startNewSession() {

    }

    @Override
    public String getCustomerUserId() {
        if (getDDNAInstance() != null && getDDNAInstance().isStarted()) {
            return getDDNAInstance().getUserId();
        }
        return null;
    }

    @Override
    public boolean requestEngagement(final String decisionPoint, JSONObject parameters) {
        if (!mEnabled) {
            return false;
        }

        if (getDDNAInstance() != null && getDDNAInstance().isStarted()) {
            try {
                getDDNAInstance().requestEngagement(parameters != null ? new Engagement(decisionPoint, null, new Params(parameters)) : new Engagement(decisionPoint, null),
                                        new EngageListener<Engagement>() {
                                            @Override
                                            public void onCompleted(Engagement engagement) {
                                                mDelegate.onRequestEngagementComplete(decisionPoint,engagement.getJson());
                                            }

                                            @Override
                                            public void onError(Throwable throwable) {
                                                mDelegate.onRequestEngagementComplete(decisionPoint,null);
                                            }
                                        });
                return true;
            } catch (Exception e) {
                Log.e(TAG, "failed to send requestEngagment. Exception -" + e.toString());
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean[] getAnalyticsServices() {
        return mAnalyticsServices;
    }

    @Override
    public void setAnalyticsServices(boolean[] analyticsServices) {
        mAnalyticsServices = analyticsServices;
    }


    /**
     * Only logs warnings, for an event name that is empty, has a space or starts uppercase, and
     * for keys with a space or an uppercase start. Nested JSONObjects are checked recursively with
     * a null name, so only their keys are checked. Values inside arrays are not visited.
     */
    private void validateParams(String eventName,JSONObject params) {
        // Add some validation for event names
        if (eventName != null && (eventName.isEmpty() || eventName.indexOf(' ') != -1 || Character.isUpperCase(eventName.charAt(0)))) {
            Log.w(TAG, "eventName - " + eventName + " either empty or contains a space or starts with uppercase.");
        }

        for (Iterator<String> iter = params.keys(); iter.hasNext(); ) {
            try {
                String key = iter.next();

                // key validation
                if (!key.isEmpty() && (key.indexOf(' ') != -1 || Character.isUpperCase(key.charAt(0)))) {
                    Log.w(TAG, "key - " + key + ". value contains either space or starts with uppercase letter.");
                }

                // value validation
                Object val;

                val = params.get(key);

                // iterating over underlying params
                if (val != null && val instanceof JSONObject) {
                    validateParams(null,(JSONObject)val);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * DDNA.instance throws NotInitialisedException before DDNA.initialise has run; this turns that
     * into null, which each caller in this class checks.
     */
    protected DDNA getDDNAInstance() {
        try {
            return DDNA.instance();
        } catch (NotInitialisedException e) {
            return null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        if (getDDNAInstance()!=null && getDDNAInstance().isStarted()) {
            getDDNAInstance().stopSdk();
        }

        super.finalize();
    }
}
