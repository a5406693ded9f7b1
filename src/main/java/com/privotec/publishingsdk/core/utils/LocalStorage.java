/*
 * Stores and reads strings, booleans and longs in the app's SharedPreferences file named after the
 * package, opened with mode 0, which is MODE_PRIVATE. Each method falls back to false, null or the
 * caller's default when the preferences object is null.
 */
package com.privotec.publishingsdk.core.utils;

import android.app.Activity;
import android.content.SharedPreferences;

public class LocalStorage {

    SharedPreferences mPrefs;

    public LocalStorage(Activity activity) {
        this.mPrefs = activity.getSharedPreferences(activity.getPackageName(), 0);
    }

    /**
     * Writes go through commit, which writes synchronously and returns whether it succeeded; every
     * setter and delete passes that result back to the caller.
     */
    public boolean setString(String key, String val) {
        if (mPrefs == null) {
            return false;
        }

        return mPrefs.edit().putString(key, val).commit();
    }

    public String getString(String key) {
        if (mPrefs == null) {
            return null;
        }

        return mPrefs.getString(key, null);
    }

    public boolean setBoolean(String key, boolean val) {
        if (mPrefs == null) {
            return false;
        }

        return mPrefs.edit().putBoolean(key, val).commit();
    }

    public boolean getBoolean(String key, boolean def) {
        if (mPrefs == null) {
            return def;
        }

        return mPrefs.getBoolean(key,def);
    }

    public boolean setLong(String key, long val) {
        if (mPrefs == null) {
            return false;
        }

        return mPrefs.edit().putLong(key, val).commit();
    }

    public long getLong(String key, long def) {
        if (mPrefs == null) {
            return def;
        }
        return mPrefs.getLong(key, def);
    }

    /**
     * Reports presence regardless of the stored type, so a key written by setLong also counts
     * here.
     */
    public boolean hasKey(String key) {
        if (mPrefs == null) {
            return false;
        }
        return mPrefs.contains(key);
    }

    public boolean delete(String key) {
        if (mPrefs == null) {
            return false;
        }
        return mPrefs.edit().remove(key).commit();
    }
}
