// Stand-in for the DeltaDNA SDK's Event: a named event with its parameters.
package com.deltadna.android.sdk;

public class Event {
    final String name;
    final Params params;

    public Event(String name) {
        this(name, new Params(new org.json.JSONObject()));
    }

    public Event(String name, Params params) {
        this.name = name;
        this.params = params;
    }

    public Event putParam(String key, Object value) {
        params.put(key, value);
        return this;
    }
}
