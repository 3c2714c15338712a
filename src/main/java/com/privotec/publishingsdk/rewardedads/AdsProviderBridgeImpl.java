/*
 * The base class that each rewarded-video provider extends. The example calls init with the host
 * delegate and the rewardedAds keys, then polls isAdReady before calling showAd.
 */
package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

/**
 * One rewarded-video provider, as the rewarded-ads host drives it.
 */
public abstract class AdsProviderBridgeImpl
{
    protected boolean mEnabled;
    protected String mName;
    /**
     * The provider's listener, which passes events on to the delegate given to init.
     */
    protected ProvidersDelegate mProviderDelegate;

    public abstract void init(AdsProviderDelegate delegate, ConfigurationFetcherHelper keys, Activity activity);

    public abstract boolean isAdReady();

    public abstract boolean showAd();

    public abstract void onResume(AppLifeCycleResumeState resumeState);

    public abstract void onPaused();

    public abstract String getName();

    public abstract boolean validateCredentials(ConfigurationFetcherHelper keys);

    public abstract boolean internalIsAdReady();
}
