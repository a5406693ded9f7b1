/*
 * Forwards the configuration-loaded event to Unity with an empty payload, using ServiceManager's
 * unitySyncMessage rather than UnityUtils.psdkUnitySendMessage.
 */
package com.privotec.publishingsdk.unity;

import android.util.Log;

import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ConfigurationDelegate;

public class UnityConfigurationDelegate implements ConfigurationDelegate
{
    private static final String TAG = "UnityConfigDelegate";

    public void onConfigurationLoaded() {
        Log.d(TAG, "onConfigurationLoaded");
        ServiceManager.instance().unitySyncMessage("OnConfigurationLoaded", "");
    }
}
