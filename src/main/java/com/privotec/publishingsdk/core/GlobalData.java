/*
 * Holds app-wide session data for the SDK: the current A/B experiment, the highest game level
 * reached, the screen orientation and the user's audience, meaning birth year and
 * children/non-children mode. Two ConfigurationFetcherHelper instances feed it. The "global" one
 * sets the audience's childrenAge and mode, and the "experiment" one sets the experiment's id,
 * group and name; each completed fetch reapplies its values through a delegate. The level is
 * persisted through LocalStorage on pause and restored on resume, while the birth year is
 * persisted each time it is set. Analytics events are sent when a birth year is set and one second
 * after each experiment fetch.
 */
package com.privotec.publishingsdk.core;

import android.os.Handler;
import android.util.Log;

import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.InternalService;
import com.privotec.publishingsdk.services.LocationMgrInternal;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class GlobalData extends AppLifeCycleDelegate implements InternalService
{
    private static final String TAG = GlobalData.class.getSimpleName();
    /**
     * Age threshold used as the default childrenAge, and in setBirthYear as the fixed boundary for
     * the ageGroup analytics value.
     */
    public static final int DEFAULT_COPPA_AGE = 13;
    /**
     * LocalStorage key under which onPaused stores mLevel and onResume reads it back.
     */
    protected static final String CURRENT_GAME_LEVEL = "currentGameLevel";
    private static final String PERSISTENCY_KEY_BIRTH_YEAR = "userBirthYear";
    protected Experiment mExperiment;
    protected int mLevel;
    protected String mOrientation;
    protected Audience mAudience;
    protected PublishingSDKAppInfo mAppInfo;
    protected ConfigurationFetcherHelper mExperimentConfiguration;
    protected ConfigurationFetcherHelper mGlobalConfiguration;


    /**
     * Audience classification; text is the string form used in configuration and returned by
     * toString.
     */
    public enum AudienceMode {
        NON_CHILDREN("non-children"),
        CHILDREN("children"),
        MIXED_NON_CHILDREN("mixed-non-children"),
        MIXED_CHILDREN("mixed-children"),
        MIXED_UNKNOWN("mixed");

        private String text;

        AudienceMode(String text){
            this.text = text;
        }

        /**
         * Matches the text form case-insensitively, not the constant name, so "Mixed-Children"
         * gives MIXED_CHILDREN while "MIXED_CHILDREN" gives null; null or unmatched input also
         * returns null.
         */
        public static AudienceMode fromString(String text) {
            if (text != null) {
                for (AudienceMode audienceMode : AudienceMode.values()) {
                    if (text.equalsIgnoreCase(audienceMode.text)) {
                        return audienceMode;
                    }
                }
            }
            return null;
        }

        @Override
        public String toString(){
            return this.text;
        }
    }


    /**
     * Its fields are written directly by GlobalData.setupExperiment, which is why there are no
     * setters.
     */
    public class Experiment
    {
        private String id;
        private String name;
        private String group;

        public String getId()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }

        public String getGroup() { return group; }

    }

    /**
     * Non-static inner class: the constructor reads mAppInfo from the enclosing GlobalData, so it
     * must be created only after mAppInfo is set.
     */
    public class Audience
    {
        private int birthYear;
        private AudienceMode audienceMode;
        /**
         * Age boundary for the mixed modes, set from the global configuration by setupAudience.
         */
        private int childrenAge;

        public Audience(){
            LocalStorage localStorage = new LocalStorage(mAppInfo.getActivity());
            // Restores the persisted birth year; -1 means none has been set, which calcAge maps to
            // an age of -1.
            birthYear = (int) localStorage.getLong(PERSISTENCY_KEY_BIRTH_YEAR,-1);
        }

        public void setBirthYear(int birthYear){
            // The mode is captured before the change so the restart below fires only on the
            // transition out of MIXED_UNKNOWN, when a birth year becomes known in a mixed
            // audience.
            AudienceMode prevAudienceMode = getAudienceMode();
            this.birthYear = birthYear;
            LocalStorage localStorage = new LocalStorage(mAppInfo.getActivity());
            localStorage.setLong(PERSISTENCY_KEY_BIRTH_YEAR, birthYear);
            // Once the age becomes known, the configuration fetcher is resumed as on an app
            // restart; changing from one known year to another does not trigger this.
            if(getAudienceMode() != AudienceMode.MIXED_UNKNOWN && prevAudienceMode == AudienceMode.MIXED_UNKNOWN){
                ((AppLifeCycleDelegate) ServiceManager.instance().getConfigurationFetcher()).onResume(AppLifeCycleResumeState.ALCRS_RESTART_APP);
            }

            Analytics analytics = ServiceManager.instance().getAnalytics();
            if (analytics != null) {
                try {
                    JSONObject params = new JSONObject();
                    // ageGroup always uses DEFAULT_COPPA_AGE, not the configured childrenAge, and
                    // an unset year (age -1) is reported as "under 13".
                    params.put("ageGroup", (calcAge() >= DEFAULT_COPPA_AGE)?"13 or higher":"under 13" );
                    ServiceManager.instance().getAnalytics().logEvent(7L , "AgeGate", params, false);
                } catch (JSONException jsonException){
                    Log.e(TAG, "failed to create event for audience. exception - " + jsonException.getMessage());
                }
            }
        }

        public int getAge(){
            return calcAge();
        }

        /**
         * Age is the current year minus the birth year minus one, floored at 0. A birth year 14
         * years back gives 13, and one in the current or a future year gives 0; -1 signals that no
         * birth year is set.
         */
        private int calcAge(){
            if(birthYear != -1){
                Calendar calendar = Calendar.getInstance();
                int currentYear = calendar.get(Calendar.YEAR);

                return Math.max(currentYear - birthYear - 1,0);
            } else {
                return -1;
            }
        }

        public int getBirthYear(){
            return birthYear;
        }

        /**
         * Unknown strings become null, which getAudienceMode treats like any mixed mode.
         */
        private void setAudienceMode(String audienceModeString){
            audienceMode = audienceModeString == null ? null : AudienceMode.fromString(audienceModeString);
        }

        public AudienceMode getAudienceMode(){
            // A fixed CHILDREN or NON_CHILDREN mode is returned regardless of age, and any other
            // stored value, null included, is resolved from the age against childrenAge. Example:
            // with childrenAge 13, age 12 gives MIXED_CHILDREN, age 13 gives MIXED_NON_CHILDREN
            // and no birth year gives MIXED_UNKNOWN.
            if(audienceMode == AudienceMode.NON_CHILDREN || audienceMode == AudienceMode.CHILDREN){
                return audienceMode;
            } else if(calcAge() == -1){
                return AudienceMode.MIXED_UNKNOWN;
            } else if(calcAge() >= childrenAge){
                return AudienceMode.MIXED_NON_CHILDREN;
            } else{
                return AudienceMode.MIXED_CHILDREN;
            }
        }

    }

    /**
     * Audience variant that can hold back the SDK-ready notification until a birth year is
     * supplied.
     */
    public class AudienceInternal extends Audience {

        private StartupDelegate startUpDelegate;

        public AudienceInternal() {
            super();
        }

        /**
         * Stores the delegate to be notified on the next setBirthYear call; a second call replaces
         * an earlier delegate.
         */
        public void delayOnPsdkReady(StartupDelegate startupDelegate){
            startUpDelegate = startupDelegate;
        }

        @Override
        public void setBirthYear(int birthYear){
            super.setBirthYear(birthYear);

            // Runs after the base setter has persisted the year and logged analytics. The location
            // manager is told first, then the delegate, which is cleared afterwards so the
            // notification happens once.
            if(startUpDelegate != null){
                if(ServiceManager.instance().getLocationMgr() != null)
                    ((LocationMgrInternal) ServiceManager.instance().getLocationMgr()).onPsdkReady();
                startUpDelegate.onPSDKReady();
                startUpDelegate = null;
            }
        }

    }


    public GlobalData(PublishingSDKAppInfo appInfo, String orientation, AppLifeCycleMgr appLifeCycleMgr, JSONObject experimentConfiguration, JSONObject globalConfiguration)
    {
        // Order matters: mAppInfo must be set before AudienceInternal reads storage, and mAudience
        // and mGlobalConfiguration must both exist before setupAudience runs; the same holds for
        // mExperiment and mExperimentConfiguration before setupExperiment.
        mAppInfo = appInfo;
        mLevel = 0;
        mOrientation = orientation;
        mExperiment = new Experiment();
        mAudience = new AudienceInternal();

        appLifeCycleMgr.register(this);

        // A null configuration is replaced by an empty object, and every completed fetch,
        // successful or not, reapplies the audience settings.
        mGlobalConfiguration = new ConfigurationFetcherHelper((globalConfiguration != null) ? globalConfiguration : new JSONObject(), "global", new ConfigurationFetcherDelegate()
        {
            @Override
            public void onConfigurationFetched( boolean succeed) {
                setupAudience();
            }
        });

        // Applies the initial configuration now, without waiting for a fetch.
        setupAudience();

        mExperimentConfiguration = new ConfigurationFetcherHelper((experimentConfiguration != null) ? experimentConfiguration : new JSONObject(), "experiment", new ConfigurationFetcherDelegate()
        {
            @Override
            public void onConfigurationFetched( boolean succeed) {
                // The old id is read before setupExperiment overwrites it, so the delayed report
                // can tell whether the experiment started, ended or changed.
                final String prevExperimentId = mExperiment.id;
                setupExperiment();
                mAppInfo.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // Created inside runOnUiThread, so the Handler is bound to the main
                        // thread's Looper and the report runs there one second later.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                sendAnalyticsAfterDelay(prevExperimentId);

                            }
                        }, 1000);
                    }
                });
            }
        });

        setupExperiment();
    }

    private void sendAnalyticsAfterDelay(final String prevExperimentId) {
        Analytics analytics = ServiceManager.instance().getAnalytics();
        if (analytics != null) {

            // report experiment status change
            String experimentStatusChangeEventPayload = null;
            // Example: null then "A" gives "experiment started", "A" then null gives "experiment
            // ended", and "A" then "B" gives "experiment started and ended"; equal ids, or two
            // nulls, send no status event.
            if ((prevExperimentId == null) && (mExperiment.id != null)){
                experimentStatusChangeEventPayload = "experiment started";
            } else if ((prevExperimentId != null) && (mExperiment.id == null)){
                experimentStatusChangeEventPayload = "experiment ended";
            } else if ((prevExperimentId != null) && (mExperiment.id != null) && (!prevExperimentId.equals(mExperiment.id)) ){
                experimentStatusChangeEventPayload = "experiment started and ended";
            }
            if (experimentStatusChangeEventPayload != null){
                try {
                    JSONObject params = new JSONObject();
                    params.put("Change type", experimentStatusChangeEventPayload);
                    long sessionTimeInMS = ServiceManager.instance().getPsdkTimeManager().getTotalSessionTime();
                    int secondsInSession = (int) (sessionTimeInMS / (long) 1000);
                    // Whole seconds of session time are passed to Utils.roundTo with these
                    // boundaries, and its string result is what gets sent.
                    String timeForEvent = Utils.roundTo(secondsInSession, new int[] { 5, 10, 20, 25, 30, 60, 120});
                    params.put("Seconds in session", timeForEvent);
                    analytics.logEvent(7L, "Experiment status change", params, false);
                } catch (JSONException jsonException){
                }
            }

            // report AB test
            try {
                // The AB_Test event is sent after every experiment fetch whenever analytics
                // exists, with "NA" for a missing name or group.
                JSONObject params = new JSONObject();
                String testName = (mExperiment.name != null) ? mExperiment.name : "NA";
                params.put("Test Name", testName);
                String testGroup = (mExperiment.group != null) ? mExperiment.group : "NA";
                params.put("Test Group", testGroup);
                analytics.logEvent(7L, "AB_Test", params, false);
            } catch (JSONException jsonException){
            }
        }
    }

    public Experiment getExperiment()
    {
        return mExperiment;
    }

    public int getLevel()
    {
        return mLevel;
    }

    public void reportLevel(int level)
    {
        // Keeps the maximum: a lower or equal level is ignored, so mLevel never decreases.
        if (level > mLevel)
        {
            Log.v(TAG, "previous level - " + mLevel + ". Will now be set to - " + level);
            mLevel = level;
        }
    }

    public String getOrientation()
    {
        return mOrientation;
    }

    public void onPaused()
    {
        // Persists the level so onResume can restore it; it is stored as a long and read back as
        // an int.
        LocalStorage localStorage = new LocalStorage(mAppInfo.getActivity());
        localStorage.setLong(CURRENT_GAME_LEVEL, mLevel);
    }

    public void onResume(AppLifeCycleResumeState resumeState)
    {
        LocalStorage localStorage = new LocalStorage(mAppInfo.getActivity());
        // Takes the larger of the stored and in-memory levels, with 0 as the default when nothing
        // was stored.
        int previousLevel = (int) localStorage.getLong(CURRENT_GAME_LEVEL, 0);
        if (previousLevel > mLevel)
        {
            Log.v(TAG, "previous level - " + mLevel + ". Will now be set (from persistency) to - " + previousLevel);
            mLevel = previousLevel;
        }
    }

    public Audience getAudience()
    {
        return mAudience;
    }

    private void setupExperiment()
    {
        // Overwrites all three fields from the experiment configuration on every call.
        mExperiment.id = mExperimentConfiguration.getString("id");
        mExperiment.group = mExperimentConfiguration.getString("group");
        mExperiment.name = mExperimentConfiguration.getString("name");
    }

    private void setupAudience()
    {
        // Without configured values, childrenAge defaults to 13 and the mode to "children", so
        // getAudienceMode returns CHILDREN regardless of age until the configuration says
        // otherwise.
        mAudience.childrenAge = mGlobalConfiguration.getInt("childrenAge", DEFAULT_COPPA_AGE);
        mAudience.setAudienceMode(mGlobalConfiguration.getString("audienceMode", AudienceMode.CHILDREN.toString()));
    }
}
