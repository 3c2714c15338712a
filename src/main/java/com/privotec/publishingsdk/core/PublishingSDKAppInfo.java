/*
 * Gives the services facts about the game's app, all read through the activity passed in.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

public class PublishingSDKAppInfo
{
    private final static String TAG = PublishingSDKAppInfo.class.getSimpleName();

    private final Activity mActivity;

    public PublishingSDKAppInfo(Activity activity)
    {
        mActivity = activity;
    }

    public Activity getActivity()
    {
        return mActivity;
    }

    public String getAppId()
    {
        // The package name serves as the app id, and getAppVer looks up its package info by it.
        return mActivity.getPackageName();
    }

    public String getAppVer()
    {
        try
        {
            // The version name from the manifest; null is returned when the package is not found.
            return mActivity.getPackageManager().getPackageInfo(getAppId(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, "no package info - " + e.getMessage());
            return null;
        }
    }

    public String getCacheDir()
    {
        return mActivity.getCacheDir().getPath();
    }
}
