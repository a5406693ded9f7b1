// Stand-in for the DeltaDNA SDK's Engagement: a decision point asked of the engage URL, and its
// answer.
package com.deltadna.android.sdk;

import org.json.JSONObject;

public class Engagement {
    final String decisionPoint;
    final String flavour;
    final Params params;
    JSONObject response;

    public Engagement(String decisionPoint, String flavour) {
        this(decisionPoint, flavour, new Params(new JSONObject()));
    }

    public Engagement(String decisionPoint, String flavour, Params params) {
        this.decisionPoint = decisionPoint;
        this.flavour = flavour;
        this.params = params;
    }

    public JSONObject getJson() {
        return response;
    }
}
