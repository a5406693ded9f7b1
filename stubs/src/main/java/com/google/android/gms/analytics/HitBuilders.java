// Stand-in for Google Analytics' hit builders: a screen view carrying the campaign (utm_*)
// parameters of a referral link.
package com.google.android.gms.analytics;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class ScreenViewBuilder {
        private final Map<String, String> mHit = new HashMap<>();

        public ScreenViewBuilder setCampaignParamsFromUrl(String url) {
            Uri uri = Uri.parse(url);
            for (String name : uri.getQueryParameterNames()) {
                if (name.startsWith("utm_")) {
                    mHit.put(name, uri.getQueryParameter(name));
                }
            }
            return this;
        }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>(mHit);
            hit.put("hitType", "screenview");
            return hit;
        }
    }
}
