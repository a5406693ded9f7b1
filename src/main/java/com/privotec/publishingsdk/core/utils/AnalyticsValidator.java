/*
 * Checks analytics parameters against size and character limits and reports problems only through
 * warning log entries; it never throws, rejects or alters the input. The JSONObject overload
 * copies the string entries into a HashMap and passes it to the Map overload, which runs the
 * checks.
 */
package com.privotec.publishingsdk.core.utils;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsValidator {

    public static final String TAG = AnalyticsValidator.class.getSimpleName();

    private final int MAX_PARAMS = 10;
    private final int MAX_STRING_LENGTH = 256;
    /**
     * Allows letters, digits, plus, underscore, dot and space; because of the + quantifier, an
     * empty key or value fails the match.
     */
    private final String VALID_CHARACTERS = "^[a-zA-Z0-9+_\\. ]+$";

    public void validateParams(Map<String, String> params) {

        if (null == params) {
            return;
        }

        // Too many entries only logs a warning; the checks below still run over every entry.
        if (MAX_PARAMS < params.size()) {
            Log.w(TAG, "number of parameters " + params.size() + " exceeds the maximum allowed " + MAX_PARAMS);
        }

        Iterator<String> iterator = params.keySet().iterator();

        // Stops at the first key or value longer than 256 characters, so at most one length
        // warning is logged per call.
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (key.length() > MAX_STRING_LENGTH) {
                Log.w(TAG, "At least one parameter's key length " + key.length() + " exceeds the maximum allowed " + MAX_STRING_LENGTH);
                break;
            }
            String val = params.get(key);
            if (val != null && val.length() > MAX_STRING_LENGTH) {
                Log.w(TAG, "At least one parameter's value length " + val.length() + " exceeds the maximum allowed " + MAX_STRING_LENGTH);
                break;
            }
        }

        iterator = params.keySet().iterator();

        // Unlike the length pass, this pass warns for every offending key and value; null values
        // are skipped.
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (!key.matches(VALID_CHARACTERS)) {
                Log.w(TAG, "The parameter's key name: " + key + " contain invalid character");
            }
            String val = params.get(key);
            if (val != null && !val.matches(VALID_CHARACTERS)) {
                Log.w(TAG, "The parameter's value name: " + val + " contain invalid character");
            }
        }
    }

    public void validateParams(JSONObject params) {

        if (null == params) {
            return;
        }

        HashMap<String, String> paramsMap = new HashMap<>();

        Iterator<String> iterator = params.keys();

        while (iterator.hasNext()) {
            String key = iterator.next();
            String val;

            // An entry whose getString throws is left out of the map, so the later checks never
            // see it.
            try {
                val = params.getString(key);
                paramsMap.put(key, val);
            } catch (JSONException e) {
                Log.w(TAG, "At least one parameter in the given is either null or not a string");
            }

        }

        validateParams(paramsMap);
    }
}
