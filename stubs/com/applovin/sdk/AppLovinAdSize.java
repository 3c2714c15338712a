/* Stand-in for AppLovin's SDK: ad sizes. */
package com.applovin.sdk;

public enum AppLovinAdSize
{
    BANNER,
    INTERSTITIAL
}
