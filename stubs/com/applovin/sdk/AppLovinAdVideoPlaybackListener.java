/* Stand-in for AppLovin's SDK: listener. */
package com.applovin.sdk;

public interface AppLovinAdVideoPlaybackListener
{
    void videoPlaybackBegan(AppLovinAd ad);

    void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched);
}
