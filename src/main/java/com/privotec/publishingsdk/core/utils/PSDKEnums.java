/*
 * Names the three outcomes a single download can end with.
 */
package com.privotec.publishingsdk.core.utils;

public class PSDKEnums {

    public enum DownloadStatus {
        SUCCEEDED,
        FAILED,
        ALREADY_EXISTS
    }
}
