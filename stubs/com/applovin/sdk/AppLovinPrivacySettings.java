/* Stand-in for AppLovin's SDK: the user's consent and age restriction, as the app last set them. */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings
{
    /**
     * Kept in memory only; AppLovin persists it.
     */
    private static volatile boolean sHasUserConsent;
    private static volatile boolean sIsAgeRestrictedUser;

    public static void setHasUserConsent(boolean hasUserConsent, Context context)
    {
        sHasUserConsent = hasUserConsent;
    }

    public static boolean hasUserConsent(Context context)
    {
        return sHasUserConsent;
    }

    public static void setIsAgeRestrictedUser(boolean isAgeRestrictedUser, Context context)
    {
        sIsAgeRestrictedUser = isAgeRestrictedUser;
    }

    public static boolean isAgeRestrictedUser(Context context)
    {
        return sIsAgeRestrictedUser;
    }
}
