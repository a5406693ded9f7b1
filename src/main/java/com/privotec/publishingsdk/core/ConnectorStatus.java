/*
 * Three states: not yet initialized, ready, or failed.
 */
package com.privotec.publishingsdk.core;

public enum ConnectorStatus {
    NotInitialized,
    Ready,
    Failed
}
