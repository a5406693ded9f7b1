/*
 * Parses one creative variant of an ad unit, downloads and unpacks its resource zip into the ad
 * unit's cache directory, and tracks whether its files are present. fromJson fills the zip link,
 * the priority-to-percentage map, the resource list and the on-disk flag, using md5.txt text
 * supplied by the caller. startDownload returns early when the flag is set; otherwise it fetches
 * the zip, unzips it, deletes it, appends the link's hash to md5.txt and sets the flag.
 * verifyOnDisk can clear the flag again, and toJson writes the selected and on-disk flags back
 * into the JSON object passed to fromJson.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.util.Log;

import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PSDKEnums;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.core.utils.ZipDecompress;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One creative variant of an ad unit. It holds a zip link, a resource list, and a map from
 * priority to percentage.
 */
public class CreativeSet
{
    protected static final String TAG = CreativeSet.class.getSimpleName();
    public static final String CREATIVE_SET_AB_TESTING = "abTestingPercentage";
    public static final String CREATIVE_SET_EXISTS_ON_DISK = "existsOnDisk";
    public static final String CREATIVE_SET_RESOURCES = "resources";
    public static final String CREATIVE_SET_COMPRESSED_RESOURCES = "compressedResources";
    public static final String CREATIVE_SET_SELECTED = "selected";
    public static final String CREATIVE_SET_PRIORITIES = "priorities";

    protected PublishingSDKAppInfo mAppInfo;

    protected PublishingSDKFileUtils mFileUtils;

    protected JSONObject mJson;

    protected String mCompressedZipLink;
    protected List<String> mResources;
    protected Map<Integer, Integer> mPriorities; // map between priority and percentage

    /**
     * Set from the JSON flag, from an md5.txt match, or by a successful download, and cleared only
     * by verifyOnDisk. While it is true, startDownload returns ALREADY_EXISTS without touching the
     * network.
     */
    protected boolean mExistsOnDisk;
    protected boolean mSelected;

    /**
     * Leaves every field unset, so the lists, map, app info and file utils must be assigned before
     * any other method runs.
     */
    protected CreativeSet() {
    }

    public CreativeSet(PublishingSDKAppInfo appInfo)
    {
        mAppInfo = appInfo;
        mResources = new ArrayList<>();
        mFileUtils = new PublishingSDKFileUtils();
        mSelected = false;
        mPriorities = new HashMap<>();
    }

