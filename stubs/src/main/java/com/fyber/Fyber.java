// Stand-in for the Fyber SDK's entry point (an ad SDK is not rebuilt here): it keeps the app id it
// was started with, which its requesters need.
package com.fyber;

import android.app.Activity;

public class Fyber {
    static String sAppId;

    private final String mAppId;

    private Fyber(String appId) {
        mAppId = appId;
    }

    public static Fyber with(String appId, Activity activity) {
        return new Fyber(appId);
    }

    public Fyber withSecurityToken(String securityToken) {
        return this;
    }

    public Settings start() {
        sAppId = mAppId;
        return new Settings();
    }

    /** The id the SDK was started with, or null. */
    public static String getAppId() {
        return sAppId;
    }

    public static class Settings {
    }
}
