// Stand-in for Google Play services' ConnectionResult (a sign-in service is not rebuilt here).
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

public class ConnectionResult {
    public static final int SIGN_IN_REQUIRED = 4;
    public static final String ACTION_SIGN_IN = "com.google.android.gms.games.SIGN_IN";

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public boolean hasResolution() {
        return mErrorCode == SIGN_IN_REQUIRED;
    }

    /**
     * Opens the sign-in screen for a result; the stand-in's screen signs the player in, and the
     * game hears how it closed through onActivityResult.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        activity.getSharedPreferences(GoogleApiClient.SIGN_IN_PREFERENCES, 0).edit().putBoolean("signedIn", true).apply();
        activity.startActivityForResult(new Intent(ACTION_SIGN_IN).setPackage(activity.getPackageName()), requestCode);
    }
}
