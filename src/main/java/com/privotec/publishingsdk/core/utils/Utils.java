/*
 * Screen, asset and network checks that need only an Activity, a Context or an AssetManager.
 */
package com.privotec.publishingsdk.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;

public class Utils
{
    public enum BannerSize
    {
        BannerSizeSmall,
        BannerSizeMedium,
        BannerSizeLarge
    }

    /**
     * @param orientation "landscape" or "portrait": the banner spans the screen's width in that orientation
     */
    public static BannerSize calculateBannerSize(Activity activity, String orientation)
    {
        Configuration configuration = activity.getResources().getConfiguration();
        int shortSide = Math.min(configuration.screenWidthDp, configuration.screenHeightDp);
        int longSide = Math.max(configuration.screenWidthDp, configuration.screenHeightDp);
        int widthDp = "landscape".equalsIgnoreCase(orientation) ? longSide : shortSide;
        if (widthDp >= 720)
        {
            return BannerSize.BannerSizeLarge;
        }
        return widthDp >= 480 ? BannerSize.BannerSizeMedium : BannerSize.BannerSizeSmall;
    }

    public static boolean fileExistsInAssets(String path, AssetManager assetManager)
    {
        try
        {
            // The asset exists if it can be opened; it is closed again at once.
            InputStream in = assetManager.open(path);
            in.close();
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public static boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network.
        return networkInfo != null && networkInfo.isConnected();
    }
}
