/*
 * Starts a URL-to-path download and reports its status and percentage.
 */
package com.privotec.publishingsdk.core;

public interface Connector {
    boolean startDownload(String url, String downloadPath);
    ConnectorStatus getStatus();
    int getDownloadPercentage();
}
