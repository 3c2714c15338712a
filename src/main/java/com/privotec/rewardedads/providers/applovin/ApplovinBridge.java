/*
 * Connects AppLovin incentivized interstitials to the rewarded-ads provider framework. When
 * applovinKey is present, init creates the ApplovinDelegate, keeps the activity and calls
 * requestInterstitial. On its first successful call, requestInterstitial applies consent and
 * age-restriction settings, obtains the SDK instance for the key and builds the interstitial,
 * using the placement id when one is given. Each call then preloads on a new thread, with load
 * results going to the delegate. showAd passes that same delegate as every listener, so the reward
 * decision is made when the ad is hidden.
 */
package com.privotec.rewardedads.providers.applovin;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.rewardedads.AdsProviderBridgeImpl;
import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;

public class ApplovinBridge extends AdsProviderBridgeImpl {

    @Override
    public void init(final AdsProviderDelegate delegate, final ConfigurationFetcherHelper keys, final Activity activity) {
        mEnabled = true;

        mKey = keys.getString("applovinKey");
        // May be null, in which case the interstitial is created for the default zone.
        mZoneId = keys.getString("placementid");

        mName = "applovin-rv";

        // Returning here leaves the delegate and activity unset; later requestInterstitial calls
        // then fail the key check and return at the null check below.
        if(TextUtils.isEmpty(mKey)) {
            Log.d(TAG, "Initialization failed for missing keys: applovinKey");
            return;
        }

        mApplovinDelegate = new ApplovinDelegate(delegate);
        mActivity = activity;
        mProviderDelegate = mApplovinDelegate;
        
        requestInterstitial();
    }

    public void requestInterstitial() {
        // The interstitial is built only once, so consent settings are applied only at creation;
        // later calls just preload again.
        if(myIncent == null && !(mKey == null ||  mKey.isEmpty())) {
            ConsentInstructor instructor = ServiceManager.instance().getConsentInstructor();
            AppLovinPrivacySettings.setHasUserConsent(instructor.shouldConsent("applovin-rv"), mActivity);
            // The age-restricted flag follows isUAMode.
            AppLovinPrivacySettings.setIsAgeRestrictedUser(instructor.isUAMode(), mActivity);

            AppLovinSdkSettings sdkSettings = new AppLovinSdkSettings();
            sdkSettings.setVerboseLogging(true);
            AppLovinSdk sdk = AppLovinSdk.getInstance(mKey, sdkSettings, mActivity);
            Log.d(TAG, "Initialized with key = " + mKey);
            if(mZoneId != null) {
                myIncent = AppLovinIncentivizedInterstitial.create(mZoneId, sdk);
            } else {
                myIncent = AppLovinIncentivizedInterstitial.create(sdk);
            }
        }

        // nothing to preload without a key
        if (myIncent == null) {
            return;
        }

        // Preload runs on a new thread, and its result reaches adReceived or failedToReceiveAd on
        // the delegate.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                myIncent.preload(mApplovinDelegate);
            }
        });

        t.start();
    }

    @Override
    public boolean isAdReady() {
        boolean retval = false;
        // Readiness comes from the SDK's isAdReadyToDisplay, gated by mEnabled.
        if (mEnabled && myIncent != null && myIncent.isAdReadyToDisplay()) {
            retval = true;
        }

        Log.d(TAG, "isAdReady returned " + ((retval) ? "YES" : "NO"));
        return retval;
    }

    @Override
    public boolean showAd() {
        boolean retval = false;
        
        if (isAdReady()) {
            // The delegate serves as reward, playback, display and click listener, so it sees the
            // reward validation before adHidden.
            myIncent.show(mActivity, mApplovinDelegate, mApplovinDelegate, mApplovinDelegate, mApplovinDelegate);
            Log.d(TAG, "showAd");
            retval = true;
        }

        return retval;
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState) {
        Log.d(TAG, "onResume");
        // Preloads whenever no ad is ready to display; without a key the call does nothing.
        if(!isAdReady()) requestInterstitial();
    }

    @Override
    public void onPaused() {
        Log.d(TAG, "onPaused");
    }

    @Override
    public String getName() {
        return "Applovin";
    }
    
    @Override
    public boolean validateCredentials(ConfigurationFetcherHelper keys) {
        String key = keys.getString("applovinKey");
        // Only the key is required, since placementid is optional.
        return (key != null && !key.isEmpty());
    }

    @Override
    public boolean internalIsAdReady() {
        return myIncent != null && myIncent.isAdReadyToDisplay();
    }

    public static void setConsent(Activity activity) {
        ConsentInstructor instructor = ServiceManager.instance().getConsentInstructor();
        // Static; applies consent and age restriction for the given activity without creating or
        // preloading any interstitial.
        AppLovinPrivacySettings.setHasUserConsent(instructor.shouldConsent("applovin"), activity);
        AppLovinPrivacySettings.setIsAgeRestrictedUser(instructor.isUAMode(), activity);
    }

    private final static String TAG = ApplovinBridge.class.getSimpleName();

    private ApplovinDelegate mApplovinDelegate;
    private AppLovinIncentivizedInterstitial myIncent;

    private String                  mKey;
    private String                  mZoneId;
    private Activity                mActivity = null;
}
