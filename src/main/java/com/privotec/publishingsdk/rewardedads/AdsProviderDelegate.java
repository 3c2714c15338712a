package com.privotec.publishingsdk.rewardedads;

/**
 * Handed in by the rewarded-ads host; each call names the provider.
 */
public interface AdsProviderDelegate
{
    void registerProvider(String provider);

    void adIsReady(String provider);

    void adIsNotReady(String provider);

    void adWillShow(String provider);

    void adDidClose(String provider);

    void adShouldReward(String provider);

    void adShouldNotReward(String provider);
}
