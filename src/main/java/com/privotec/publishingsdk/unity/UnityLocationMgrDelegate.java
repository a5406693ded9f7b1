/*
 * Turns location manager callbacks into Unity messages through UnityUtils, so they queue until a
 * listener is registered. Payloads are JSON text built by string concatenation: a quoted location
 * plus either the numeric attributes or the error's string form.
 */
package com.privotec.publishingsdk.unity;

import android.util.Log;

import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.services.LocationMgrDelegate;

public class UnityLocationMgrDelegate implements LocationMgrDelegate
{
    private static final String TAG = "UnityLocationMgrDelegate";

    public void onLocationLoaded(String location, long attributes) {
        Log.d(TAG, "onLocationLoaded " + location);
        // Example: location "main_menu" with attributes 5 yields { "location":"main_menu",
        // "attributes":5}, so Unity sees attributes as a number.
        String msg = "{ \"location\":\"" + location + "\", " +
                "\"attributes\":" + attributes + "}";
        UnityUtils.psdkUnitySendMessage("OnLocationLoaded", msg);
    }

    public void onLocationFailed(String location, PublishingSDKErrors error) {
        // error must be non-null, because its toString() runs here, before anything is logged or
        // sent.
        String msg = "{ \"location\":\"" + location + "\", " +
                "\"psdkError\":\"" + error.toString() + "\"}";
        Log.d(TAG, "onLocationFailed " + location);
        UnityUtils.psdkUnitySendMessage("OnLocationFailed", msg);
    }

    public void onShown(String location, long attributes) {
        Log.d(TAG, "onShown " + location);
        String msg = "{ \"location\":\"" + location + "\", " +
                "\"attributes\":" + attributes + "}";
        UnityUtils.psdkUnitySendMessage("OnShown", msg);
    }

    public void onShowFailed(String location, long attributes) {
        Log.d(TAG, "onShowFailed " + location);
        String msg = "{ \"location\":\"" + location + "\", " +
                "\"attributes\":" + attributes + "}";
        // Unity receives this under the name OnShownFailed, so the listener method must use that
        // spelling.
        UnityUtils.psdkUnitySendMessage("OnShownFailed", msg);
    }

    public void onClosed(String location, long attributes) {
        Log.d(TAG, "UnityLocationMgrDelegate::onClosed " + location);
        String msg = "{ \"location\":\"" + location + "\", " +
                "\"attributes\":" + attributes + "}";
        UnityUtils.psdkUnitySendMessage("OnClosed", msg);
    }

    @Override
    public void onRequiredAction(LocationMgrDelegate.Action action, Object extras) {

    }

    @Override
    public void onConfigurationLoaded() {
        Log.d(TAG, "onConfigurationLoaded ");
        // Sent as OnLocMgrConfigurationLoaded, a name distinct from the OnConfigurationLoaded sent
        // by UnityConfigurationDelegate.
        UnityUtils.psdkUnitySendMessage("OnLocMgrConfigurationLoaded", "");
    }
}
