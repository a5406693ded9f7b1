package com.privotec.publishingsdk.core.utils.permissions;

import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Static bridge that forwards permission results to a single shared delegate.
 */
public class AndroidPermissionWrapperActivty {

    public static final String TAG = AndroidPermissionWrapperActivty.class.getSimpleName();
    private static AndroidPermissionsWrapperDelegate mDelegate;

    //region Public methods

    public static void setDelegate(AndroidPermissionsWrapperDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Checks that 'requestCode' matches the expected request code, constructs the result string
     * from the 'permissions' and 'grantResults', and passes it to the delegate.
     * @param requestCode - code of the permission request
     * @param permissions - requested permissions
     * @param grantResults - result for the requested permissions
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only this request code is handled. Any other code is logged and dropped.
        if (requestCode == 1337) {
            String message = "";

            // Pairs stop at the shorter array. ["CAMERA","MIC"] with [GRANTED, DENIED] gives
            // "CAMERA;True;MIC;False".
            for (int i=0; i<permissions.length && i<grantResults.length; i++) {
                message += permissions[i] + ";" + ((grantResults[i] == PackageManager.PERMISSION_GRANTED) ? "True" : "False") + ";";
            }

            // The trailing separator is dropped. With no pairs the delegate still receives "".
            if (message.endsWith(";")) {
                message = message.substring(0, message.length()-1);
            }

            if (null != mDelegate) {
                mDelegate.onRequestPermissionsResult(message);
            } else {
                Log.e(TAG, "onRequestPermissionsResult: delegate was not initialized.");
            }
        } else {
            Log.e(TAG, "onRequestPermissionsResult: request code - "+ requestCode +" - is not the expected request code.");
        }
    }

    //endregion


}
