/*
 * Decides when ad and promotion locations may be shown, picks the source for each one and relays
 * source callbacks to a delegate. Configuration read through a ConfigurationFetcherHelper builds a
 * map of named locations, each with an ordered list of source names, and a map of named Source
 * objects; initConfiguration rebuilds both whenever configuration arrives. A caller reports a
 * location, asks isLocationReady, then calls show, which runs the same gates again. The source
 * then calls back onShown, onClosed or onShowFailed, which restore banners, start the display
 * interval and move the location on to its next source. The visible flag, the interval index and
 * the last display time tie these steps together, and forced locations skip most gates.
 */
package com.privotec.publishingsdk.monetization.locationmgr;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.DelegateSyncMgr;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.monetization.None;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.monetization.chartboost.ChartboostImpl;
import com.privotec.publishingsdk.monetization.interstitials.InterstitialsImpl;
import com.privotec.publishingsdk.monetization.promotionpage.PPWithCBFallback;
import com.privotec.publishingsdk.monetization.promotionpage.PromotionPageImpl;
import com.privotec.publishingsdk.services.Banners;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.LocationMgrAttributes;
import com.privotec.publishingsdk.services.LocationMgrDelegate;
import com.privotec.publishingsdk.services.LocationMgrInternal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with the lifecycle manager for onResume, and also the delegate that the sources and
 * the configuration fetcher call back.
 */
