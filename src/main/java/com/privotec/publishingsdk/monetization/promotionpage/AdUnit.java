/*
 * Loads a promotion ad unit from JSON, checks its mandatory keys, and restores its impression and
 * click counters from per-unit SharedPreferences. It builds the CreativeSet objects that can carry
 * the unit. startDownload picks one creative set with a weighted lottery, and the impression count
 * decides which priority tier the lottery weights come from. isExpired and shouldShow decide
 * whether the unit may be displayed, and logImpression and logClick update and persist the
 * counters that feed both checks. fromJson must succeed before toJson, startDownload or the
 * lottery run, because they read mJson and mPrioritySwitch, which it fills.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PSDKEnums;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdUnit
{
    protected static final String TAG = AdUnit.class.getSimpleName();
    public static final String AD_UNIT_ID = "adUnitId";
    public static final String AD_UNIT_CREATIVE_SETS = "creativeSets";
    public static final String AD_UNIT_URL = "url";
    public static final String AD_UNIT_TYPE = "type";
    public static final String AD_UNIT_BUNDLE_ID = "bundleId";
    public static final String AD_UNIT_MAX_IMPRESSIONS = "maxImpressions";
    public static final String AD_UNIT_MAX_CLICKS = "maxClicks";
    public static final String AD_UNIT_SHOW_EVEN_IF_INSTALLED = "showEvenIfInstalled";
    public static final String AD_UNIT_SHOW_ON_PURCHASED_AD = "showOnPurchasedApp";
    public static final String AD_UNIT_PRIORITY = "priority";
    public static final String AD_UNIT_MIN_OS = "minOS";
    public static final String AD_UNIT_INSTALLED = "installed";
    public static final String AD_UNIT_SELECTED = "selected";
    public static final String AD_UNIT_VERSION = "version";

    public static final String AD_UNIT_DATA_KEY = "adUnitGatheredData";
    public static final String AD_UNIT_DATA_IMPRESSIONS = "impressions";
    public static final String AD_UNIT_DATA_CLICKS = "clicks";

    public static final String AD_UNIT_PRIORITY_SWITCH = "switchPriorities";

    /**
     * Deep copy of the last JSON given to fromJson. toJson writes the current fields back into
     * this same object, so keys this class does not know are kept.
     */
    protected JSONObject mJson;

    protected PublishingSDKAppInfo mAppInfo;

    protected PublishingSDKFileUtils mFileUtils;

    protected String mAdUnitId;
    protected String mType;
    protected String mBundleId;
    protected String mUrl;
    protected boolean mInstalled;
    protected int mPriority;
    // minimum android OS required to show the ad, not related to the app itself
    protected int mMinSDK;
    protected int mMaxImpressions;
    protected int mMaxClicks;
    /**
     * Restored by retrieveAdUnitData and raised by logImpression and logClick. They are compared
     * against the two caps in isExpired, and mTotalImpressions also selects the lottery tier.
     */
    protected int mTotalImpressions;
    protected int mTotalClicks;
    protected boolean mShowEvenIfInstalled;
    protected boolean mShowOnPurchasedApp;
    protected Set<CreativeSet> mCreativeSet;
    protected boolean mSelected;

    /**
     * Running impression thresholds that move the lottery to higher priority tiers. An empty array
     * keeps the lottery on priority 1.
     */
    protected int[] mPrioritySwitch;

    /**
     * Leaves mAppInfo, mCreativeSet and mFileUtils null, so a subclass using this constructor must
     * set them before fromJson.
     */
    protected AdUnit()
    {

    }

    public AdUnit(PublishingSDKAppInfo appInfo)
    {
        mAppInfo = appInfo;
        mCreativeSet = new HashSet<>();
        mFileUtils = new PublishingSDKFileUtils();
    }

    /**
     * Returns false when the id, the type, or both bundleId and url are missing, when the id
     * escapes the adUnits directory, when there are no creative sets, or on a JSON error. Fields
     * assigned before the failing step keep their new values. A creative set whose own fromJson
     * fails is dropped without failing the unit.
     */
    public boolean fromJson(JSONObject json)
    {
        try {
            // Cleared first so that parsing again replaces the creative sets instead of adding to
            // them.
            mCreativeSet.clear();
            mJson = new JSONObject(json.toString());

            ConfigurationFetcherHelper jsonHelper = new ConfigurationFetcherHelper(mJson, null, null);

            mAdUnitId = jsonHelper.getString(AD_UNIT_ID);
            if ((mAdUnitId == null) || mAdUnitId.isEmpty())
            {
                Log.e(TAG, "content.json do not contain the mandatory key: " + AD_UNIT_ID);
                return false;
            }

            // The id later becomes part of a cache path and a preferences name, so an id such as
            // "../x" is rejected here before either is built.
            if (!isInsideAdUnitsDir(mAdUnitId))
            {
                Log.e(TAG, "invalid " + AD_UNIT_ID + " in content.json: " + mAdUnitId);
                return false;
            }

            // Runs before the remaining checks, so the counters are reloaded even if a later check
            // returns false.
            retrieveAdUnitData();

            mType = jsonHelper.getString(AD_UNIT_TYPE);
            if ((mType == null) || mType.isEmpty())
            {
                Log.e(TAG, "content.json do not contain the mandatory key: " + AD_UNIT_TYPE);
                return false;
            }

            mBundleId = jsonHelper.getString(AD_UNIT_BUNDLE_ID);
            mUrl = jsonHelper.getString(AD_UNIT_URL);
            if (((mBundleId == null) || mBundleId.isEmpty()) && ((mUrl == null) || mUrl.isEmpty())) {
                Log.e(TAG, "content.json do not contain the mandatory key: " + AD_UNIT_BUNDLE_ID + " or " + AD_UNIT_URL);
                return false;
            }

            // Defaults when a key is absent: priority 1, minimum OS 15, and 1000 for both the
            // impression cap and the click cap.
            mPriority = jsonHelper.getInt(AD_UNIT_PRIORITY, 1);
            mMinSDK = jsonHelper.getInt(AD_UNIT_MIN_OS, 15);
            mMaxImpressions = jsonHelper.getInt(AD_UNIT_MAX_IMPRESSIONS, 1000);
            mMaxClicks = jsonHelper.getInt(AD_UNIT_MAX_CLICKS, 1000);
            mShowEvenIfInstalled = jsonHelper.getBool(AD_UNIT_SHOW_EVEN_IF_INSTALLED, false);
            mShowOnPurchasedApp = jsonHelper.getBool(AD_UNIT_SHOW_ON_PURCHASED_AD, true);

            JSONArray prioritySwitchArr = jsonHelper.getJSONArray(AD_UNIT_PRIORITY_SWITCH);
            if (prioritySwitchArr != null) {
                mPrioritySwitch = new int[prioritySwitchArr.length()];
                for (int i = 0; i < prioritySwitchArr.length(); ++i) {
                    // One non-integer element throws away the whole array, so a partly parsed
                    // threshold list is never used.
                    try {
                        mPrioritySwitch[i] = prioritySwitchArr.getInt(i);
                    } catch (JSONException e) {
                        Log.e(TAG, "failed to parse prioritySwitch object for adUnit - " + mAdUnitId +
                                ". will always be on priority 1.");
                        mPrioritySwitch = new int[0];
                        break;
                    }
                }
            }
            else {
                mPrioritySwitch = new int[0];
            }

            JSONArray arr = jsonHelper.getJSONArray(AD_UNIT_CREATIVE_SETS);
            if ((arr == null) || (arr.length() == 0)) {
                Log.w(TAG, "adUnit with id - " + mAdUnitId + " did not contain any creative sets.");
                return false;
            }

            // The md5 text is read once from this unit's cache folder and given to every creative
            // set's fromJson.
            String md5 = mFileUtils.getStringFromFile(mAppInfo.getCacheDir() + "/ttpsdk/promoPage/adUnits/"+ mAdUnitId + "/md5.txt");

            for (int i = 0; i < arr.length(); ++i)
            {
                CreativeSet cs = createCreativeSet();
                if (cs.fromJson(arr.getJSONObject(i), md5))
                {
                    mCreativeSet.add(cs);
                }
            }

            // Runs last, so the installed flag reflects the device at the time of parsing.
            updateInstalledStatus();

        } catch (JSONException e) {
            Log.e(TAG, "faild to read AdUnit from json object, exception: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Only a unit with a bundle id can count as installed, so a unit with only a url always stays
     * not installed.
     */
    public void updateInstalledStatus() {
        // check if the app is installed
        if ((mBundleId != null) && Utils.isPackageInstalled(mBundleId, mAppInfo.getActivity())) {
            mInstalled = true;
        }
        else
        {
            mInstalled = false;
        }
    }

    /**
     * Null bundle id and url are written as JSONObject.NULL so the keys are always present. A
     * creative set whose toJson returns null is left out. The returned object is mJson itself, so
     * the next call changes what the caller holds.
     */
    public JSONObject toJson()
    {
        try
        {
            mJson.put(AD_UNIT_ID, mAdUnitId);
            mJson.put(AD_UNIT_TYPE, mType);
            mJson.put(AD_UNIT_BUNDLE_ID, mBundleId != null ? mBundleId : JSONObject.NULL);
            mJson.put(AD_UNIT_URL, mUrl != null ? mUrl : JSONObject.NULL);
            mJson.put(AD_UNIT_PRIORITY, mPriority);
            mJson.put(AD_UNIT_MIN_OS, mMinSDK);
            mJson.put(AD_UNIT_MAX_IMPRESSIONS, mMaxImpressions);
            mJson.put(AD_UNIT_MAX_CLICKS, mMaxClicks);
            mJson.put(AD_UNIT_SELECTED, mSelected);
            mJson.put(AD_UNIT_SHOW_EVEN_IF_INSTALLED, mShowEvenIfInstalled);
            mJson.put(AD_UNIT_SHOW_ON_PURCHASED_AD, mShowOnPurchasedApp);
            mJson.put(AD_UNIT_INSTALLED, mInstalled);

            JSONArray creativeSets = new JSONArray();
            for (CreativeSet cs : mCreativeSet)
            {
                JSONObject csJson = cs.toJson();
                if (csJson != null)
                {
                    creativeSets.put(csJson);
                }
            }

            mJson.put(AD_UNIT_CREATIVE_SETS, creativeSets);

        } catch (JSONException e) {
            Log.e(TAG, "faild to read AdUnit from json object, exception: " + e.getMessage());
            return null;
        }

        return mJson;
    }

    public String getType()
    {
        return mType;
    }

    public int getPriority()
    {
        return mPriority;
    }

    /**
     * Refuses to download when the device SDK is below mMinSDK. It then draws from a working copy
     * of the sets and removes each one that fails. Because the copy shrinks on every failure, the
     * loop ends with a success or with a null draw.
     */
    public PSDKEnums.DownloadStatus startDownload(String cacheDir)
    {
        if (mMinSDK > Build.VERSION.SDK_INT)
        {
            Log.e(TAG, "Do not download, the device sdk is " + Build.VERSION.SDK_INT + ", but the minimum required sdk is " + mMinSDK);
            return PSDKEnums.DownloadStatus.FAILED;
        }

        for (CreativeSet cs : mCreativeSet)
        {
            cs.setSelected(false);
        }

        // Copied so that removing failed sets does not touch mCreativeSet.
        Set<CreativeSet> creativeSets = new HashSet<>(mCreativeSet);
        PSDKEnums.DownloadStatus adUnitStatus;
        while (true)
        {
            CreativeSet cs = lotteryCreativeSet(creativeSets);
            if (cs == null)
            {
                return PSDKEnums.DownloadStatus.FAILED;
            }

            adUnitStatus = cs.startDownload(mAdUnitId);
            if ((adUnitStatus == PSDKEnums.DownloadStatus.SUCCEEDED) || (adUnitStatus == PSDKEnums.DownloadStatus.ALREADY_EXISTS))
            {
                cs.setSelected(true);
                return adUnitStatus;
            }
            else
            {
                creativeSets.remove(cs);
            }
        }
    }

    /**
     * A lone set is returned without checking its percentage. With two or more sets, each set's
     * percentage for the current tier is scaled to an integer share of 100.
     */
    protected CreativeSet lotteryCreativeSet(Set<CreativeSet> creativeSets)
    {
        if (creativeSets.isEmpty())
        {
            return null;
        }

        if (creativeSets.size() == 1)
        {
            return creativeSets.iterator().next();
        }

        // Example: with mPrioritySwitch {100, 50}, 0–99 impressions give priority 1, 100–149 give
        // priority 2, and 150 or more run past the array and give priority 3.
        int priority = 1;

        if (mPrioritySwitch.length > 0) {
            int i = 0;
            int impressionCount = 0;
            for (; i<mPrioritySwitch.length; ++i)
            {
                impressionCount += mPrioritySwitch[i];
                if (impressionCount > mTotalImpressions) {
                    break;
                }
            }
            priority += i;
        }

        float totalPercentage = 0;
        List<Pair<CreativeSet,Integer>> css = new ArrayList<>();
        for (CreativeSet cs : creativeSets)
        {
            totalPercentage += cs.getPercentage(priority);
        }

        if (totalPercentage == 0)
        {
            Log.e(TAG, "there are no creative sets for cs priority " + priority + "will not show.");
            return null;
        }

        for (CreativeSet cs : creativeSets)
        {
            if (cs.getPercentage(priority) > 0) {
                // Shares are rounded half up. For example, percentages 30 and 10 become 75 and 25,
                // while three equal percentages become 33 each and sum to 99.
                css.add(new Pair(cs, (int)((cs.getPercentage(priority) / totalPercentage * 100) + 0.5)));
            }
        }

        if (css.size() == 0) {
            return null;
        }

        if (css.size() == 1)
        {
            return css.get(0).first;
        }

        Random random = new Random();
        // The draw is 1 to 100, compared against cumulative shares. With shares 75 and 25 in
        // iteration order, draws 1–75 pick the first set and 76–100 pick the second.
        int rand = random.nextInt(100) + 1;
        int total = 0;
        for (Pair<CreativeSet,Integer> e : css)
        {
            total += e.second;
            if (total >= rand)
            {
                return e.first;
            }
        }

        // rounded percentages may sum to less than the drawn number: the last weighted set wins
        return css.get(css.size() - 1).first;
    }

    /**
     * Expired as soon as either counter reaches its cap, for example 1000 impressions under the
     * default.
     */
    public boolean isExpired()
    {
        return ((mTotalClicks>= mMaxClicks) || (mTotalImpressions>= mMaxImpressions));
    }

    public boolean promotesCurrentApp() {
        if (mBundleId != null) {
            return mBundleId.equals(mAppInfo.getAppId());
        }
        return false;
    }

    /**
     * The unit is shown only when it is not expired, its app is not installed unless
     * mShowEvenIfInstalled is set, and it does not promote the running app.
     */
    public boolean shouldShow()
    {
            return !isExpired() &&
                    (!mInstalled || mShowEvenIfInstalled) &&
                    ((mBundleId == null) || (!mBundleId.equals(mAppInfo.getAppId())));
    }

    public String getAdUnitId()
    {
        return mAdUnitId;
    }

    public void setSelected(boolean selected)
    {
        mSelected = selected;
    }

    public boolean getSelected()
    {
        return mSelected;
    }

    /**
     * Delegates to logClick, which increments the counter and persists it at once.
     */
    public void incrementTotalClicks()
    {
        logClick();
    }

    public void incrementTotalImpressions()
    {
        logImpression();
    }

    public void retrieveAdUnitData() {
        // Each ad unit has its own preferences file named after its id. Keys that are absent read
        // as 0.
        SharedPreferences adUnitData = mAppInfo.getActivity().getSharedPreferences(AD_UNIT_DATA_KEY + mAdUnitId, 0); // 0 - for private mode
        if (adUnitData != null) {
            mTotalImpressions = adUnitData.getInt(AD_UNIT_DATA_IMPRESSIONS, 0);
            mTotalClicks = adUnitData.getInt(AD_UNIT_DATA_CLICKS, 0);
        }
    }

    /**
     * Incrementing can move the unit to a later lottery tier and toward the impression cap.
     */
    protected void logImpression() {
        ++mTotalImpressions;
        Log.v(TAG, "AdUnitId - " + mAdUnitId + " -- Logged impression. Total impressions - " + mTotalImpressions + ", Max impressions - " + mMaxImpressions);
        logToPersistentData(AD_UNIT_DATA_IMPRESSIONS, mTotalImpressions);
    }

    protected void logClick() {
        ++mTotalClicks;
        Log.v(TAG, "AdUnitId - " + mAdUnitId + " -- Logged click. Total clicks - " + mTotalClicks + ", Max clicks - " + mMaxClicks);
        logToPersistentData(AD_UNIT_DATA_CLICKS, mTotalClicks);
    }

    protected void logToPersistentData(String key, int val) {
        SharedPreferences adUnitData = mAppInfo.getActivity().getSharedPreferences(AD_UNIT_DATA_KEY + mAdUnitId, 0); // 0 - for private mode
        SharedPreferences.Editor editor = adUnitData.edit();

        editor.putInt(key, val);
        // apply commits to memory at once and writes to disk asynchronously.
        editor.apply();
    }

    /**
     * Only the first set found on disk, in HashSet iteration order, is verified. Returns false
     * when no set exists on disk.
     */
    public boolean verifyOnDisk()
    {
        for (CreativeSet cs : mCreativeSet)
        {
            if (cs.existsOnDisk())
            {
                return cs.verifyOnDisk(mAdUnitId);
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return mAdUnitId + ", selected - " + mSelected + ", type - " + mType;
    }

    /**
     * Factory hook that fromJson uses, so a subclass can supply its own CreativeSet type.
     */
    protected CreativeSet createCreativeSet()
    {
        return new CreativeSet(mAppInfo);
    }

    private boolean isInsideAdUnitsDir(String adUnitId)
    {
        try {
            File base = new File(mAppInfo.getCacheDir() + "/ttpsdk/promoPage/adUnits").getCanonicalFile();
            File dir = new File(base, adUnitId).getCanonicalFile();
            // Both paths are canonical, and the separator is appended so that a sibling such as
            // "adUnitsX" or the base folder itself fails the check. An IOException also returns
            // false.
            return dir.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
