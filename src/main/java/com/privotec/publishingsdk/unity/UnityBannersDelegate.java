/*
 * Relays each banner event to Unity through the UnityUtils queue as a message named after the
 * event, with an empty payload. Events raised before a listener GameObject is registered are held
 * and delivered later in order.
 */
package com.privotec.publishingsdk.unity;

import android.util.Log;

import com.privotec.publishingsdk.services.BannersDelegate;

public class UnityBannersDelegate implements BannersDelegate
{

    private static final String TAG = "UnityBannersDelegate";

    public UnityBannersDelegate(){
        super();
    }

    public void onBannerShown() {
        Log.d(TAG, "onBannerShown");
        // Unity looks the method up by string, so the listener must define one with exactly this
        // lowercase name.
        UnityUtils.psdkUnitySendMessage("onBannerShown", "");
    }

    public void onBannerHidden() {
        Log.d(TAG, "onBannerHidden");
        UnityUtils.psdkUnitySendMessage("onBannerHidden", "");
    }

    public void onBannerFailed() {
        Log.d(TAG, "onBannerFailed");
        UnityUtils.psdkUnitySendMessage("onBannerFailed", "");
    }

    public void onBannerConfigurationUpdate() {
        Log.d(TAG, "onBannerConfigurationUpdate");
        UnityUtils.psdkUnitySendMessage("onBannerConfigurationUpdate", "");
    }
}
