/* Stand-in for AppLovin's SDK: a rewarded video, preloaded as a blank ad and shown in the interstitial's dialog.
   Shown: displayed and playback began; dismissed: playback ended, reward verified, hidden. */
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;

public class AppLovinIncentivizedInterstitial
{
    private final String mZoneId;
    private final AppLovinSdk mSdk;
    private volatile AppLovinAd mAd;

    private AppLovinIncentivizedInterstitial(String zoneId, AppLovinSdk sdk)
    {
        mZoneId = zoneId;
        mSdk = sdk;
    }

    public static AppLovinIncentivizedInterstitial create(AppLovinSdk sdk)
    {
        return new AppLovinIncentivizedInterstitial(null, sdk);
    }

    public static AppLovinIncentivizedInterstitial create(String zoneId, AppLovinSdk sdk)
    {
        return new AppLovinIncentivizedInterstitial(zoneId, sdk);
    }

    public void preload(final AppLovinAdLoadListener listener)
    {
        AppLovinAdLoadListener keeper = new AppLovinAdLoadListener()
        {
            @Override
            public void adReceived(AppLovinAd ad)
            {
                mAd = ad;
                listener.adReceived(ad);
            }

            @Override
            public void failedToReceiveAd(int errorCode)
            {
                listener.failedToReceiveAd(errorCode);
            }
        };
        if (mZoneId != null)
        {
            mSdk.getAdService().loadNextAdForZoneId(mZoneId, keeper);
        }
        else
        {
            mSdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, keeper);
        }
    }

    public boolean isAdReadyToDisplay()
    {
        return mAd != null;
    }

    public void show(Context context, final AppLovinAdRewardListener rewardListener, final AppLovinAdVideoPlaybackListener playbackListener,
                     final AppLovinAdDisplayListener displayListener, AppLovinAdClickListener clickListener)
    {
        AppLovinInterstitialAdDialog dialog = new AppLovinInterstitialAdDialog(context);
        dialog.setAdClickListener(clickListener);
        dialog.setAdDisplayListener(new AppLovinAdDisplayListener()
        {
            @Override
            public void adDisplayed(AppLovinAd ad)
            {
                displayListener.adDisplayed(ad);
                playbackListener.videoPlaybackBegan(ad);
            }

            @Override
            public void adHidden(AppLovinAd ad)
            {
                mAd = null;
                // This stub always reports 100 percent viewed and fully watched, whereas AppLovin
                // reports how much of the video was actually seen.
                playbackListener.videoPlaybackEnded(ad, 100, true);
                // This stub always verifies the reward with an empty map, whereas AppLovin checks
                // with its server and passes response details such as currency and amount.
                rewardListener.userRewardVerified(ad, new HashMap<String, String>());
                displayListener.adHidden(ad);
            }
        });
        dialog.showAndRender(mAd);
    }
}
