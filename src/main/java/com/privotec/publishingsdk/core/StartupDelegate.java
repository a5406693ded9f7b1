package com.privotec.publishingsdk.core;

/**
 * The game's start callbacks: the configuration is ready, then the SDK is ready.
 */
public interface StartupDelegate {
    void onConfigurationReady();
    void onPSDKReady();
}
