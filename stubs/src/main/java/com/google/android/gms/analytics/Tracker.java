// Stand-in for Google Analytics' tracker: each hit is logged under the tag GoogleAnalytics, as
// no analytics server is reached.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String mTrackingId;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
        Log.i("GoogleAnalytics", "hit for " + mTrackingId + " " + hit);
    }
}
