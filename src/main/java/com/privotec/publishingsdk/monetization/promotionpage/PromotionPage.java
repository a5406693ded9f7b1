/*
 * Loads a promotion page definition from server JSON, downloads its skin bundle and a set of ad
 * units into a local cache, and reports the result to a location delegate. fromJson must run
 * first, because it fills the skin URL, the per-type min/max download limits and the ad unit list
 * that every later call reads. startDownload then fetches and unzips the skin and calls
 * selectAndDownloadAdUnits, which picks units by ascending priority within the per-type limits,
 * runs a forced second pass when the minimums are not met, and calls onLocationLoaded or
 * onLocationFailed. Afterwards, isLocationReady, verifyOnDisk and the click and impression
 * counters work on the units marked selected.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.util.Log;
import android.util.Pair;

import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.PSDKEnums;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.core.utils.ZipDecompress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State for one location lives in the fields below, and mLocation is only set by startDownload, so
 * paths and log messages built before that call see null.
 */
public class PromotionPage      {
    protected static final String TAG = PromotionPage.class.getSimpleName();
    public static final String PROMOTION_PAGE_SKIN_URL = "skinUrl";
    public static final String PROMOTION_PAGE_AD_UNITS = "adUnits";
    public static final String PROMOTION_PAGE_MIN_MAX_AD_UNIT_TO_DOWNLOAD = "minMaxAdUnitToDownload";
    public static final String PROMOTION_PAGE_MIN_MAX_TYPE = "type";
    public static final String PROMOTION_PAGE_MIN_MAX_MIN = "min";
    public static final String PROMOTION_PAGE_MIN_MAX_MAX = "max";

    protected String mSkinUrl;
    /**
     * Always ends with a slash, so the location name and subfolders are appended directly.
     */
    protected String mCacheDir;
    protected String mLocation;
    protected List<AdUnit> mAdUnits;
    protected PublishingSDKAppInfo mAppInfo;
    protected PublishingSDKFileUtils mFileUtils;
    protected LocationInternalDelegate mDelegate;
    /**
     * Maps an ad unit type to a pair whose first value is the minimum and second value is the
     * maximum number of units of that type to download.
     */
    protected Map<String, Pair<Integer, Integer>> mMinMaxAdUnitToDownload;
    protected AdUnitMgr mAdUnitMgr;
    /**
     * Set once the delegate has been told the minimums are met, and only ever set back to false by
     * the constructor, so the in-loop notification fires at most once per instance.
     */
    protected boolean mNotifiedMinimumRequirements;
    /**
     * Private copy of the whole server response, which toJson writes the current values back into.
     */
    protected JSONObject mJson;


    protected PromotionPage() {

    }

    public PromotionPage(PublishingSDKAppInfo appInfo, LocationInternalDelegate delegate, AdUnitMgr adUnitMgr) {
        mAdUnitMgr = adUnitMgr;
        mAppInfo = appInfo;
        mDelegate = delegate;
        mAdUnits = new ArrayList<>();
        mFileUtils = new PublishingSDKFileUtils();
        // Ad unit skins go under a skins subfolder here, keyed by the MD5 of the skin URL.
        mCacheDir = mAppInfo.getCacheDir() + "/ttpsdk/promoPage/";
        mMinMaxAdUnitToDownload = new HashMap<>();
        mNotifiedMinimumRequirements = false;
    }

