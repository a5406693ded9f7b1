/*
 * Tells Unity when the splash is added or removed, as empty-payload messages through UnityUtils,
 * which holds them until a listener GameObject name is registered.
 */
package com.privotec.publishingsdk.unity;

import android.util.Log;

import com.privotec.publishingsdk.services.SplashDelegate;

public class UnitySplashDelegate implements SplashDelegate
{

    private static final String TAG = "UnitySplashDelegate";

    public void onSplashAdded() {

        Log.d(TAG, "onSplashAdded");
        UnityUtils.psdkUnitySendMessage("OnSplashAdded", "");
    }

    public void onSplashRemoved() {

        Log.d(TAG, "onSplashRemoved");
        UnityUtils.psdkUnitySendMessage("OnSplashRemoved", "");
    }

}