    /**
     * Requires compressedResources and a priorities object whose keys are integer strings, for
     * example {"1": 70, "2": 30}. mJson is kept by reference, so toJson writes into the caller's
     * object. The md5 argument is the text of md5.txt.
     */
    public boolean fromJson(JSONObject json, String md5)
    {
        try {
            // Clearing first stops a second fromJson call on the same object from merging its
            // resources or priorities with the earlier ones.
            mResources.clear();
            mPriorities.clear();
            mJson = json;

            ConfigurationFetcherHelper jsonHelper = new ConfigurationFetcherHelper(mJson, null, null);

            mCompressedZipLink = jsonHelper.getString(CREATIVE_SET_COMPRESSED_RESOURCES);
            // Only a missing link rejects the set; an empty string passes this check.
            if (mCompressedZipLink == null)
            {
                Log.e(TAG, "creative set does not contain a link to resources zip. will ignore it.");
                return false;
            }

            JSONObject priorities = jsonHelper.getJSONObject(CREATIVE_SET_PRIORITIES);
            if (priorities != null) {
                // A key that is not an integer string (NumberFormatException) or a value that is
                // not an int (JSONException) rejects the whole set. Entries already put into
                // mPriorities before the failure stay there.
                Iterator<String> it = priorities.keys();
                while(it.hasNext()) {
                    try {
                        String key = (String) it.next();
                        Integer val = priorities.getInt(key);
                        mPriorities.put(Integer.valueOf(key), val);
                    }
                    catch (JSONException e)
                    {
                        Log.e(TAG, "could not parse priorities object in creative set json. will not display this creative set. Exception - " + e.getMessage());
                        return false;
                    }
                    catch (NumberFormatException e) {
                        Log.e(TAG, "could not parse priorities object in creative set json. will not display this creative set. Exception - " + e.getMessage());
                        return false;
                    }
                }
            } else {
                Log.e(TAG, "could not parse priorities object in creative set json. will not display this creative set.");
                return false;
            }

            mExistsOnDisk = jsonHelper.getBool(CREATIVE_SET_EXISTS_ON_DISK, false);

            // A missing or non-object resources value throws JSONException, which the outer catch
            // turns into false, so resources is mandatory.
            JSONObject resourcesJson = mJson.getJSONObject(CREATIVE_SET_RESOURCES);
            // Only the values of the resources object are kept, in the order of its names.
            JSONArray arr = resourcesJson.toJSONArray(resourcesJson.names());

            // An empty resources object has no names, which can give a null array rather than an
            // empty one, so both cases are checked.
            if ((arr == null) || (arr.length() == 0))
            {
                Log.e(TAG, "creative set does not contain any resources. will not download.");
                return false;
            }

            for (int i=0; i<arr.length(); ++i)
            {
                String resource = arr.getString(i);
                mResources.add(resource);
            }

        } catch (JSONException e) {
            Log.e(TAG, "failed to read CreativeSet from json object, exception: " + e.getMessage());
            return false;
        }

        // A substring match on the link's hash marks the set as on disk, even when the JSON says
        // otherwise.
        if (md5 != null) {
            if (md5.contains(Utils.md5(mCompressedZipLink))) {
                mExistsOnDisk = true;
            }
        }
        return true;
    }

    public JSONObject toJson()
    {
        try {
            mJson.put(CREATIVE_SET_SELECTED, mSelected);
            mJson.put(CREATIVE_SET_EXISTS_ON_DISK, mExistsOnDisk);
        } catch (JSONException e) {
            Log.e(TAG, "failed to build json object, exception: " + e.getMessage());
            return null;
        }

        return mJson;
    }


    public PSDKEnums.DownloadStatus startDownload(String adUnitName)
    {
        if (mExistsOnDisk)
        {
            return PSDKEnums.DownloadStatus.ALREADY_EXISTS;
        }

        String csDir = mAppInfo.getCacheDir() + "/ttpsdk/promoPage/adUnits/"+ adUnitName;
        // The name is checked before makeDir, so no directory is created outside the adUnits base.
        // The on-disk early return above skips this check.
        if (!isInsideAdUnitsDir(adUnitName))
        {
            Log.e(TAG, "invalid adUnit name - " + adUnitName + ". will not download.");
            return PSDKEnums.DownloadStatus.FAILED;
        }
        mFileUtils.makeDir(csDir);

        HttpConnector connector = createHttpConnector();

        if (mCompressedZipLink != null)
        {
            String compressedResourcesWithoutQuery = mCompressedZipLink;
            // Example: a link ending in "/res.zip?v=3" becomes one ending in "/res.zip". Only the
            // query-free form is used to name the local zip; the full link is still the one
            // downloaded and hashed.
            if (compressedResourcesWithoutQuery.contains("?"))
            {
                compressedResourcesWithoutQuery = compressedResourcesWithoutQuery.substring(0, mCompressedZipLink.indexOf('?'));
            }
            if (!connector.startDownload(mCompressedZipLink, csDir))
            {
                Log.e(TAG, "failed to download zip file for adUnit - " + adUnitName);
                return PSDKEnums.DownloadStatus.FAILED;
            }

            // The local zip path is the ad unit directory plus whatever follows the last slash of
            // the query-free link, here "res.zip".
            String zipFile = csDir + "/" + compressedResourcesWithoutQuery.substring(compressedResourcesWithoutQuery.lastIndexOf('/')+1);
            ZipDecompress zip = createZipCompress(zipFile, csDir);
            if (!zip.unzip())
            {
                Log.e(TAG, "failed to create resources for adUnit - " + adUnitName + " - from zip file.");
                // The zip is deleted whether unzip succeeds or fails.
                mFileUtils.removeFile(zipFile);
                return PSDKEnums.DownloadStatus.FAILED;
            }

            // On success the zip is removed too, so only the extracted resources and md5.txt stay
            // in the directory.
            mFileUtils.removeFile(zipFile);

            // The hash of the link is appended comma-separated, so a later AdUnit.fromJson finds
            // it by substring and reports the set as on disk.
            String md5Path = csDir + "/md5.txt";
            String currentMd5Text = null;
            if (mFileUtils.isFileExist(md5Path)) {
                currentMd5Text = mFileUtils.getStringFromFile(md5Path);
            }
            if ((currentMd5Text == null) || currentMd5Text.isEmpty())
            {
                // The hash covers the full link including its query, so the same zip path with a
                // different query gets a separate entry.
                mFileUtils.saveStringToFile(md5Path, Utils.md5(mCompressedZipLink));
            }
            else
            {
                mFileUtils.saveStringToFile(md5Path, currentMd5Text + "," + Utils.md5(mCompressedZipLink));
            }

            // Setting the flag makes a later startDownload on this object return ALREADY_EXISTS,
            // and toJson reports the set as on disk.
            mExistsOnDisk = true;
            return PSDKEnums.DownloadStatus.SUCCEEDED;
        }
        else
        {
            Log.e(TAG, "internal error - got to download process although there is no link to resources zip. adUnitId - " + adUnitName);
            return PSDKEnums.DownloadStatus.FAILED;
        }
    }

