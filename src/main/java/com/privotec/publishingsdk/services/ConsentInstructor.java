/*
 * Reads the consent mode from ConsentManager each time it is asked, so no answer is kept.
 * setConsentToAllProviders hands the activity to the static setConsent of three providers:
 * AppLovin banners, the AppLovin rewarded bridge and the AdColony rewarded bridge.
 */
package com.privotec.publishingsdk.services;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.adsproviders.applovin.AppLovinAdsProviders;
import com.privotec.rewardedads.providers.adcolony.AdColonyBridge;
import com.privotec.rewardedads.providers.applovin.ApplovinBridge;

/**
 * Tells the ad providers what ConsentManager's consent mode allows.
 */
public class ConsentInstructor
{
    private final static String TAG = ConsentInstructor.class.getSimpleName();

    private final ConsentManager mConsentManager;
    private final Activity mActivity;

    public ConsentInstructor(ConsentManager consentManager, Activity activity)
    {
        mConsentManager = consentManager;
        mActivity = activity;
    }

    public boolean shouldConsent(String provider)
    {
        ConsentType mode = mConsentManager.getConsentMode();
        // True only for the PA and NE modes.
        return mode == ConsentType.PA || mode == ConsentType.NE;
    }

    public boolean isUAMode()
    {
        return mConsentManager.getConsentMode() == ConsentType.UA;
    }

    public boolean isInEU()
    {
        // True for every mode except NE.
        return mConsentManager.getConsentMode() != ConsentType.NE;
    }

    public void setConsentToAllProviders(boolean consentChanged)
    {
        Log.d(TAG, "setConsentToAllProviders consentChanged=" + consentChanged + " mode=" + mConsentManager.getConsentMode());
        // All three providers are called on every invocation, whether or not the consent changed.
        AppLovinAdsProviders.setConsent(mActivity);
        ApplovinBridge.setConsent(mActivity);
        AdColonyBridge.setConsent(mActivity);
    }
}
