/*
 * Connects the AdColony SDK to the rewarded-ads provider framework. init reads the application and
 * zone ids from the config keys, plus the store and app version from global data. Only when all
 * four are non-empty does it create the AdColonyDelegate, apply GDPR options from the consent
 * instructor, configure the SDK and start the first interstitial request. Each requestInterstitial
 * call registers a listener that stores a filled ad in mAd and reports readiness, opening, closing
 * and expiry through the delegate's mDelegate. The listener requests again after a close, an
 * expiry, or 20 seconds after an unfilled request. isAdReady and showAd depend on mAd being set
 * and unexpired, while rewards arrive separately through AdColonyDelegate as the SDK's reward
 * listener.
 */
package com.privotec.rewardedads.providers.adcolony;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.rewardedads.AdsProviderBridgeImpl;
import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;

import java.util.Timer;
import java.util.TimerTask;

public class AdColonyBridge extends AdsProviderBridgeImpl {
        
    @Override
    public void init(final AdsProviderDelegate delegate, final ConfigurationFetcherHelper keys, final Activity activity) {
        // Clearing mAd makes isAdReady report NO until a new fill arrives after this init.
        mAd = null;
        mEnabled = true;
        mName = "adcolony";

        GlobalData gd = ServiceManager.instance().getGlobalData();
        String store = gd.getStore();
        String appVersion = gd.getAppInfo().getAppVer();
        
        String applicationId = keys.getString("adColonyApplicationId");
        mZoneId = keys.getString("adColonyZoneId");

        // All four values must be non-empty; otherwise mAdColonyDelegate stays null, no request is
        // made, and onResume's guard keeps it that way.
        if( !TextUtils.isEmpty(applicationId) && !TextUtils.isEmpty(mZoneId) && !TextUtils.isEmpty(store) && !TextUtils.isEmpty(appVersion)) {

             mAdColonyDelegate = new AdColonyDelegate(delegate);
             mProviderDelegate = mAdColonyDelegate;

            ConsentInstructor instructor = ServiceManager.instance().getConsentInstructor();
            // The consent string is "1" when shouldConsent("adcolony") is true and "0" otherwise,
            // and the GDPR-required flag follows isInEU; the options are set globally and also
            // passed to configure.
            AdColonyAppOptions options = new AdColonyAppOptions().setGDPRConsentString(instructor.shouldConsent("adcolony") ? "1" : "0").setGDPRRequired(instructor.isInEU());
            AdColony.setAppOptions(options);
            
            AdColony.configure(activity, options, applicationId, mZoneId);
            // Reward outcomes go to the delegate directly, not through the interstitial listener
            // built in requestInterstitial.
            AdColony.setRewardListener(mAdColonyDelegate);
            Log.d(TAG, "Initialized with applicationId=" + applicationId + " zoneID=" + mZoneId);
            requestInterstitial();
            
        } else {
            Log.d(TAG, "Initialization failed for missing keys: adColonyApplicationId | adColonyZoneId | store | appVersion");
        }
    }
	
