/* Stand-in for AppLovin's SDK: there is no ad server, so a request gives a blank ad while the device is online. */
package com.applovin.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AppLovinAdService
{
    public static final int NO_NETWORK = -103;

    Context mContext;

    public void loadNextAd(AppLovinAdSize size, AppLovinAdLoadListener listener)
    {
        load(new AppLovinAd(null), listener);
    }

    public void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener)
    {
        load(new AppLovinAd(zoneId), listener);
    }

    private void load(AppLovinAd ad, AppLovinAdLoadListener listener)
    {
        NetworkInfo network = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network != null && network.isConnected())
        {
            listener.adReceived(ad);
        }
        else
        {
            listener.failedToReceiveAd(NO_NETWORK);
        }
    }
}
