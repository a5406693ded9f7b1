/*
 * Keeps one AdUnit per adUnitId. getAdUnitForJson reuses the cached unit when parsing the JSON
 * into it again succeeds. Otherwise it builds a fresh unit and caches it only if that unit parses.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.util.Log;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AdUnitMgr
{
    private static final String TAG = AdUnitMgr.class.getSimpleName();
    private PublishingSDKAppInfo mAppInfo;
    private HashMap<String, AdUnit> mAdUnits;
    
    public AdUnitMgr(PublishingSDKAppInfo appInfo)
    {
        mAppInfo = appInfo;
        mAdUnits = new HashMap<>();
    }

    public AdUnit getAdUnitForJson(JSONObject jsonObject)
    {
        if (jsonObject == null)
        {
            Log.e(TAG, "Could not craete set for adUnit json is null");
            return null;
        }

        String adUnitId = null;

        try {
            // getString throws when the key is missing. The error is logged and the null id is
            // rejected by the check below.
            adUnitId = jsonObject.getString(AdUnit.AD_UNIT_ID);
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse adUnitId in given json. exception - " + e.getMessage());
        }

        if ((adUnitId == null) || adUnitId.isEmpty())
        {
            Log.e(TAG, "Could not create ad unit since unitID is nil or empty");
            return null;
        }

        AdUnit adUnit = mAdUnits.get(adUnitId);
        if (adUnit != null)
        {
            // If parsing into the cached unit fails, a new unit is tried. The failed cached entry
            // stays in the map until a successful new unit replaces it.
            if (adUnit.fromJson(jsonObject)) {
                Log.v(TAG, "adUnit: " + adUnitId + " already exists.");
                return adUnit;
            }
        }

        Log.v(TAG, "adUnit: " + adUnitId + " does not exists, creating new.");
        AdUnit au = new AdUnit(mAppInfo);
        if (!au.fromJson(jsonObject)) {
            Log.e(TAG, "Failed to create ad unit: " + adUnitId + " json: " + jsonObject.toString());
            return null;
        }
        mAdUnits.put(adUnitId, au);
        return au;
    }
}
