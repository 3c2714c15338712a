/* Stand-in for AdColony's SDK: a reward, or none when the video was not watched. */
package com.adcolony.sdk;

public class AdColonyReward
{
    private final String mZoneId;
    private final boolean mSuccess;

    public AdColonyReward(String zoneId, boolean success)
    {
        mZoneId = zoneId;
        mSuccess = success;
    }

    public boolean success()
    {
        return mSuccess;
    }

    public String getZoneID()
    {
        return mZoneId;
    }
}