    private void requestInterstitial() {
        // Each call starts a fresh thread and builds a fresh listener, so overlapping calls can
        // each deliver a fill into mAd.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                AdColonyInterstitialListener listener = new AdColonyInterstitialListener() {

                    @Override public void onRequestFilled(AdColonyInterstitial ad) {
                        // mAd is written from the SDK callback and read later by isAdReady, showAd
                        // and onResume.
                        mAd = ad;
                        mAdColonyDelegate.mDelegate.adIsReady("adcolony");
                    }

                    // An unfilled zone leaves mAd as it was, reports not ready, and is polled
                    // again by a one-shot Timer, repeating until a request fills.
                    @Override public void onRequestNotFilled(AdColonyZone zone) {
                        super.onRequestNotFilled(zone);
                        mAdColonyDelegate.mDelegate.adIsNotReady("adcolony");
                        Log.d(TAG, "ad request failed for zone=" + mZoneId);

                        // retry the request after 20 seconds
                        new Timer().schedule(new TimerTask() {
                            public void run() {
                                requestInterstitial();
                            }
                        }, 20000);
                    }

                    @Override public void onOpened(AdColonyInterstitial ad) {
                        super.onOpened(ad);
                        mAdColonyDelegate.mDelegate.adWillShow("adcolony");
                        Log.d(TAG, "ad will show for zone=" + mZoneId );
                    }

                    @Override public void onClosed(AdColonyInterstitial ad) {
                        super.onClosed(ad);
                        // Not-ready is reported before adDidClose, and a replacement request
                        // follows immediately.
                        mAdColonyDelegate.mDelegate.adIsNotReady("adcolony");
                        mAdColonyDelegate.mDelegate.adDidClose("adcolony");
                        Log.d(TAG, "ad did close");
                        requestInterstitial();
                    }

                    // An ad about to expire is reported not ready and replaced by a new request.
                    @Override public void onExpiring(AdColonyInterstitial ad) {
                        super.onExpiring(ad);
                        mAdColonyDelegate.mDelegate.adIsNotReady("adcolony");
                        requestInterstitial();
                    }
                };

                AdColony.requestInterstitial(mZoneId, listener);
            }
        });
        t.start();
    }

    @Override
    public boolean isAdReady() {
        boolean retval = false;
        // An ad that is set but expired counts as not ready, as does any ad while mEnabled is
        // false.
        if (mEnabled && mAd != null && !mAd.isExpired()) {
            retval = true;
        }
        Log.d(TAG, "isAdReady for zone=" + mZoneId + " returned " + ((retval) ? "YES" : "NO"));
        return retval;
    }

    @Override
    public boolean showAd() {
        boolean retval = false;
        // Readiness is rechecked, and logged, through isAdReady; true is returned only when show
        // was actually invoked.
        if (isAdReady()) {
            mAd.show();
            Log.d(TAG, "showAd for zone=" + mZoneId);
            retval = true;
        }
        return retval;
    }
    
    @Override
    public void onResume(AppLifeCycleResumeState resumeState) {
        Log.d(TAG, "onResume");
        // Requests only when no ad has ever been stored and init succeeded; after init with
        // missing keys the delegate is null and nothing is requested.
        if(mAd == null && mAdColonyDelegate != null) requestInterstitial();
    }
    
    @Override
    public void onPaused() {
        Log.d(TAG, "onPaused");
    }

    @Override
    public String getName() {
        return "AdColony";
    }
    
    @Override
    public boolean validateCredentials(ConfigurationFetcherHelper keys) {
        String applicationId = keys.getString("adColonyApplicationId");
        String zoneID = keys.getString("adColonyZoneId");
        return (applicationId != null && !applicationId.isEmpty() && zoneID != null && !zoneID.isEmpty());
    }

    @Override
    public boolean internalIsAdReady() {
        // Same test as isAdReady, but without the mEnabled gate or logging.
        return mAd != null && !mAd.isExpired();
    }

    /**
     * Static, so it applies the same GDPR options as init globally without reconfiguring the SDK
     * or touching any bridge's state.
     */
    public static void setConsent(Activity activity) {
        ConsentInstructor instructor = ServiceManager.instance().getConsentInstructor();
        AdColonyAppOptions options = new AdColonyAppOptions().setGDPRConsentString(instructor.shouldConsent("adcolony") ? "1" : "0").setGDPRRequired(instructor.isInEU());
        AdColony.setAppOptions(options);
    }

    private final static String TAG = AdColonyBridge.class.getSimpleName();

    private AdColonyInterstitial    mAd;
    private AdColonyDelegate        mAdColonyDelegate = null;
    /**
     * Empty until init reads the key; used for requests and in log text.
     */
    private String                  mZoneId = "";
}
