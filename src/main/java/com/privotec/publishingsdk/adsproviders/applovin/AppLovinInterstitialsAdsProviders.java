/*
 * Loads and shows AppLovin interstitials, reporting to a LocationInternalDelegate whose first
 * argument is always passed as null. cacheAd applies consent flags and starts a load on a new
 * thread; the ad that arrives is kept in mCachedAd, and load success or failure is reported to the
 * delegate. show later builds a dialog for that cached ad, and its listeners report shown, clicked
 * and closed events. mAdWasClicked links a click during a display to the close event that follows.
 */
package com.privotec.publishingsdk.adsproviders.applovin;

import android.app.Activity;
import android.util.Log;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLovinInterstitialsAdsProviders implements InterstitialsAdsProviders{
    private static final String TAG = AppLovinInterstitialsAdsProviders.class.getSimpleName();

    private final Activity mActivity;
    private final LocationInternalDelegate mDelegate;
    private final AppLovinSdk mSdk;
    private AppLovinAd mCachedAd;
    private boolean mAdWasClicked;
    private String mZoneId;

    private AppLovinInterstitialsAdsProviders(Activity activity, String adKey, LocationInternalDelegate delegate, JSONObject params) {
        Log.v(TAG, "interstitial create AppLovinInterstitialsAdsProviders");
        mDelegate  = delegate;
        mActivity = activity;
        AppLovinSdkSettings appLovinSdkSettings = new AppLovinSdkSettings();
        appLovinSdkSettings.setVerboseLogging(true);
        appLovinSdkSettings.setBannerAdRefreshSeconds(0);

        mSdk = AppLovinSdk.getInstance(adKey, appLovinSdkSettings, activity);
        // Global test mode switches this SDK instance to test ads.
        if (ServiceManager.instance().getGlobalData().getTestMode()) {
            mSdk.getSettings().setTestAdsEnabled(true);
        }
        // Only the optional "placementid" key is read. Null params, a missing key or a JSON error
        // leave mZoneId null, so loads fall back to the generic interstitial size.
        try {
            if (params != null) {
                if (params.has("placementid")) {
                    mZoneId = params.getString("placementid");
                }
            }
        } catch (JSONException e) {
        }
    }

    @Override
    public boolean cacheAd() {
        // Each call starts the load from a new thread and returns true at once. The result arrives
        // later through onLocationLoaded or onLocationFailed.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                AppLovinAdLoadListener listener = new AppLovinAdLoadListener() {
                    @Override
                    public void adReceived(AppLovinAd appLovinAd) {
                        Log.v(TAG, "interstitial complete");
                        // Kept for show(); a later successful load overwrites it.
                        mCachedAd = appLovinAd;
                        mDelegate.onLocationLoaded(null, AppLovinInterstitialsAdsProviders.this);
                    }

                    @Override
                    public void failedToReceiveAd(int errorCode) {
                        Log.v(TAG, "interstitial failed: " + errorCode);
                        // The AppLovin errorCode is only logged; the delegate always receives
                        // PSDK_CORE_BASE_ERROR.
                        mDelegate.onLocationFailed(null, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, AppLovinInterstitialsAdsProviders.this);
                    }
                };

                // Consent is re-applied on every load, so changes take effect on the next cache.
                ConsentInstructor instructor = ServiceManager.instance().getConsentInstructor();
                AppLovinPrivacySettings.setHasUserConsent(instructor.shouldConsent("applovin"), mActivity);
                AppLovinPrivacySettings.setIsAgeRestrictedUser(instructor.isUAMode(), mActivity);
                if (mZoneId != null) {
                    mSdk.getAdService().loadNextAdForZoneId(mZoneId, listener);
                } else {
                    mSdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, listener);
                }
            }
        };
        Thread t = new Thread(task);
        t.start();
        return true;
    }

    @Override
    public String getName() {
        // Same identifier used as the key for the consent lookups.
        return "applovin";
    }

    @Override
    public void show() {
        // A new dialog is built for each show, rendering whatever mCachedAd holds, so it relies on
        // an earlier cacheAd having delivered an ad.
        AppLovinInterstitialAdDialog adDialog = AppLovinInterstitialAd.create(mSdk, mActivity);
        adDialog.setAdClickListener(new AppLovinAdClickListener() {
            @Override
            public void adClicked(AppLovinAd appLovinAd) {
                Log.v(TAG, "interstitial adClicked");
                mAdWasClicked = true;
                mDelegate.onClosed(null, AppLovinInterstitialsAdsProviders.this);
            }
        });
        adDialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
            @Override
            public void adHidden(AppLovinAd appLovinAd) {
                Log.v(TAG, "interstitial close mAdWasClicked: " + mAdWasClicked);
                // onClosed gets this provider only if a click was recorded since the last
                // adDisplayed, and null otherwise.
                mDelegate.onClosed(null, mAdWasClicked ? AppLovinInterstitialsAdsProviders.this : null);
            }

            @Override
            public void adDisplayed(AppLovinAd appLovinAd) {
                Log.v(TAG, "interstitial adDisplayed");
                // Resetting here scopes the click flag to the display that just started.
                mAdWasClicked = false;
                mDelegate.onShown(null, AppLovinInterstitialsAdsProviders.this);
            }
        });
        adDialog.setAdClickListener(new AppLovinAdClickListener() {
            @Override
            public void adClicked(AppLovinAd appLovinAd) {
                mAdWasClicked = true;
                mDelegate.onClicked(null, AppLovinInterstitialsAdsProviders.this);
            }
        });
        adDialog.showAndRender(mCachedAd);
    }

    @Override
    public void stopAds() {

    }
}