    /**
     * Returns false when any required part is missing or malformed; fields cleared at the start
     * keep whatever was parsed before the failure.
     */
    public boolean fromJson(JSONObject json) {
        mAdUnits.clear();
        mMinMaxAdUnitToDownload.clear();
        //parse json from server responce
        try {
            // Re-parsing the string gives an object separate from the caller's, so later edits in
            // toJson do not reach the argument.
            mJson = new JSONObject(json.toString());
            JSONObject promoPageJsonObject = mJson.getJSONObject("promotionPage");
            if (promoPageJsonObject == null){
                Log.e(TAG, "a promotion page was set without a valid json - missing the promotionPage json object. Will not load promotion page for this location");
                return false;
            }
            ConfigurationFetcherHelper jsonHelper = new ConfigurationFetcherHelper(promoPageJsonObject, null, null);
            mSkinUrl = jsonHelper.getString(PROMOTION_PAGE_SKIN_URL);
            if (mSkinUrl == null){
                Log.e(TAG, "skin url is empty");
                return false;
            }
            //get min values for ad units
            JSONArray minMaxArr = jsonHelper.getJSONArray(PROMOTION_PAGE_MIN_MAX_AD_UNIT_TO_DOWNLOAD);
            // Without limits from the server, only the type "campaign" is required, with at least
            // 1 and at most 2 units.
            if (minMaxArr == null || minMaxArr.length() == 0) {
                mMinMaxAdUnitToDownload.put("campaign", new Pair<>(1, 2));
            } else {
                int size = minMaxArr.length();
                for (int i = 0; i < size; i++) {
                    // Each entry must carry type, min and max, or the JSONException aborts the
                    // whole parse; a repeated type keeps the last entry.
                    JSONObject obj = minMaxArr.getJSONObject(i);
                    String type = obj.getString(PROMOTION_PAGE_MIN_MAX_TYPE);
                    int min = obj.getInt(PROMOTION_PAGE_MIN_MAX_MIN);
                    int max = obj.getInt(PROMOTION_PAGE_MIN_MAX_MAX);
                    mMinMaxAdUnitToDownload.put(type, new Pair<>(min, max));
                }
            }

            JSONArray adUnitsArr = jsonHelper.getJSONArray(PROMOTION_PAGE_AD_UNITS);
            if (adUnitsArr != null && adUnitsArr.length() > 0) {
                int size = adUnitsArr.length();
                for (int i = 0; i < size; i++) {
                    // Units the manager cannot build from their JSON are skipped, so the list can
                    // end up empty even when the array is not.
                    AdUnit au = mAdUnitMgr.getAdUnitForJson(adUnitsArr.getJSONObject(i));
                    if (au != null)
                        mAdUnits.add(au);
                }
            } else {
                Log.e(TAG, "adUnits component null or empty in server response. Will not continue to handle promotion page for location - " + mLocation);
                return false;
            }
        } catch (JSONException e) {
            Log.e(TAG, "faild to read AdUnit from json object, exception: " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Returns an empty object before any successful fromJson, and null if writing fails.
     */
    public JSONObject toJson() {

        if (mJson == null){
            return new JSONObject();
        }
        try {
            // Fields are written into the stored response itself, so the returned object is mJson
            // and not a new copy.
            JSONObject promotionPageJson = mJson.getJSONObject("promotionPage");
            promotionPageJson.put(PROMOTION_PAGE_SKIN_URL, mSkinUrl);
            JSONArray minMaxAdUnitToDownload = new JSONArray();

            for(Map.Entry<String, Pair<Integer, Integer>> entry: mMinMaxAdUnitToDownload.entrySet()) {
                JSONObject minMax = new JSONObject();
                minMax.put(PROMOTION_PAGE_MIN_MAX_TYPE, entry.getKey());
                minMax.put(PROMOTION_PAGE_MIN_MAX_MIN, entry.getValue().first);
                minMax.put(PROMOTION_PAGE_MIN_MAX_MAX, entry.getValue().second);
                minMaxAdUnitToDownload.put(minMax);

            }
            promotionPageJson.put(PROMOTION_PAGE_MIN_MAX_AD_UNIT_TO_DOWNLOAD, minMaxAdUnitToDownload);

            JSONArray adUnits = new JSONArray();
            for(AdUnit au: mAdUnits){
                JSONObject auJson = au.toJson();
                if (auJson != null) {
                    adUnits.put(auJson);
                }
            }
            promotionPageJson.put(PROMOTION_PAGE_AD_UNITS, adUnits);
            return mJson;
        } catch (JSONException e) {
            Log.e(TAG, "failed to build json object, exception: " + e.getMessage());
        }
        return null;
    }

    /**
     * Stops after the skin step if that step already reported a failure to the delegate.
     */
    public void startDownload(String location) {
        mLocation = location;
        if (!downloadSkinUrl())
            return;

        // Reports failure when fromJson kept no buildable units.
        if (mAdUnits.isEmpty()){
            Log.e(TAG, "no adUnit was found");
            mDelegate.onLocationFailed(mLocation, PublishingSDKErrors.PSDK_PROMOTION_PAGE_BASE_ERROR, this);
            return;
        }
        selectAndDownloadAdUnits(location,false, null);
    }

    /**
     * A skin is downloaded once per URL: when its MD5-named folder already holds index.html, the
     * download is skipped and true is returned.
     */
    protected boolean downloadSkinUrl() {
        String skinUrlMd5 = Utils.md5(mSkinUrl);
        Log.v(TAG, "md5 value for skin url - " + mSkinUrl + " is " + skinUrlMd5);
        String skinDir = mCacheDir + "/skins/" + skinUrlMd5;
        // The bundle file keeps the last path segment of the URL, e.g. a URL ending in "/skin.zip"
        // gives skinDir + "/skin.zip".
        String skinFilePath = skinDir + "/" + mSkinUrl.substring(mSkinUrl.lastIndexOf('/') + 1);
        if (!mFileUtils.isFileExist(skinDir)) {
            mFileUtils.makeDir(skinDir);
        } else if (mFileUtils.isFileExist(skinDir + "/index.html")) {
            return true;
        }
        HttpConnector connector = new HttpConnector(null);
        if (!connector.startDownload(mSkinUrl, skinDir)) {
            Log.e(TAG, "failed to download skin url");
            mDelegate.onLocationFailed(mLocation, PublishingSDKErrors.PSDK_PROMOTION_PAGE_BASE_ERROR, this);
            return false;
        }
        // The bundle is unpacked into the same folder, so a later call finds index.html there and
        // skips the download.
        ZipDecompress zip = new ZipDecompress(skinFilePath, skinDir);
        if (!zip.unzip()){
            Log.e(TAG, "failed to unzip skin's bundle");
            mDelegate.onLocationFailed(mLocation, PublishingSDKErrors.PSDK_PROMOTION_PAGE_BASE_ERROR, this);
            return false;
        }

        return true;
    }

    /**
     * Runs in two passes: a normal pass (force false) and, when minimums are not met, a forced
     * pass that receives the counts of the first pass in totalAdUnitsPerType. The recursive call
     * re-enters this synchronized method on the same lock.
     */
    public synchronized void selectAndDownloadAdUnits(String location, boolean force, HashMap<String, Integer> totalAdUnitsPerType) {
        //mark all adUnits as not selected. we will select them as we download them
        if (!force) {
            for (AdUnit au : mAdUnits) {
                au.setSelected(false);
            }
        }

        // The normal pass keeps only units that should show after refreshing their installed
        // status; the forced pass ignores that and drops only units promoting the current app.
        Map<Integer, List<AdUnit>> priorityAdUnits = new HashMap<>();
        for (AdUnit adUnit: mAdUnits) {
            if (!force) {
                adUnit.updateInstalledStatus();
                if (!adUnit.shouldShow()) {
                    continue;
                }
            }
            else if (adUnit.promotesCurrentApp()){
                continue;
            }

            int priority = adUnit.getPriority();
            List<AdUnit> currentPriorityAdUnits = priorityAdUnits.get(priority);
            if (currentPriorityAdUnits == null) {
                currentPriorityAdUnits = new ArrayList<>();
            }
            //building a list of ad units per priority
            currentPriorityAdUnits.add(adUnit);
            priorityAdUnits.put(priority, currentPriorityAdUnits);
        }

        if (totalAdUnitsPerType == null) {
            totalAdUnitsPerType = new HashMap<>();
        }
        boolean loadedInLoop = false;
        // Priorities are visited lowest value first, and units of equal priority are drawn in
        // random order until the list is empty.
        List<Integer> priorities = new ArrayList<>(priorityAdUnits.keySet());
        Collections.sort(priorities);
        //try to download the adUnits according to priority ascending order
        for (Integer priority : priorities) {
            List<AdUnit> adUnits = priorityAdUnits.get(priority);
            while (!adUnits.isEmpty()) {
                int randIdx = 0;
                if (adUnits.size() > 1) {
                    randIdx = new Random().nextInt(adUnits.size());
                }
                AdUnit au = adUnits.remove(randIdx);
                // Units whose type has no min/max entry are never downloaded.
                Pair<Integer,Integer> minMaxPair = mMinMaxAdUnitToDownload.get(au.getType());
                if (minMaxPair == null) {
                    continue;
                }
                Integer count = totalAdUnitsPerType.get(au.getType());
                if (count == null) {
                    count = 0;
                }
                //will download adUnits only up to the configured max value
                if (minMaxPair.second > count && (!force || minMaxPair.first > count)) {
                    PSDKEnums.DownloadStatus adUnitStatus = PSDKEnums.DownloadStatus.FAILED;

                    // The forced pass skips units the normal pass already selected, so they are
                    // not counted twice.
                    if (!force || !au.getSelected()) {
                        if ((force && !au.promotesCurrentApp()) || au.shouldShow()) {
                            adUnitStatus = au.startDownload(location);
                            if (adUnitStatus == PSDKEnums.DownloadStatus.ALREADY_EXISTS || adUnitStatus == PSDKEnums.DownloadStatus.SUCCEEDED) {
                                au.setSelected(true);
                                totalAdUnitsPerType.put(au.getType(), count+1);
                            }
                        }

                        // Checked after every candidate, whether or not it downloaded; a unit that
                        // was already on disk does not trigger the notification.
                        if (satisfiesMinReq(totalAdUnitsPerType) && !mNotifiedMinimumRequirements && adUnitStatus != PSDKEnums.DownloadStatus.ALREADY_EXISTS) {
                            mNotifiedMinimumRequirements = true;
                            loadedInLoop = true;
                            mDelegate.onLocationLoaded(location, this);
                            // The forced pass stops as soon as the minimums are met, while the
                            // normal pass keeps filling types up to their max.
                            if (force) {
                                return;
                            }
                        }
                    }
                }
            }
        }

        //if we couldn't meet the minimum requirements by setting the adunit according to minMax,
        // lets try downloading ad units regardless of the given-new campaigns rules
        if (satisfiesMinReq(totalAdUnitsPerType)){
            // a download inside the loop that reached the minimums reported the location already
            if (!loadedInLoop) {
                mDelegate.onLocationLoaded(location, this);
            }
        } else {
            // When even the forced pass falls short, the location is reported as failed with the
            // min-ad-unit error.
            if (!force) {
                Log.v(TAG, "could not load ad units that apply to " + location + " rules. Will now select any adUnit according to priority.");

                selectAndDownloadAdUnits(location, true, totalAdUnitsPerType);
            } else {
                Log.e(TAG, "failed to load PromotionPage for location: " + location + ", because the minimum adunits of all types wasn't reached");
                mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_MIN_AD_UNIT_ERROR, this);
            }
        }
    }

    /**
     * Types with no count are treated as 0. With limits campaign(1,2) and counts {campaign:1},
     * this returns true, and with no limits at all it always returns true.
     */
    protected boolean satisfiesMinReq(HashMap<String, Integer> totalAdUnitDownloadPerType) {
        for(Map.Entry<String, Pair<Integer,Integer>> entry: mMinMaxAdUnitToDownload.entrySet()) {
            Integer count = totalAdUnitDownloadPerType.get(entry.getKey());
            if (count == null) {
                count = 0;
            }
            if (entry.getValue().first > count)
                return false;
        }

        return true;
    }

    /**
     * Built from the cache root plus the location name, not the MD5 skin folder used by
     * downloadSkinUrl.
     */
    public String getPromotionPagePath() {
        return "file://" + mCacheDir + mLocation + "/index.html";
    }

    /**
     * Only the first unit with a matching ID is counted.
     */
    public void onClicked(String location, String adUnitID) {
        //increment click count for this adunit
        for(AdUnit adUnit: mAdUnits) {
            if (adUnitID.compareTo(adUnit.getAdUnitId()) == 0) {
                adUnit.incrementTotalClicks();
                return;
            }
        }
    }

    /**
     * Every unit with a matching ID is counted, and an ID listed twice is counted twice.
     */
    public void updateAdUnitsImpressions(List<String> adUnits){
        //increment impression count for this adunit
        for (String adUnitId : adUnits) {
            for (AdUnit adUnit : mAdUnits) {
                if (adUnitId.compareTo(adUnit.getAdUnitId()) == 0) {
                    adUnit.incrementTotalImpressions();
                }
            }
        }
    }

    /**
     * Removes selected units that should no longer show from mAdUnits, so it changes state as well
     * as checking it.
     */
    public boolean isLocationReady() {
        HashMap<String, Integer> totalAdUnitsPerType = new HashMap<>();
        List<AdUnit> adUnitsToRemove = new ArrayList<>();
        //get the number of selected adunits per type
        for (AdUnit au: mAdUnits) {
            if (au.getSelected()) {
                au.updateInstalledStatus();
                if (!au.shouldShow( ) ) {
                    adUnitsToRemove.add(au);
                } else {
                    int count = totalAdUnitsPerType.get(au.getType()) != null ? totalAdUnitsPerType.get(au.getType()) : 0;
                    count++;
                    totalAdUnitsPerType.put(au.getType(), count);
                }
            }
        }
        //cleanup adunits that are not longer valid
        mAdUnits.removeAll(adUnitsToRemove);
        //check if totalAdPerType contains all the keys according to minMax per ad type
        for (String minMaxType : mMinMaxAdUnitToDownload.keySet()) {
            // A configured type with no selected unit fails here even when its minimum is 0.
            if (!totalAdUnitsPerType.containsKey(minMaxType))
                return false;

            if (totalAdUnitsPerType.get(minMaxType) < mMinMaxAdUnitToDownload.get(minMaxType).first){
                return false;
            }

        }
        return true;
    }

    public JSONObject getJson() {
        return mJson;
    }

    public List<AdUnit> getAdUnits() {
        return mAdUnits;
    }

    /**
     * Checks index.html under the location folder and the files of each selected unit; unselected
     * units are not checked.
     */
    public boolean verifyOnDisk() {
        String locationDir = mCacheDir + mLocation;
        if (!mFileUtils.isFileExist(locationDir + "/index.html")) {
            Log.e(TAG, "skin files are missing - promotion page for location " + mLocation + " does not verify.");
            return false;
        }
        for (AdUnit au: mAdUnits) {
            if (au.getSelected() && !au.verifyOnDisk()) {
                Log.e(TAG, "adUnit - "+ au.getAdUnitId() + " files are missing - promotion page for location " + mLocation + " does not verify.");
                return false;
            }
        }
        return true;
    }

    public String getSkinUrl() {
        return mSkinUrl;
    }
}
