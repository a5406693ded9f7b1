/*
 * Receives the outcome of a permission request as one string.
 */
package com.privotec.publishingsdk.core.utils.permissions;

public interface AndroidPermissionsWrapperDelegate {
    void onRequestPermissionsResult(String result);
}
