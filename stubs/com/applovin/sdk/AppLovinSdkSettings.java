/* Stand-in for AppLovin's SDK: the SDK's settings. */
package com.applovin.sdk;

public class AppLovinSdkSettings
{
    /**
     * Stored only; AppLovin acts on logging and banner refresh.
     */
    private boolean mVerboseLogging;
    private long mBannerAdRefreshSeconds;
    private boolean mTestAdsEnabled;

    public void setVerboseLogging(boolean verboseLogging)
    {
        mVerboseLogging = verboseLogging;
    }

    public void setBannerAdRefreshSeconds(long seconds)
    {
        mBannerAdRefreshSeconds = seconds;
    }

    public void setTestAdsEnabled(boolean testAdsEnabled)
    {
        mTestAdsEnabled = testAdsEnabled;
    }

    public boolean isTestAdsEnabled()
    {
        return mTestAdsEnabled;
    }
}
