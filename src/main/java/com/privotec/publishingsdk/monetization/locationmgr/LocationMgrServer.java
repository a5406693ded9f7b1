/*
 * Turns a flat JSON object into a string-to-string map through parseConfiguration.
 * getConfiguration and getDefaultConfiguration, as shown, return null for every domain.
 */
package com.privotec.publishingsdk.monetization.locationmgr;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationMgrServer {
    private static final String TAG = LocationMgrServer.class.getSimpleName();

    public Map<String, String> getConfiguration(String domain) {
        return null;
    }
    public Map<String, String> getDefaultConfiguration(String domain) {
        return null;
    }

    /**
     * Builds one map entry per top-level key, with the map presized to the key count. A failure in
     * the JSON parse or in any getString call is logged, and null is returned instead of a partial
     * map.
     */
    private Map<String, String> parseConfiguration(String jsonStr)
    {
        try {
            JSONObject config = new JSONObject(jsonStr);

            Map<String, String> configuration = new HashMap<String, String>(config.length());

            Iterator<String> keys = config.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = config.getString(key);
                configuration.put(key, value);
            }

            return configuration;
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse location configuration, exception: " + e.getMessage());
        }
        return null;
    }

}
