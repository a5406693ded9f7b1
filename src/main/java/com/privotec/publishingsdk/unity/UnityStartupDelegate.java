/*
 * Relays the two startup milestones, configuration ready and SDK ready, to Unity as empty-payload
 * messages through UnityUtils. Milestones fired before the listener is registered are queued and
 * replayed in order.
 */
package com.privotec.publishingsdk.unity;

import android.util.Log;

import com.privotec.publishingsdk.core.StartupDelegate;

public class UnityStartupDelegate implements StartupDelegate
{

    private static final String TAG = "UnityStartupDelegate";

    public void onConfigurationReady() {

        Log.d(TAG, "onConfigurationReady");
        UnityUtils.psdkUnitySendMessage("OnConfigurationReady", "");
    }

    public void onPSDKReady() {

        Log.d(TAG, "onPSDKReady");
        UnityUtils.psdkUnitySendMessage("OnPSDKReady","");

    }
}
