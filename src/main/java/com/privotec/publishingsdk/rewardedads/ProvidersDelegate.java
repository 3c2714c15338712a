package com.privotec.publishingsdk.rewardedads;

/**
 * A provider's listener, passing its events on to the rewarded-ads host.
 */
public abstract class ProvidersDelegate
{
    public AdsProviderDelegate mDelegate;
    public boolean mEnabled;
}