    public boolean existsOnDisk()
    {
        return mExistsOnDisk;
    }

    /**
     * Resources are matched by file name only, directly in the ad unit dir. A missing file clears
     * mExistsOnDisk, so the next startDownload fetches the zip again. Success never sets the flag.
     */
    public boolean verifyOnDisk(String adUnitName)
    {
        // A set with no resources cannot be verified, so it is treated as absent.
        if (mResources.isEmpty())
        {
            mExistsOnDisk = false;
            return false;
        }

        String csDir = mAppInfo.getCacheDir() + "/ttpsdk/promoPage/adUnits/"+ adUnitName;

        for (String resource : mResources)
        {
            // Example: "img/ui/b.png" becomes "b.png". A name with no slash gives lastIndexOf -1,
            // so substring(0) keeps the whole string.
            String resourceName = resource.substring(resource.lastIndexOf('/')+1);
            String resourcePath = csDir + "/" + resourceName;
            if (!mFileUtils.isFileExist(resourcePath))
            {
                mExistsOnDisk = false;
                return false;
            }
        }

        // Returning true leaves mExistsOnDisk as it was.
        return true;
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
     * A priority with no entry returns 0, which excludes the set from the lottery at that
     * priority.
     */
    public int getPercentage(int priority)
    {
        // The key check avoids unboxing a null Integer from get for a priority that has no entry.
        if (mPriorities.keySet().contains(priority)) {
            return mPriorities.get(priority);
        }
        return 0;
    }

    protected HttpConnector createHttpConnector()
    {
        // Overridable factory, so a subclass can supply its own connector. The same applies to the
        // unzipper below.
        return new HttpConnector(null);
    }

    protected ZipDecompress createZipCompress(String zipFile, String location)
    {
        return new ZipDecompress(zipFile, location);
    }

    /**
     * Same containment rule as in AdUnit. A null name is rejected.
     */
    private boolean isInsideAdUnitsDir(String adUnitName)
    {
        if (adUnitName == null)
        {
            return false;
        }
        try {
            // Canonical paths resolve "." and ".." before the prefix test, so a name such as
            // "../x" lands outside the base and is rejected.
            File base = new File(mAppInfo.getCacheDir() + "/ttpsdk/promoPage/adUnits").getCanonicalFile();
            File dir = new File(base, adUnitName).getCanonicalFile();
            return dir.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
