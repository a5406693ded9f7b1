package com.privotec.publishingsdk.googleanalytics;

import android.app.Activity;
import android.net.Uri;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Campaign tracking on Google Analytics: when the game was opened through a referral link (its
 * intent's data carries utm_* parameters), the campaign is reported for the tracking id.
 */
public class Referrals {

    private Referrals(Activity activity, String trackingId) {
        Tracker tracker = GoogleAnalytics.getInstance(activity).newTracker(trackingId);
        tracker.enableAdvertisingIdCollection(true);
        Uri link = activity.getIntent() != null ? activity.getIntent().getData() : null;
        if (link != null && link.isHierarchical() && link.getQueryParameter("utm_source") != null) {
            tracker.setScreenName(activity.getClass().getSimpleName());
            tracker.send(new HitBuilders.ScreenViewBuilder().setCampaignParamsFromUrl(link.toString()).build());
        }
    }
}
