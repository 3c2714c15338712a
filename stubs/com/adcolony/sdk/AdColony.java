/* Stand-in for AdColony's SDK: there is no ad server, so a request is filled with a blank video
   while the device is online and the zone was configured, and not filled otherwise. */
package com.adcolony.sdk;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Arrays;
import java.util.List;

public class AdColony
{
    private static volatile AdColonyAppOptions sAppOptions;
    private static volatile Activity sActivity;
    private static volatile List<String> sZoneIds;
    static volatile AdColonyRewardListener sRewardListener;

    public static boolean configure(Activity activity, AdColonyAppOptions options, String appId, String... zoneIds)
    {
        sActivity = activity;
        sAppOptions = options;
        sZoneIds = Arrays.asList(zoneIds);
        return true;
    }

    public static boolean setAppOptions(AdColonyAppOptions options)
    {
        sAppOptions = options;
        return true;
    }

    public static AdColonyAppOptions getAppOptions()
    {
        return sAppOptions;
    }

    public static boolean setRewardListener(AdColonyRewardListener listener)
    {
        sRewardListener = listener;
        return true;
    }

    public static boolean requestInterstitial(String zoneId, AdColonyInterstitialListener listener)
    {
        NetworkInfo network = sActivity == null ? null
                : ((ConnectivityManager) sActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // This stub calls the listener before requestInterstitial returns and ignores appId,
        // whereas AdColony answers asynchronously after contacting its ad server.
        if (network != null && network.isConnected() && sZoneIds.contains(zoneId))
        {
            listener.onRequestFilled(new AdColonyInterstitial(zoneId, listener, sActivity));
        }
        else
        {
            listener.onRequestNotFilled(new AdColonyZone(zoneId));
        }
        return true;
    }
}
