/*
 * Interstitial provider contract: cache an ad, report its name, show the ad and stop ads.
 */
package com.privotec.publishingsdk.services;

public interface InterstitialsAdsProviders
{
    boolean cacheAd();

    String getName();

    void show();

    void stopAds();
}
