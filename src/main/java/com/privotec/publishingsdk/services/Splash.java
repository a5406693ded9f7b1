package com.privotec.publishingsdk.services;

/**
 * The splash screen that covers the game while the SDK starts.
 */
public interface Splash {
    void appIsReady();
}
