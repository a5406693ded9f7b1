/*
 * Wraps the host Activity to give the SDK its package name as the app id, its version name and a
 * cache directory path.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

public class PublishingSDKAppInfo
{
    private Activity mActivity;

    public PublishingSDKAppInfo(Activity activity)
    {
        mActivity = activity;
    }

    public String getAppId()
    {
        return mActivity.getPackageName();
    }

    public Activity getActivity()
    {
        return mActivity;
    }

    public String getAppVer()
    {
        // Returns "" when the package manager cannot find this app's own package.
        try {
            PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return "";
    }

    public String getCacheDir() {
        // Prefers the external cache and falls back to internal storage, returning "" when neither
        // is available.
        File dir = mActivity.getExternalCacheDir();
        if (dir == null)
            dir = mActivity.getCacheDir();

        if (dir == null)
            return "";

        return dir.getAbsolutePath();
    }
}
