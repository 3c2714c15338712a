/*
 * Receives AppLovin load, reward, display, playback and click callbacks and forwards the relevant
 * ones to the framework delegate under "applovin-rv". Reward validation callbacks only set or
 * clear mShouldReward. The decision is reported when the ad is hidden, followed by adDidClose, and
 * the flag is then reset so the next ad starts unrewarded. Playback and click callbacks only log.
 */
package com.privotec.rewardedads.providers.applovin;

import android.util.Log;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.rewardedads.ProvidersDelegate;

import java.util.Map;

public class ApplovinDelegate extends ProvidersDelegate implements
        AppLovinAdLoadListener,
        AppLovinAdRewardListener,
        AppLovinAdDisplayListener,
        AppLovinAdVideoPlaybackListener,
        AppLovinAdClickListener {

    public ApplovinDelegate(AdsProviderDelegate delegate) {
        assert(delegate != null);
        mDelegate = delegate;
        mEnabled = true;
        mShouldReward = false;
        mDelegate.registerProvider("applovin-rv");
    }

    @Override
    public void adReceived(AppLovinAd appLovinAd) {
        mDelegate.adIsReady("applovin-rv");
        Log.d(TAG, "Rewarded Ads :: Applovin Notification :: Ad is ready");
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        mDelegate.adIsNotReady("applovin-rv");
        Log.d(TAG, "Rewarded Ads :: Applovin Notification :: Ad is not ready");
    }

    @Override
    public void userRewardVerified(AppLovinAd appLovinAd, Map map) {
        Log.d(TAG, "Rewarded Ads :: Applovin userRewardVerified");
        // Only verification sets the flag; quota, rejection, failed validation and decline all
        // clear it, so whichever of these arrives last before adHidden decides.
        mShouldReward = true;
    }

    @Override
    public void userOverQuota(AppLovinAd appLovinAd, Map map) {
        Log.d(TAG, "Rewarded Ads :: Applovin userOverQuota");
        mShouldReward = false;
    }

    @Override
    public void userRewardRejected(AppLovinAd appLovinAd, Map map) {
        Log.d(TAG, "Rewarded Ads :: Applovin userRewardRejected");
        mShouldReward = false;
    }

    @Override
    public void validationRequestFailed(AppLovinAd appLovinAd, int errorCode) {
        Log.d(TAG, "Rewarded Ads :: Applovin validationRequestFailed with error " + errorCode);
        mShouldReward = false;
    }

    @Override
    public void userDeclinedToViewAd(AppLovinAd appLovinAd) {
        Log.d(TAG, "Rewarded Ads :: Applovin userDeclinedToViewAd");
        mShouldReward = false;
    }

    @Override
    public void adDisplayed(AppLovinAd appLovinAd) {
        mDelegate.adWillShow("applovin-rv");
        Log.d(TAG, "Rewarded Ads :: Applovin Notification :: Ad will show");
    }

    @Override
    public void adHidden(AppLovinAd appLovinAd) {        
        // Order is not-ready, then the reward decision, then close. For example,
        // userRewardVerified followed by adHidden sends adShouldReward, while
        // validationRequestFailed alone sends adShouldNotReward.
        mDelegate.adIsNotReady("applovin-rv");

        if(mShouldReward) {
            mDelegate.adShouldReward("applovin-rv");
            Log.d(TAG, "Rewarded Ads :: Applovin Notification :: Ad should reward");
        } else {
            mDelegate.adShouldNotReward("applovin-rv");
            Log.d(TAG, "Rewarded Ads :: Applovin Notification :: Ad should not reward");
        }
        // Resetting keeps a later ad with no verification from inheriting this ad's reward.
        mShouldReward = false;

        mDelegate.adDidClose("applovin-rv");
        Log.d(TAG, "Rewarded Ads :: Applovin Notification :: Ad did close");
    }

    @Override
    public void videoPlaybackBegan(AppLovinAd appLovinAd) {
        Log.d(TAG, "Rewarded Ads :: Applovin videoPlaybackBegan");
    }

    @Override
    public void videoPlaybackEnded(AppLovinAd appLovinAd, double percentViewed, boolean fullyWatched) {
        Log.d(TAG, "Rewarded Ads :: Applovin videoPlaybackEnded");
    }

    @Override
    public void adClicked(AppLovinAd appLovinAd) {
        Log.d(TAG, "Rewarded Ads :: Applovin adClicked");
    }

    private final static String TAG = ApplovinDelegate.class.getSimpleName();

    /**
     * False at construction and after every hide; true only between a verification and the next
     * hide or clearing callback.
     */
    private boolean mShouldReward;
}