public class LocationMgrImpl extends AppLifeCycleDelegate implements LocationMgrInternal,
                                                                    LocationInternalDelegate,
                                                                    ConfigurationFetcherDelegate {

    /**
     * Per-location settings and counters: the ordered source names, the session from which it may
     * appear, how many reports make one display, and flags for the report counter, the pending
     * report and forceShow.
     */
    private class LocationData {
        List<String> source;
        int firstDisplayAtSession;
        Integer showEveryXDisplays;
        /**
         * Reports counted since the counter was last locked; compared modulo showEveryXDisplays.
         */
        Integer reports;
        /**
         * True while more reports are needed before the location may display again.
         */
        boolean reportCountLock;
        /**
         * A report is pending: set by reportLocation, consumed by show and cleared by any failing
         * readiness check.
         */
        boolean reported;
        /**
         * forceShow: skips most gates and does not advance the report counter, interval index,
         * appearance count, display time or source list.
         */
        boolean force;

        /**
         * Source names that fail to parse are logged and skipped, so the list can be shorter than
         * the JSON array. The counter lock starts open only when every report may display;
         * showEveryXDisplays 3 starts locked and needs three reports, while 1 starts unlocked.
         */
        public LocationData(JSONArray source, int firstDisplayAtSession, int showEveryXDisplays, boolean force) {
            this.force = force;
            this.source = new ArrayList<>();
            for (int i=0; i<source.length(); i++) {
                try {
                    this.source.add(source.getString(i));
                }
                catch (JSONException e) {
                    Log.e(TAG, "failed to parse source name for location, exception: "+e.getMessage());
                }
            }
            this.firstDisplayAtSession = firstDisplayAtSession;
            this.showEveryXDisplays = showEveryXDisplays;
            this.reports = 0;
            this.reportCountLock = showEveryXDisplays != 1;
        }

        /**
         * Returns the first remaining source name, or null when the configured array held no
         * readable names; callers then find no Source for it.
         */
        public String getSource() {
            if (source.isEmpty()) {
                return null;
            }
            return source.get(0);
        }

        /**
         * Drops the front source so the next one in the list is used, but never removes the last,
         * so a location keeps its final source once the list is used up. With [promotionPage,
         * chartboost] the first display uses promotionPage and all later ones chartboost.
         */
        public void removeSource() {
            if (source.size()>1) {
                source.remove(0);
            }
        }
    }

    public static final String TAG = LocationMgrImpl.class.getSimpleName();

    private PublishingSDKAppInfo mAppInfo;
    private DelegateSyncMgr mDelegate;
    /**
     * Sources by service name; addSource may store one wrapper object under two names.
     */
    private Map<String, Source> mSources;
    private Map<String, LocationData> mLocations;
    private ConfigurationFetcherHelper mConfigurationFetcher;
    private boolean mBannerIsShown;
    /**
     * Once set, enable() ignores every call, so the manager stays disabled.
     */
    private boolean mPurchaseAd;
    private boolean mEnable;
    /**
     * One-shot flag so sessionStart readiness is announced to the delegate once, until
     * onConfigurationFetched sets it again.
     */
    private boolean mNotifyWhenSessionStartIsReady;
    private Banners mBanners;
    /**
     * Thresholds read from config; the two time thresholds are the configured values multiplied by
     * 1000 and compared to the time manager's totals.
     */
    private int mShowFromLevel;
    private long mShowFromGameTime;
    private long mShowFromSessionTime;
    private boolean mIsLocationVisible;
    /**
     * Attributes of the location currently on screen, reported with the source callbacks and reset
     * to NO_SOURCE after close or failure.
     */
    private long mAttributes;
    /**
     * Creation time, used once to measure how long sessionStart took to become ready; set to -1
     * after logging.
     */
    private long mStartTime;
    private AppLifeCycleMgr mAppLifeCycleMgr;
    /**
     * Time of the last close of a non-forced location, or -1 if there has been none.
     */
    private long mLastDisplayTime;
    /**
     * Minimum gaps between displays; entry 0 is the leading 0 added by initConfiguration, and the
     * index moves one step per non-forced show until the last entry, then stays.
     */
    private List<Integer> mTimeIntervalSequence;
    private int mTimeIntervalSequenceIndex;
    private boolean mIsClosedByBackButton = false;
    private boolean mIsPsdkReady = false;
    /**
     * The level gate applies only after levelOfFirstPopupStatus(true).
     */
    private boolean mCheckLevel;
    /**
     * Session number in which sessionStart was last shown, so it is offered at most once per
     * session unless forced.
     */
    private long mLastSessionStartSeenSessionNumber;
    public static final String LOCATION_SESSION_START = "sessionStart";

    /**
     * Sets defaults, registers for lifecycle callbacks and builds locations from the initial
     * config; the built-in none source is added before initConfiguration so it is cleared and
     * configured with the rest.
     */
    private LocationMgrImpl(PublishingSDKAppInfo appInfo, Map<String, Object> config, AppLifeCycleMgr appLifeCycleMgr, DelegateSyncMgr delegate) {
        mEnable = true;
        mPurchaseAd = false;
        mAppInfo = appInfo;
        mDelegate = delegate;
        mBannerIsShown = false;
        mSources = new HashMap<String, Source>();
        mLocations = new HashMap<>();
        mAttributes = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
        mConfigurationFetcher = new ConfigurationFetcherHelper(config, "locationMgr", this);
        mShowFromLevel = mConfigurationFetcher.getInt("level", 0);
        mShowFromGameTime = mConfigurationFetcher.getInt("gameTime", 0)*1000;
        mShowFromSessionTime = mConfigurationFetcher.getInt("sessionTime", 0)*1000;
        mIsLocationVisible = false;
        mNotifyWhenSessionStartIsReady = true;
        mBanners = ServiceManager.instance().getBanners();
        mStartTime = Utils.now();
        mLastDisplayTime = -1;
        mCheckLevel = false;
        mLastSessionStartSeenSessionNumber = -1;

        mTimeIntervalSequence = new ArrayList<>();

        mAppLifeCycleMgr = appLifeCycleMgr;
        mAppLifeCycleMgr.register(this);

        addSource("none", new None(appInfo));
        initConfiguration();
    }

    /**
     * The wrap happens only when chartboost was added earlier; afterwards both names map to the
     * one wrapper, and getAttributes still tells them apart by the name each location lists.
     */
    private void addSource(String service, Object source) {
        mSources.put(service, (Source)source);
        // a promotion page with an existing chartboost source is wrapped so chartboost serves as its fallback
        if (source instanceof PromotionPageImpl) {
            Source cb = mSources.get("chartboost");
            if (cb != null) {
                Source ppAndCbSource = new PPWithCBFallback(mAppInfo, this, (ChartboostImpl)cb, (PromotionPageImpl)source);
                mSources.put(service, ppAndCbSource);
                mSources.put("chartboost", ppAndCbSource);
            }
        }
    }

    /**
     * enable(false) must run before the flag is set, because enable returns early once mPurchaseAd
     * is true.
     */
    private void purchaseAd() {
        //Disable LocationMgr
        enable(false);
        mPurchaseAd = true;
    }

    /**
     * Full readiness check including the psdk gate.
     */
    public long isLocationReady(String location) {
        return isLocationReady(location, false);
    }

    /**
     * Runs the gates in order and returns the attribute bits of the current source on success, or
     * NO_SOURCE. Every failure after the lookup clears the pending report, so a new reportLocation
     * is needed before show. forceShow bypasses every gate except the interval list size, the
     * source lookup and the source's own readiness. Success leaves the pending report as it was.
     */
    public long isLocationReady(String location, boolean ignorePsdkReady) {
        LocationData ld = mLocations.get(location);
        if (ld == null) {
            Log.d(TAG, "isLocationReady: location is not ready because no source is configured to location: "+location);
            return LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
        }

        // Level gate: compares the highest reported level to the configured level, and only when
        // enabled.
        if (mCheckLevel && ((GlobalData)ServiceManager.instance().getGlobalData()).getLevel() < mShowFromLevel && !ld.force) {
            Log.d(TAG, "isLocationReady: current highest reported level is - " + ((GlobalData)ServiceManager.instance().getGlobalData()).getLevel()+". While location manager is set to show from level - "+mShowFromLevel+ " will not show location: "+location);
            ld.reported = false;
            return LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
        }

        // With thresholds of 0 the two time gates never block.
        if ((ServiceManager.instance().getPsdkTimeManager().getTotalSessionTime() < mShowFromSessionTime) && !ld.force) {
            Log.d(TAG, "isLocationReady: sessionTime has not passed. will not show location: "+location);
            ld.reported = false;
            return LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
        }

        if ((ServiceManager.instance().getPsdkTimeManager().getTotalGameTime() < mShowFromGameTime) && !ld.force) {
            Log.d(TAG, "isLocationReady:  gameTime has not passed. will not show location: "+location);
            ld.reported = false;
            return LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
        }

        // Locked while reportLocation has not yet counted a multiple of showEveryXDisplays reports
        // since the last display.
        if (ld.reportCountLock && !ld.force) {
            Log.d(TAG, "isLocationReady: location is not ready since showAfterXDisplays is "+ld.showEveryXDisplays+" and not enough displays have past");
            ld.reported = false;
            return LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
        }

        if (!mIsPsdkReady && !ld.force && !ignorePsdkReady) {
            Log.d(TAG, "isLocationReady: location "+location+" is not ready because psdk is not ready");
            ld.reported = false;
            return LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
        }

        if (!mEnable && !ld.force) {
            Log.d(TAG, "isLocationReady: location "+location+" is not ready because LocationMgr is disable");
            ld.reported = false;
            return LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
        }

        // sessionStart is refused once show has recorded it for the current session number.
        boolean locationIsSessionStart = location.compareTo(LOCATION_SESSION_START) == 0;
        long session = ServiceManager.instance().getAppLifeCycleMgr().getSessionNumber();
        Log.d(TAG, "DEBUG PRINT isLocationReady: location "+location+" mLastSessionStartSeenSessionNumber:"+mLastSessionStartSeenSessionNumber+" session: "+session+" locationIsSessionStart: "+locationIsSessionStart);
        boolean alreadySeenInThisSession = mLastSessionStartSeenSessionNumber == session;
        if (alreadySeenInThisSession && locationIsSessionStart && !ld.force) {
            Log.d(TAG, "isLocationReady: location sessionStart is not ready because it was already was ready once in this session");
            ld.reported = false;
            return LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
        }

        if (mTimeIntervalSequence.size() == 0) {
            ld.reported = false;
            return LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
        }

        // Before the first close, mLastDisplayTime is -1 and the interval gate is skipped
        // entirely.
        long timePassedSinceLastPopupDisplay = 0;
        if (mLastDisplayTime == -1) {
            Log.d(TAG, "isLocationReady: timePassedSinceLastPopupDisplay: was not displayed yet");
        }
        else {
            timePassedSinceLastPopupDisplay = Utils.now() - mLastDisplayTime;
            Log.d(TAG, "isLocationReady: timePassedSinceLastPopupDisplay: "+timePassedSinceLastPopupDisplay);
        }
        // Example with sequence [0, 15, 30]: after the first show the index is 1, so a later call
        // waits until 15 has passed on Utils.now() since the close; after the second show the
        // index stays at 2 and every later gap must reach 30.
        long intervalBetweenPopups = mTimeIntervalSequence.get(mTimeIntervalSequenceIndex);
        Log.d(TAG, "isLocationReady: intervalBetweenPopups: "+intervalBetweenPopups);
        if ((timePassedSinceLastPopupDisplay < intervalBetweenPopups)&&!ld.force && (mLastDisplayTime !=-1)) {
            Log.d(TAG, "isLocationReady: location is not ready because the time pass since last popup is: "+timePassedSinceLastPopupDisplay+", and the interval is: "+intervalBetweenPopups);
            ld.reported = false;
            return LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
        }

        long sessionNumber = mAppLifeCycleMgr.getSessionNumber();
        // Location-level session gate, then the source's own gate for this location;
        // firstDisplayAtSession 3 blocks sessions 1 and 2.
        if (sessionNumber < ld.firstDisplayAtSession && !ld.force) {
            Log.d(TAG, "isLocationReady: location is not ready location: "+location+", because session number is: "+sessionNumber+", and location's firstDisplayAtSession: "+ld.firstDisplayAtSession);
            ld.reported = false;
            return LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
        }

        Source source = mSources.get(ld.getSource());
        if (source != null) {
            if (sessionNumber < source.getFirstDisplayAtSession(location) && !ld.force) {
                Log.d(TAG, "isLocationReady: location is not ready location: "+location+", because session number is: "+sessionNumber+", and source's firstDisplayAtSession: "+source.getFirstDisplayAtSession(location));
                ld.reported = false;
                return LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
            }
            // Per-session cap: with numOfAppearancesInSession 2 the location is blocked once the
            // source's counter reaches 2; initConfiguration resets the counter.
            if (source.getConfiguredNumOfAppearancesInSession(location) <= source.getTotalNumOfAppearancesInSession(location) && !ld.force) {
                Log.d(TAG, "isLocationReady: location is not ready location: "+location+", because configuredNumOfAppearancesInSession is: "+source.getConfiguredNumOfAppearancesInSession(location)+", and totalNumOfAppearancesInSession: "+source.getTotalNumOfAppearancesInSession(location));
                ld.reported = false;
                return LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
            }

            // Attributes come from the source name, not the Source object.
            if (source.isLocationReady(location)) {
                return getAttributes(ld.getSource());
            }

            Log.d(TAG, "isLocationReady: source - "+ld.getSource()+" is not ready for location: "+location);
        }
        else {
            Log.d(TAG, "isLocationReady: location is not ready because no source is configured to location: "+location);
        }
        ld.reported = false;
        return LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
    }

    public boolean isViewVisible() {
        return mIsLocationVisible;
    }

    /**
     * Tells whether an enabled source backs the location, ignoring every readiness gate.
     */
    public boolean isLocationConfigured(String location) {
        if (!mEnable) {
            return false;
        }

        LocationData ld = mLocations.get(location);
        if (ld == null) {
            return false;
        }
        Source source = mSources.get(ld.getSource());
        if (source == null) {
            return false;
        }
        return source.isEnabled();
    }

    /**
     * Needs a pending report unless forced; the report is consumed before the other checks, so any
     * failure below requires reporting again. isLocationReady is re-run so state that changed
     * since the caller asked is caught.
     */
    public long show(String location) {
        LocationData ld = mLocations.get(location);
        if (ld == null) {
            Log.e(TAG, "location - "+location+" was called to show, although it is not exist in the configuration - will not show location.");
            return LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
        }
        else if (ld != null && !ld.reported && !ld.force) {
            Log.e(TAG, "location - "+location+" was called to show, although it was not reported - will not show location.");
            return LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
        }
        ld.reported = false;

        // No display while a rewarded ad plays or another location is already on screen.
        if ((ServiceManager.instance().getRewardedAdsService() != null) && ServiceManager.instance().getRewardedAdsService().isAdPlaying()) {
            Log.d(TAG, "show: location "+location+" cant be shown because RV is playing");
            return LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
        }

        if (mIsLocationVisible) {
            Log.d(TAG, "show: location "+location+" cant be shown because one of the location is allready in view");
            return LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
        }

        if (isLocationReady(location) == LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE) {
            return LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
        }

        // On a successful show: record sessionStart's session, hide banners while remembering
        // their state, and mark a location visible so further show calls are refused until close
        // or failure.
        Source source = mSources.get(ld.getSource());
        if ((source != null) && source.show(location)) {
            if (location!= null && location.compareTo(LOCATION_SESSION_START) == 0) {
                mLastSessionStartSeenSessionNumber = ServiceManager.instance().getAppLifeCycleMgr().getSessionNumber();
            }
            if (mBanners != null) {
                mBannerIsShown = mBanners.isShown();
                if (mBannerIsShown) {
                    mBanners.hide();
                }
            }

            mIsLocationVisible = true;

            // Forced displays leave the appearance counter and the interval index untouched.
            if (!ld.force) {
                source.incrementTotalNumOfAppearancesInSession(ld.getSource());
                if (mTimeIntervalSequence.size() > (mTimeIntervalSequenceIndex+1)) {
                    mTimeIntervalSequenceIndex++;
                }
            }
            // Stored so the later source callbacks report the same attributes.
            mAttributes = getAttributes(ld.getSource());
            return mAttributes;
        }

        return LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
    }

    /**
     * Maps a source name to attribute bits; chartboost and interstitial also flag music playing,
     * and any other name, including none, yields NO_SOURCE.
     */
    private long getAttributes(String source) {
        if (source == null) {
            return LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
        }

        long attrs = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
        if (source.compareTo("appShelf") == 0) {
            attrs = LocationMgrAttributes.LOCATION_MGR_ATTR_SOURCE_EXIST;
        }
        else if (source.compareTo("chartboost") == 0) {
            attrs = LocationMgrAttributes.LOCATION_MGR_ATTR_SOURCE_EXIST |
                    LocationMgrAttributes.LOCATION_MGR_ATTR_PLAYING_MUSIC;
        }
        else if (source.compareTo("interstitial") == 0 )   {
            attrs = LocationMgrAttributes.LOCATION_MGR_ATTR_SOURCE_EXIST |
                    LocationMgrAttributes.LOCATION_MGR_ATTR_PLAYING_MUSIC;
        }
        else if (source.compareTo("promotionPage") == 0 )   {
            attrs = LocationMgrAttributes.LOCATION_MGR_ATTR_SOURCE_EXIST;
        }

        return attrs;
    }

    /**
     * Passes the flag to every source, so a wrapper stored under two names receives it twice.
     */
    public void enable(boolean e) {
        if (mPurchaseAd) {
            return;
        }

        mEnable = e;

        for (Map.Entry<String, Source> entry : mSources.entrySet()) {
            Source source = entry.getValue();
            source.enable(e);
        }
    }

    /**
     * Relays a load from a source. A call from a Source that is not the location's current one is
     * passed on only if the current source is itself ready. The first sessionStart load logs its
     * cache time, clears the one-shot flag and wakes one thread waiting on this instance's
     * monitor; later sessionStart loads are dropped until the flag is set again.
     */
    @Override
    public void onLocationLoaded(final String location, final Object caller) {

        Log.d(TAG, "onLocationLoaded "+location);

        LocationData ld = mLocations.get(location);
        if (ld == null) {
            return;
        }

        Source source = mSources.get(ld.getSource());
        if (source == null) {
            return;
        }

        if (source!=caller && !source.isLocationReady(location)) {
                return;
        }

        boolean locationIsSessionStart = (location!= null && location.compareTo(LOCATION_SESSION_START) == 0);

        if (locationIsSessionStart && !mNotifyWhenSessionStartIsReady) {
            return;
        }

        if (locationIsSessionStart) {
            logSessionStartCacheTime(getSourceName(caller));
            mNotifyWhenSessionStartIsReady = false;
            synchronized (this) {
                this.notify();
            }
        }

        mDelegate.onLocationLoaded(location, getAttributes(ld.getSource()));
    }

    /**
     * Same caller check as onLocationLoaded; a sessionStart failure only wakes a waiting thread
     * and is not passed to the delegate, while other failures are.
     */
    @Override
    public void onLocationFailed(final String location, PublishingSDKErrors error, Object caller) {

        Log.d(TAG, "onLocationFailed "+location);

        LocationData ld = mLocations.get(location);
        if (ld == null) {
            return;
        }

        Source source = mSources.get(ld.getSource());
        if (source == null) {
            return;
        }

        if (source!=caller && !source.isLocationReady(location)) {
            return;
        }

        boolean locationIsSessionStart = (location!= null && location.compareTo(LOCATION_SESSION_START) == 0);

        if (locationIsSessionStart) {
            synchronized (this) {
                this.notify();
            }
        }
        else {
            mDelegate.onLocationFailed(location, error);
        }
    }

    /**
     * For non-forced locations, locks the report counter so showEveryXDisplays reports are needed
     * again, and moves to the next source in the list. Every non-null caller whose class is not
     * AppShelfServiceImpl also triggers onStartAnimationEnded.
     */
    @Override
    public void onShown(final String location, Object caller) {
        LocationData ld = mLocations.get(location);
        if (ld != null) {
            if (!ld.force) {
                ld.reportCountLock = true;
                ld.removeSource();
            }
        }

        if (caller  != null) {
            String callerClassName = caller.getClass().getSimpleName();
            if (callerClassName.compareTo("AppShelfServiceImpl") != 0) {
                mDelegate.onStartAnimationEnded();
            }
        }
        mDelegate.onShown(location, mAttributes);
    }

    @Override
    public void onShowFailed(final String location, Object caller) {
        // mIsLocationVisible is cleared so later show() calls are not blocked; mLastDisplayTime is
        // left as it was.
        if (mBannerIsShown) {
            // Banners come back only if show found them visible.
            mBanners.show();
        }

        mIsLocationVisible = false;

        // The delegate gets the attributes of the failed display before they are reset.
        mDelegate.onShowFailed(location, mAttributes);
        mAttributes = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
    }

    /**
     * Clears the visible flag and restores banners, starts the interval clock for non-forced
     * locations, then notifies the delegate with the shown attributes and resets them. If the
     * location's current source, which onShown may have advanced, is ready again, it is announced
     * as loaded with that source as caller.
     */
    @Override
    public void onClosed(final String location, Object caller) {

        // Only a Source caller updates the back-button flag; other callers leave its previous
        // value.
        Source s = caller instanceof Source ?(Source)caller:null;
        if (s != null) {
            mIsClosedByBackButton = s.isClosedByBackButton();
        }

        mIsLocationVisible = false;

        if (mBannerIsShown) {
            mBanners.show();
        }

        LocationData ld = mLocations.get(location);

        if (ld != null && !ld.force) {
            mLastDisplayTime = Utils.now();
        }

        mDelegate.onClosed(location, mAttributes);
        mAttributes = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;

        if (ld == null) {
            return;
        }
        Source source = mSources.get(ld.getSource());
        if (source == null) {
            return;
        }
        if (!source.isLocationReady(location)) {
            return;
        }

        onLocationLoaded(location, source);
    }

    /**
     * Logs a click with the source name taken from the caller's class; forced locations are not
     * logged.
     */
    @Override
    public void onClicked(final String location, Object caller) {

        LocationData ld = mLocations.get(location);

        if(ld != null && !ld.force) {
            String source = getSourceName(caller);
            logAnalytics(Analytics.ANALYTICS_LOCATION_MGR_EVENT_CLICK, "location", location, "source", source);
        }
    }

    @Override
    public void onRequiredAction(LocationMgrDelegate.Action action, Object object) {
        mDelegate.onRequiredAction(action, object);
    }

    /**
     * Re-reads the thresholds and rebuilds locations, then applies the enable flag, which has no
     * effect after a purchase. The first source, in the map's unspecified order, that is ready for
     * sessionStart is announced once; if none is ready the one-shot flag is set again so a later
     * onLocationLoaded can announce it.
     */
    public void onConfigurationFetched(boolean succeed) {
        mShowFromLevel = mConfigurationFetcher.getInt("level", 0);
        mShowFromGameTime = mConfigurationFetcher.getInt("gameTime", 0) * 1000;
        mShowFromSessionTime = mConfigurationFetcher.getInt("sessionTime", 0) * 1000;

        initConfiguration();
        enable(mConfigurationFetcher.getBool("enable", true));
        mDelegate.onConfigurationLoaded();
        for (Map.Entry<String, Source> entry : mSources.entrySet()) {
            Source source = entry.getValue();

            if (mEnable && mNotifyWhenSessionStartIsReady && source.isLocationReady(LOCATION_SESSION_START)) {
                logSessionStartCacheTime(entry.getKey());
                mNotifyWhenSessionStartIsReady = false;
                mDelegate.onLocationLoaded(LOCATION_SESSION_START, getAttributes(entry.getKey()));
                return;
            }
        }

        mNotifyWhenSessionStartIsReady = true;
    }

    /**
     * Logs once per instance, because mStartTime becomes -1 after the first call. Values above 120
     * collapse into one bucket: 45 logs "45" and 300 logs "120+".
     */
    private void logSessionStartCacheTime(String source) {
        if (mStartTime > 0) {
            long sessionStartCacheTime = Utils.now() - mStartTime;
            mStartTime = -1;
            String strTime = (sessionStartCacheTime <= 120) ? Long.toString(sessionStartCacheTime) : "120+";
            logAnalytics(Analytics.ANALYTICS_LOCATION_MGR_EVENT_LOCATION_SESSION_START_CACHE_TIME, "cache_time", strTime, "source", source);
        }
    }

    /**
     * Builds a two-entry JSON payload for the internal analytics targets; a JSON error is printed
     * and the event is skipped.
     */
    private void logAnalytics(String event, String param, String value, String param2, String value2) {
        try {
            JSONObject params = new JSONObject();
            params.put(param, value);
            params.put(param2, value2);
            ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS, event, params, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Names come from the caller's simple class name, so a wrapper such as PPWithCBFallback, the
     * none source or a null caller yields null.
     */
    private String getSourceName(Object caller) {
        String source = null;

        if (caller  != null) {
            String callerClassName = caller.getClass().getSimpleName();
            if (callerClassName.compareTo("AppShelfServiceImpl") == 0) {
                source = Analytics.ANALYTICS_LOCATION_MGR_PARAM_APPSHELF;
            } else if (callerClassName.compareTo("ChartboostImpl") == 0) {
                source = Analytics.ANALYTICS_LOCATION_MGR_PARAM_CHARTBOOST;
            } else if (callerClassName.compareTo("InterstitialsImpl") == 0) {
                source = Analytics.ANALYTICS_LOCATION_MGR_PARAM_INTERSTITIAL;
            } else if (callerClassName.compareTo("PromotionPageImpl") == 0) {
                source = Analytics.ANALYTICS_LOCATION_MGR_PARAM_CAMPAIGN;
            }
        }

        return source;
    }

    /**
     * Rebuilds the interval list on every call; locations and per-source settings are rebuilt only
     * when both the sources and the locations objects exist, otherwise the previous locations
     * stay.
     */
    private void initConfiguration() {
        mTimeIntervalSequence.clear();
        // The leading 0 is what index 0 reads, so the first gap check of a session never waits.
        mTimeIntervalSequence.add(0);
        JSONArray  timeIntervalSequence = mConfigurationFetcher.getJSONArray("timeIntervalSequence");
        if (timeIntervalSequence != null) {
            for (int i=0; i<timeIntervalSequence.length(); i++) {
                try {
                    int time = timeIntervalSequence.getInt(i);
                    // Configured gaps below 5 are raised to 5; unparseable entries are logged and
                    // skipped.
                    mTimeIntervalSequence.add(Math.max(time,5));
                }
                catch (JSONException e) {
                    Log.e(TAG, "failed to parse timeIntervalSequence at index: "+i+""+e.getMessage());
                }
            }
        }

        // Only the leading 0 means nothing usable was configured, so the default gaps 15 and 30
        // are added.
        if (mTimeIntervalSequence.size() == 1) {
            mTimeIntervalSequence.add(15);
            mTimeIntervalSequence.add(30);
        }
        // a shorter list keeps the index at its last entry, as show() does
        if (mTimeIntervalSequenceIndex >= mTimeIntervalSequence.size()) {
            mTimeIntervalSequenceIndex = mTimeIntervalSequence.size() - 1;
        }

        JSONObject sources = mConfigurationFetcher.getJSONObject("sources");
        JSONObject locations = mConfigurationFetcher.getJSONObject("locations");
        if(sources != null && locations != null) {
            // Every source is cleared and its appearance counter reset before its settings are
            // reapplied; a source with no block of its own under sources logs the exception and
            // gets no new settings from this call.
            for(Map.Entry<String, Source> entry : mSources.entrySet()) {
                Source source = entry.getValue();
                source.clearLocations();
                source.resetTotalNumOfAppearancesInSession(entry.getKey());

                JSONObject sourceConfig = null;
                try {
                    sourceConfig = sources.getJSONObject(entry.getKey());
                }
                catch (JSONException e) {
                    Log.e(TAG, "failed to parse source configuration, exception: "+e.getMessage());
                }

                if (sourceConfig != null) {
                    if (sourceConfig.has("firstDisplayAtSession")) {
                        try {
                            source.setFirstDisplayAtSession(sourceConfig.getInt("firstDisplayAtSession"), entry.getKey());

                        }
                        catch (JSONException e) {
                            Log.e(TAG, "failed to parse firstDisplayAtSession, exception: "+e.getMessage());
                        }
                    }
                    if (sourceConfig.has("numOfAppearancesInSession")) {
                        try {
                            source.setConfiguredNumOfAppearancesInSession(sourceConfig.getInt("numOfAppearancesInSession"), entry.getKey());

                        }
                        catch (JSONException e) {
                            Log.e(TAG, "failed to parse numOfAppearancesInSession, exception: "+e.getMessage());
                        }
                    }
                }
            }

            // Pending reports are carried over by location name, since mLocations is rebuilt from
            // scratch below.
            Set<String> reportedLocations = new HashSet<String>();
            Set<String> locationsSet = mLocations.keySet();
            for (String key: locationsSet) {
                LocationData ld = mLocations.get(key);
                if (ld != null) {
                    if (ld.reported) {
                        reportedLocations.add(key);
                    }
                }
            }

            mLocations.clear();

            Map<String, Set<String>> locationsMap = new HashMap<>();
            HashSet<String> ppLocations = new HashSet<>();
            HashSet<String> interLocations = new HashSet<>();
            HashSet<String> cbLocations = new HashSet<>();
            HashSet<String> shelfLocations = new HashSet<>();

            Iterator<String> locationsKeys = locations.keys();
            while(locationsKeys.hasNext()) {
                try {
                    // Both default to 1; showEveryXDisplays is read only when
                    // firstDisplayAtSession is present, and if it is missing the exception leaves
                    // it at 1 while firstDisplayAtSession keeps its parsed value.
                    int firstDisplayAtSession = 1, showEveryXDisplays = 1;
                    String locationName = locationsKeys.next();

                    LocationData ld = mLocations.get(locationName);
                    if (ld != null) {
                        ld.reported = false;
                    }

                    JSONObject location = locations.getJSONObject(locationName);

                    if (location.has("firstDisplayAtSession")) {
                        try {
                            firstDisplayAtSession = location.getInt("firstDisplayAtSession");
                            showEveryXDisplays = location.getInt("showEveryXDisplays");
                        }
                        catch (JSONException e) {
                            Log.e(TAG, "failed to parse firstDisplayAtSession, exception: "+e.getMessage());
                        }
                    }

                    JSONArray source = null;
                    if (location.has("source")) {
                        try {
                            source = location.getJSONArray("source");
                        }
                        catch (JSONException e) {
                            Log.e(TAG, "failed to parse source, exception: "+e.getMessage());
                        }
                    }

                    // forceShow defaults to false, and an unparseable value also leaves it false.
                    boolean force = false;
                    if (location.has("forceShow")) {
                        try {
                            force = location.getBoolean("forceShow");
                        }
                        catch (JSONException e) {
                            Log.e(TAG, "failed to parse force, exception: "+e.getMessage());
                        }
                    }

                    // A location without a readable source array is not stored, so later lookups
                    // treat it as unconfigured.
                    if (source != null) {
                        LocationData locationData = new LocationData(source, firstDisplayAtSession, showEveryXDisplays, force);

                        locationData.reported = reportedLocations.contains(locationName);
                        mLocations.put(locationName, locationData);

                        // A location is added to the set of every source it names, not only its
                        // first.
                        for (int i=0; i<source.length(); i++) {
                            try {
                                if (source.getString(i).equals("promotionPage")) {
                                    ppLocations.add(locationName);
                                }
                                else if (source.getString(i).equals("chartboost")) {
                                    cbLocations.add(locationName);
                                }
                                else if (source.getString(i).equals("interstitial")) {
                                    interLocations.add(locationName);
                                }
                                else if (source.getString(i).equals("appShelf")) {
                                    shelfLocations.add(locationName);
                                }
                            }
                            catch (JSONException e) {
                                Log.e(TAG, "failed to parse source name for location, exception: "+e.getMessage());
                            }
                        }
                    }

                    // The shared map is handed to every source after each location, so each call
                    // carries the names collected so far.
                    locationsMap.put("chartboost", cbLocations);
                    locationsMap.put("interstitial", interLocations);
                    locationsMap.put("promotionPage", ppLocations);
                    locationsMap.put("appShelf", shelfLocations);
                    for (Source src : mSources.values()) {
                        src.setLocations(locationsMap);
                    }
                }
                catch (JSONException e) {
                    Log.e(TAG, "failed to parse location name, exception: "+e.getMessage());
                }
            }
        }
    }

    /**
     * Ignores forced and unknown locations. Sets the pending report and, while locked, counts it;
     * the lock opens when the count reaches a multiple of showEveryXDisplays. With 3, reports 1
     * and 2 keep it locked, report 3 opens it, and onShown locks it again so reports 4 to 6 are
     * needed next; reports made while open are not counted.
     */
    public void reportLocation( String location) {
        LocationData ld = mLocations.get(location);
        if (ld != null && !ld.force) {

            Log.v(TAG, "reportLocation called for location - " + location);

            ld.reported = true;
            if (ld.reportCountLock) {
                ld.reports++;
                ld.reportCountLock = ((ld.reports%ld.showEveryXDisplays) != 0);
                Log.v(TAG, "counting report for location - " + location + ". num of reports - " + ld.reports + ". " + (ld.reportCountLock?"will show on next display.":"will NOT show on next display."));
            }
        }
    }

    /**
     * Handles only IN_APP_PURCHASE: a Pair of a String and an Integer is passed to the
     * interstitial source's updatePurchaseStatus; any other shape, or no interstitial source, is
     * logged.
     */
    public void completeRequiredAction(LocationMgrDelegate.Action action, Object object) {
        if (action == LocationMgrDelegate.Action.IN_APP_PURCHASE) {
            if(mSources.containsKey("interstitial") && object!= null && object instanceof Pair) {
                Pair response = (Pair)object;
                if((response.first instanceof String) && (response.second instanceof Integer)) {
                    Source interstitial = mSources.get("interstitial");
                    ((InterstitialsImpl)interstitial).updatePurchaseStatus((String)response.first, (Integer)response.second);
                }
                else {
                    Log.e(TAG, "could not complete in app purchase action completion - object was not returned correctly.");
                }
            }
            else {
                Log.e(TAG, "could not complete in app purchase action completion - object was not returned correctly.");
            }
        }
    }

    /**
     * Feeds the psdk gate in isLocationReady.
     */
    public void onPsdkReady() {
        mIsPsdkReady = true;
    }

    public void onPsdkNotReady() {
        mIsPsdkReady = false;
    }

    /**
     * Same gates as isLocationReady except the psdk readiness check.
     */
    public long isLocationReadyIgnorePsdkReadiness(String location) {
        return isLocationReady(location, true);
    }

    public boolean isClosedByBackButton() {
        return mIsClosedByBackButton;
    }

    /**
     * Comma-separated names of the configured locations, in the map's unspecified order.
     */
    public String getLocations() {
        return TextUtils.join(",", mLocations.keySet());
    }

    /**
     * Turns the level gate of isLocationReady on or off.
     */
    public void levelOfFirstPopupStatus(boolean enabled) {
        Log.v(TAG, "levelOfFirstPopupStatus: set to "+enabled);
        mCheckLevel = enabled;
    }

    public void onResume(AppLifeCycleResumeState resumeState) {
        // The interval index restarts each session, but mLastDisplayTime is kept, and the first
        // entry of 0 lets the next display through.
        if ((resumeState == AppLifeCycleResumeState.ALCRS_NEW_SESSION) ||
                (resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP)) {
            mTimeIntervalSequenceIndex = 0;
        }
    }
}
