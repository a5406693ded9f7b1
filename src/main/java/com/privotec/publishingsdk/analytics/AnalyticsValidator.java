package com.privotec.publishingsdk.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * To validate parameters that are being sent either by log or end log event by the developer
 * @hide
 * @exclude
 */
public class AnalyticsValidator {
	
	/** tag we will use for each log in this class **/
	public static final String TAG = AnalyticsValidator.class.getSimpleName();
	
	/** maximum allowed parameters **/
	private final int MAX_PARAMS = 10;
	
	/** maximum allowed string length for either key or value of parameters **/
	private final int MAX_STRING_LENGTH = 256;
	
	/** regular expression that determines valid characters for either key or value of parameters **/
	private final String VALID_CHARACTERS = "^[a-zA-Z0-9+_\\. ]+$";
	
	/**
	 * Validate the actual parameters passed by the developer given the rules that we impose 
	 * @param params - map object containing the key=value parameters
	 */
	public void validateParams(Map<String, String> params) {
		
		// This validator only logs warnings and never rejects or changes params. A null map is
		// skipped.
		if(params == null)
			return;
		
		// check if too many parameters are being sent
		if(MAX_PARAMS < params.size()) {
			Log.w(TAG, "number of parameters " + params.size() + " exceeds the maximum allowed " + MAX_PARAMS);
		}
		
		// check any parameter's key or value exceeds the length limitation
		for (String key : params.keySet()) {
			// The loop stops at the first oversized key or value, so one call logs at most one
			// length warning.
			if(key.length() > MAX_STRING_LENGTH) {
				Log.w(TAG, "At least one parameter's key length " + key.length() + " exceeds the maximum allowed " + MAX_STRING_LENGTH);
				break;
			}
			String val = params.get(key);
			if (val != null && val.length() > MAX_STRING_LENGTH) {
				Log.w(TAG, "At least one parameter's value length " + val.length() + " exceeds the maximum allowed " + MAX_STRING_LENGTH);
				break;
			}
		}
		
		// check any parameter's key or value contains non "[a-zA-Z0-9+_. ]+$" characters
		for (Iterator<String> iterator = params.keySet().iterator(); iterator.hasNext();) {
			String key = iterator.next();
			// The pattern needs at least one character from letters, digits, plus, underscore, dot
			// or space, so an empty key or value also triggers a warning.
			if (!key.matches(VALID_CHARACTERS)) {
				Log.w(TAG, "The parameter's key name: " + key + " contain invalid character"); 
			}
			
			String val = params.get(key);
			if (val != null && !val.matches(VALID_CHARACTERS)) {
				Log.w(TAG, "The parameter's value name: " + val + " contain invalid character");
			}
		}
		
	}
	
	/**
	 * Validate the actual parameters passed by the developer given the rules that we impose
	 * @param params - JSONObject object containing the key=value parameters
	 */
	public void validateParams(JSONObject params) {
		
		// A null object is skipped, as the map overload skips a null map.
		if(params == null)
			return;
		
		// Values are read as strings. Entries whose getString throws are left out of the map and
		// are not checked further.
		HashMap<String, String> paramsMap = new HashMap<String, String>();
		for (Iterator<String> iterator = params.keys(); iterator.hasNext();) {
			String key = iterator.next();
			
			try {
				String val = params.getString(key);
				paramsMap.put(key, val);
			}
			catch (JSONException e) {
				Log.w(TAG, "At least one parameter in the given is either null or not a string");
			}
		}
		this.validateParams(paramsMap);
	}

}
