/* Stand-in for AppLovin's SDK: one instance per SDK key. */
package com.applovin.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class AppLovinSdk
{
    private static final Map<String, AppLovinSdk> sInstances = new HashMap<>();

    private final AppLovinSdkSettings mSettings;
    private final AppLovinAdService mAdService = new AppLovinAdService();

    private AppLovinSdk(AppLovinSdkSettings settings)
    {
        mSettings = settings;
    }

    public static synchronized AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context)
    {
        AppLovinSdk sdk = sInstances.get(sdkKey);
        if (sdk == null)
        {
            sdk = new AppLovinSdk(settings);
            sInstances.put(sdkKey, sdk);
        }
        sdk.mAdService.mContext = context.getApplicationContext();
        return sdk;
    }

    public AppLovinSdkSettings getSettings()
    {
        return mSettings;
    }

    public AppLovinAdService getAdService()
    {
        return mAdService;
    }
}
