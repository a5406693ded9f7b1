package com.privotec.publishingsdk.services;

/**
 * The game hears that a remote configuration was loaded.
 */
public interface ConfigurationDelegate {
    void onConfigurationLoaded();
}
