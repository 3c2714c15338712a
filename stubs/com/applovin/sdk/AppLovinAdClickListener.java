/* Stand-in for AppLovin's SDK: listener. */
package com.applovin.sdk;

public interface AppLovinAdClickListener
{
    void adClicked(AppLovinAd ad);
}
