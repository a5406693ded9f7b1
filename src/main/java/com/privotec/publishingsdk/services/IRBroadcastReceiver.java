/*
 * Receives a broadcast whose "referrer" extra is an &-separated key=value string and keeps two of
 * its values as JSON for later reading. af_sub1 is stored as raw text; af_sub2 is URL-decoded and
 * parsed as a JSON object. Every extra is logged first, and parse failures are logged and left out
 * rather than thrown.
 */
package com.privotec.publishingsdk.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Example of referrer = "utm_source=google-play&utm_medium=referral&af_sub1={\"ad_id\": \"1\",\"ad_group_id\": \"2\",\"ad_group_name\": \"Group\"}&af_sub2={\"campaign\": \"Campaign\",\"ad_name\": \"Ad\"}"
 */
public class IRBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = IRBroadcastReceiver.class.getSimpleName();

    /**
     * Saves attribution fields from the "referrer" extra to ttpsdk/ir.json under the external
     * cache dir, or the internal one when there is no external cache. Nothing is written when
     * neither field is extracted.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Filled only with af_sub1 and af_sub2; its length decides below whether anything is
        // written.
        JSONObject outputJson = new JSONObject();

        Bundle extras = intent.getExtras();
        if (extras != null) {
            Log.e(TAG,"Extras:");
            for (String key: extras.keySet()) {
                Log.e(TAG, key + " -> " + extras.get(key));
            }

            // getString returns null when the extra is missing or not a String, so both cases fall
            // through with nothing saved.
            String referrerString = extras.getString("referrer");
            if (null != referrerString && !referrerString.isEmpty()) {
                // parse referrer, and create query map.
                String[] referrerSplit = referrerString.split("&");
                HashMap<String, String> referrerMap = new HashMap<String, String>();
                String[] kvStrings;
                for (String referrerPart : referrerSplit) {
                    if (referrerPart.contains("=")) {
                        kvStrings = referrerPart.split("=");
                        // A pair must split into exactly two parts, so "a=b=c" or "a=" is dropped,
                        // while the af_sub1 JSON in the class example has no "=" and survives. A
                        // later duplicate key overwrites the earlier value.
                        if (kvStrings.length == 2) {
                            referrerMap.put(kvStrings[0], kvStrings[1]);
                        }
                    }
                }

                // filter referrer details and add to output JSON.
                if (referrerMap.containsKey("af_sub1")) {
                    try {
                        // Stored undecoded, unlike af_sub2, so any percent-escapes stay in the
                        // saved text.
                        outputJson.put("af_sub1", referrerMap.get("af_sub1"));
                    } catch (JSONException e) {
                        Log.w(TAG, "referrer did not contain 'af_sub1'. will not add it. exception - " + e.getMessage());
                    }
                } else {
                    Log.w(TAG, "referrer did not contain 'af_sub1'. will not add it.");
                }

                if (referrerMap.containsKey("af_sub2")) {
                    String afSub2DataString = referrerMap.get("af_sub2");
                    if (!afSub2DataString.isEmpty()) {
                        try {
                            // Decoding runs before parsing, so "%7B%22campaign%22%3A1%7D" becomes
                            // {"campaign":1} and is nested as an object; a value that is not a
                            // JSON object leaves af_sub2 out.
                            outputJson.put("af_sub2", new JSONObject(URLDecoder.decode(afSub2DataString, "UTF-8")));
                        } catch (JSONException e) {
                            Log.e(TAG, "failed to parse appsFlyer data - " + afSub2DataString + ". exception - " + e.getMessage());
                        } catch (UnsupportedEncodingException e) {
                            Log.e(TAG, "failed to parse appsFlyer data - " + afSub2DataString + ". exception - " + e.getMessage());
                        }
                    } else {
                        Log.w(TAG, "referrer did not contain 'af_sub2'. will not add it.");
                    }
                }
            }
        } else {
            Log.e(TAG,"Extras are null");
        }

        // save data if needed
        if (outputJson.length() > 0) {
            PublishingSDKFileUtils fileUtils = new PublishingSDKFileUtils();
            // the same folder as PublishingSDKAppInfo.getCacheDir(), where AnalyticsImpl reads it
            String cacheDir = (context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir()) + "/ttpsdk";
            fileUtils.makeDir(cacheDir);
            fileUtils.saveStringToFile(cacheDir + "/ir.json", outputJson.toString());
        } else {
            Log.v(TAG, "intent received, but no data was recorded, will not send event.");
        }
    }
}
