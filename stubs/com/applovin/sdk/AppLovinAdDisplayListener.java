/* Stand-in for AppLovin's SDK: listener. */
package com.applovin.sdk;

public interface AppLovinAdDisplayListener
{
    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
