// Stand-in for the Fyber SDK's request errors.
package com.fyber.requesters;

public enum RequestError {
    DEVICE_NOT_SUPPORTED,
    MISSING_APP_ID
}
