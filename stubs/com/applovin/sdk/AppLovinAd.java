/* Stand-in for AppLovin's SDK: a blank ad. */
package com.applovin.sdk;

public class AppLovinAd
{
    private final String mZoneId;

    public AppLovinAd(String zoneId)
    {
        mZoneId = zoneId;
    }

    public String getZoneId()
    {
        return mZoneId;
    }
}
