// Stand-in for the AdColony SDK (an ad SDK is not rebuilt here). Configured with a non-empty app
// id, its zones are "active", reported through the availability listeners posted to the main
// looper; otherwise they are "off".
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * With a non-blank app id, marks each given zone "active" and, on the main looper, tells listeners
 * added by then that it is available; resume and pause do nothing here.
 */
public class AdColony {
    static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    static final List<AdColonyV4VCListener> sRewardListeners = new ArrayList<>();
    private static final List<AdColonyAdAvailabilityListener> sAvailabilityListeners = new ArrayList<>();
    private static final Set<String> sActiveZones = new HashSet<>();

    public static void configure(Activity activity, String clientOptions, String appId, final String[] zoneIds) {
        sRewardListeners.clear();
        sAvailabilityListeners.clear();
        sActiveZones.clear();
        if (appId == null || appId.trim().isEmpty()) {
            return;
        }
        for (String zoneId : zoneIds) {
            sActiveZones.add(zoneId);
        }
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (String zoneId : zoneIds) {
                    for (AdColonyAdAvailabilityListener listener : sAvailabilityListeners) {
                        listener.onAdColonyAdAvailabilityChange(true, zoneId);
                    }
                }
            }
        });
    }

    public static void addV4VCListener(AdColonyV4VCListener listener) {
        sRewardListeners.add(listener);
    }

    public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
        sAvailabilityListeners.add(listener);
    }

    public static String statusForZone(String zoneId) {
        return sActiveZones.contains(zoneId) ? "active" : "off";
    }

    public static void resume(Activity activity) {
    }

    public static void pause() {
    }
}
