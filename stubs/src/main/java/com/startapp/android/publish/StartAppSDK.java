// Stand-in for the StartApp SDK (an ad SDK is not rebuilt here): it keeps the ids it was started
// with; its ads load when both are non-empty (not blank).
package com.startapp.android.publish;

import android.content.Context;

public class StartAppSDK {
    static String sDeveloperId;
    static String sAppId;

    public static void init(Context context, String developerId, String appId, boolean returnAds) {
        sDeveloperId = developerId;
        sAppId = appId;
    }

    public static boolean isStarted() {
        return sDeveloperId != null && !sDeveloperId.trim().isEmpty() && sAppId != null && !sAppId.trim().isEmpty();
    }
}
