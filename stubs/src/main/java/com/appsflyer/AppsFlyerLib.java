// Stand-in for the AppsFlyer SDK (an attribution service is not rebuilt here). Started with a
// non-empty dev key, it reports this install's conversion data (an organic install, as no
// attribution server is reached) to the conversion listener, posted to the main looper; with an
// empty key, a conversion failure. Sessions and in-app events are logged under the tag AppsFlyer.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib sInstance = new AppsFlyerLib();

    private AppsFlyerConversionListener mListener;

    public static AppsFlyerLib getInstance() {
        return sInstance;
    }

    public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        mListener = listener;
    }

    public void startTracking(Application application, final String devKey) {
        Log.i(TAG, "startTracking " + application.getPackageName());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                if (devKey != null && !devKey.trim().isEmpty()) {
                    Map<String, String> conversionData = new HashMap<>();
                    conversionData.put("af_status", "Organic");
                    conversionData.put("is_first_launch", "true");
                    mListener.onInstallConversionDataLoaded(conversionData);
                } else {
                    mListener.onInstallConversionFailure("no dev key");
                }
            }
        });
    }

    public void trackAppLaunch(Context context, String devKey) {
        Log.i(TAG, "trackAppLaunch " + context.getPackageName());
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "trackEvent " + eventName + " " + eventValues);
    }
}
