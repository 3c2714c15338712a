/* Stand-in for AdColony's SDK: a zone. */
package com.adcolony.sdk;

public class AdColonyZone
{
    private final String mZoneId;

    AdColonyZone(String zoneId)
    {
        mZoneId = zoneId;
    }
}
