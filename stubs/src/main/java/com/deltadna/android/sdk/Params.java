// Stand-in for the DeltaDNA SDK's Params: event or engagement parameters as JSON.
package com.deltadna.android.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class Params {
    final JSONObject json;

    public Params(JSONObject json) {
        this.json = json;
    }

    void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
