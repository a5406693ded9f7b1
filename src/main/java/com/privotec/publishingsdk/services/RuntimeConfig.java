/*
 * Exposes runtime configuration state: relativeToAbsolute path resolution, download percentage,
 * status, last PublishingSDKErrors value and getGldVersion.
 */
package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.core.PublishingSDKErrors;

public interface RuntimeConfig {
    public String 				relativeToAbsolute(String input);
    public int 					getDownloadPercentage();
    public RuntimeConfigStatus 	getStatus();
    public PublishingSDKErrors 	getPSDKLastError();
    public String               getGldVersion();
}
