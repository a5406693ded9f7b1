package com.privotec.publishingsdk.services;

/**
 * A service that re-reads its settings after each fetch.
 */
public interface ConfigurationFetcherDelegate {
    void onConfigurationFetched(boolean succeed);
}
