/*
 * Receives the outcome of a download for the given URL.
 */
package com.privotec.publishingsdk.core;

public interface ConnectorCallback {
    void downloadComplete(String url, String downloadPath);
    void downloadFailed(String url);
}
