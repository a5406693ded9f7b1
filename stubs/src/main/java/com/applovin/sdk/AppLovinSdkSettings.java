// Stand-in for the AppLovin SDK's settings.
package com.applovin.sdk;

public class AppLovinSdkSettings {
    public void setVerboseLogging(boolean verbose) {
    }

    public void setBannerAdRefreshSeconds(long seconds) {
    }
}
