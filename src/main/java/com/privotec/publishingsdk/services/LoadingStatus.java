/*
 * States a content load goes through, including failure and cancellation.
 */
package com.privotec.publishingsdk.services;

public enum LoadingStatus {
    NotLoaded,
    Loading,
    Loaded,
    Failed,
    Cancelled
}
