/*
 * Forwards web view events to Unity through UnityUtils. A sound request sends the raw file path as
 * its payload rather than JSON, and the end of the start animation is sent with an empty payload.
 */
package com.privotec.publishingsdk.unity;

import android.util.Log;

import com.privotec.publishingsdk.services.WebViewDelegate;

public class UnityWebViewDelegate implements WebViewDelegate
{

    private static final String TAG = "UnityWebViewDelegate";

    @Override
    public void onPlaySound(String sourceFilePath) {
        Log.d(TAG, "-UnityAppShelfDelegate::onPlaySound " + sourceFilePath);
        UnityUtils.psdkUnitySendMessage("onPlaySound", sourceFilePath);
    }

    @Override
    public void onStartAnimationEnded() {
        Log.d(TAG, "-UnityAppShelfDelegate::onStartAnimationEnded");
        UnityUtils.psdkUnitySendMessage("onStartAnimationEnded", "");
    }

}
