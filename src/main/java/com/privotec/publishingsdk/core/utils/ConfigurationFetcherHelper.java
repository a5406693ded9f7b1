/*
 * Reads configuration values by key from two layers: the dictionary that the shared configuration
 * fetcher holds for this helper's type, and a local map given at construction. Every typed getter
 * goes through get, which prefers the fetcher's value and falls back to the local map when that
 * value is missing or JSONObject.NULL. Passing a type registers it, and any delegate, with the
 * fetcher obtained from ServiceManager; a null type leaves the fetcher unset, so only the local
 * map is consulted. When the found value has a different type, getters return null or the caller's
 * default instead of converting it.
 */
package com.privotec.publishingsdk.core.utils;

import android.util.Log;

import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ConfigurationFetcher;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationFetcherHelper {

    private static final String TAG = ConfigurationFetcherHelper.class.getSimpleName();

    /**
     * Local fallback values; the map is kept by reference, not copied, and getMap() returns this
     * same object.
     */
    private Map<String, Object> mConfig;
    private String mType;
    private ConfigurationFetcher mConfigurationFetcher;



    public ConfigurationFetcherHelper(Map<String, Object> config , String type, ConfigurationFetcherDelegate delegate) {
        mType = type;
        this.mConfig = config;

        // Without a type the fetcher field stays null, which makes getTypeDictionary return null
        // for every lookup.
        if (type != null) {
            mConfigurationFetcher = ServiceManager.instance().getConfigurationFetcher();
            mConfigurationFetcher.addConfigurationType(type);
            if (delegate != null) {
                mConfigurationFetcher.addConfigurationFetcherDelegate(delegate);
            }
        }
    }

    public ConfigurationFetcherHelper(JSONObject json , String type, ConfigurationFetcherDelegate delegate) {
        this( new HashMap<String, Object>(), type, delegate);

        // Copies only the top-level names. Nested objects and arrays stay as JSONObject or
        // JSONArray values, which getDictionary, getMap(key), getJSONObject and getJSONArray read
        // later. A name whose lookup throws is logged and skipped.
        JSONArray names = json.names();
        if ( names != null) {
            for (int i = 0; i < names.length(); i++) {
                String name = null;
                try {
                    name = names.getString(i);
                    this.mConfig.put(name, json.get(name));
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to create mConfig from JSONArray - " + e.toString());
                }
            }
        }
    }


    public Object get(String key) {
        Object value = null;

        Map<String, Object> dictionary = getTypeDictionary(mType);
        if ( dictionary != null ) {
            value = dictionary.get(key);
        }

        // Example: if the fetcher's dictionary maps "x" to JSONObject.NULL and the local map maps
        // "x" to 5, the result is 5. The local map is never consulted when the fetcher supplies a
        // non-null value.
        if (( value == null || value == JSONObject.NULL ) &&  mConfig != null) {
            value = mConfig.get(key);
        }

        return value;
    }

    public String getString(String key) {
        final Object value = get(key);
        String result = null;
        if (value != null && value instanceof String) {
            try {
                result = (String)value;
            } catch (RuntimeException e) {
                Log.e(TAG, "failed to parse string for key " + key);
            }
        }

       return result;
    }

    public String getString(String key, String def ) {
        String result = getString(key);
        if (result == null) {
            result = def;
        }
        return result;
    }

    /**
     * Only an Integer counts: a value stored as a Long, Double or numeric String yields def, so a
     * stored 5L returns def.
     */
    public int getInt(String key, int def ) {
        final Object value = get(key);
        int result = def;
        if (value != null && value instanceof Integer) {
            try {
                result = (Integer)value;
            } catch (RuntimeException e) {
                Log.e(TAG, "failed to parse integer for key " + key);
            }
        }

        return result;
    }

    /**
     * Likewise only a Long counts here; an Integer value such as 5 returns def.
     */
    public long getLong(String key, long def ) {
        final Object value = get(key);
        long result = def;
        if (value != null && value instanceof Long) {
            try {
                result = (Long)value;
            } catch (RuntimeException e) {
                Log.e(TAG, "failed to parse long for key " + key);
            }
        }

        return result;
    }

    /**
     * The one getter that widens across numeric types: Float, Double, Long and Integer values are
     * all converted, so a Double 2.5 gives 2.5f; any other type yields def.
     */
    public float getFloat(String key, float def ) {
        final Object value = get(key);
        float result = def;
        if (value != null) {
            if (value instanceof Float) {
                try {
                    result = (Float) value;
                } catch (RuntimeException e) {
                    Log.e(TAG, "failed to parse float for key " + key);
                }
            } else if (value instanceof Double) {
                try {
                    result = ((Double) value).floatValue();
                } catch (RuntimeException e) {
                    Log.e(TAG, "failed to parse float for key " + key);
                }
            } else if (value instanceof Long) {
                try {
                    result = ((Long) value).floatValue();
                } catch (RuntimeException e) {
                    Log.e(TAG, "failed to parse float for key " + key);
                }
            } else if (value instanceof Integer) {
                try {
                    result = ((Integer) value).floatValue();
                } catch (RuntimeException e) {
                    Log.e(TAG, "failed to parse float for key " + key);
                }
            }
        }

        return result;
    }

    public boolean getBool(String key, boolean def ) {
        final Object value = get(key);
        boolean result = def;
        if (value != null && value instanceof Boolean) {
            try {
                result = (Boolean)value;
            } catch (RuntimeException e) {
                Log.e(TAG, "failed to parse boolean for key " + key);
            }
        }

        return result;
    }

    public JSONArray getJSONArray(String key) {
        final Object value = get(key);
        JSONArray result = null;
        if (value != null && value instanceof JSONArray) {
            try {
                result = (JSONArray)value;
            } catch (RuntimeException e) {
                Log.e(TAG, "failed to parse array for key " + key);
            }
        }

        return result;
    }

    public JSONObject getJSONObject(String key) {
        final Object value = get(key);
        JSONObject result = null;
        if (value != null && value instanceof JSONObject) {
            try {
                result = (JSONObject)value;
            } catch (RuntimeException e) {
                Log.e(TAG, "failed to parse json for key " + key);
            }
        }

        return result;
    }


    private Map<String, Object> getTypeDictionary(String key) {
        if (mConfigurationFetcher != null) {
            return mConfigurationFetcher.getDictionary(key);
        }
        return null;
    }

    /**
     * Converts a nested JSONObject into a Map through ServiceManager. Returns null when the value
     * is absent or not a JSONObject, or when the conversion throws.
     */
    public Map<String, Object> getDictionary(String key) {
        final Object value = get(key);
        JSONObject json = null;
        if (value != null && value instanceof JSONObject) {
            json = (JSONObject) value;
        } else {
            return null;
        }

        Map<String, Object> result = null;
        try {
            result = ServiceManager.instance().jsonObjectToMap(json);
        } catch (JSONException e) {
            Log.e(TAG,  "Failed to parse sub dictionary");
        }
        return result;
    }

    public Map<String, Object> getMap() {
        return mConfig;
    }

    /**
     * Copies the top-level entries of a nested JSONObject into a new HashMap by building a
     * throwaway helper with no type, so no fetcher registration happens.
     */
    public Map<String, Object> getMap(String key) {
        final Object value = get(key);
        if (value != null && value instanceof JSONObject) {
            try {
                ConfigurationFetcherHelper configHelper = new ConfigurationFetcherHelper((JSONObject) value, null, null);
                return configHelper.getMap();
            } catch (RuntimeException e) {
                Log.e(TAG, "");
            }
        }
        // Reads the local map directly, bypassing the fetcher's dictionary.
        if (mConfig.containsKey(key) && mConfig.get(key) instanceof JSONObject) {
            try {
                ConfigurationFetcherHelper configHelper = new ConfigurationFetcherHelper((JSONObject) mConfig.get(key), null, null);
                return configHelper.getMap();
            } catch (RuntimeException e) {
                Log.e(TAG, "");
            }
        }
        return null;
    }

}
