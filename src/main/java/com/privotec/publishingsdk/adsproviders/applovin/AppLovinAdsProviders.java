/*
 * Supplies AppLovin banner ads inside a container view. createAdView must run first: it records
 * the delegate, builds the container, fixes the reported width and height, and puts a banner view
 * in it on the main thread. requestAd then applies consent flags and loads a banner, by zone id if
 * setAdKey gave one. When an ad arrives, the current mAdView is swapped into the container and
 * rendered, and the delegate is told. mAdView, mRelativeLayout and mDelegate are shared between
 * the caller's thread, the main thread and the SDK's callbacks.
 */
package com.privotec.publishingsdk.adsproviders.applovin;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.AdsProviders;
import com.privotec.publishingsdk.services.AdsProvidersDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;

public class AppLovinAdsProviders implements AdsProviders{
    private final Activity mActivity;
    private final String mOrientation;
    private AdsProvidersDelegate mDelegate;
    private final AppLovinSdk mAppLovinSdk;

    private AppLovinAdView mAdView;
    private RelativeLayout mRelativeLayout;
    private int mWidth;
    private int mHeight;
    private String mZoneId;

    public AppLovinAdsProviders(Activity activity, String adKey, String orientation) {
        mActivity = activity;
        mOrientation = orientation;
        AppLovinSdkSettings appLovinSdkSettings = new AppLovinSdkSettings();
        appLovinSdkSettings.setVerboseLogging(true);
        appLovinSdkSettings.setBannerAdRefreshSeconds(0);

        mAppLovinSdk = AppLovinSdk.getInstance(adKey, appLovinSdkSettings, mActivity);
    }

    @Override
    public View createAdView(AdsProvidersDelegate delegate) {
        mDelegate = delegate;

        mRelativeLayout = new RelativeLayout(mActivity);
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);

        mRelativeLayout.setLayoutParams(layoutParams);
        // Only the values returned by getWidth and getHeight follow this size class; the AppLovin
        // view is always created as AppLovinAdSize.BANNER. For example, BannerSizeLarge gives 720
        // by 90, and any other unlisted result gives 320 by 50.
        switch (Utils.calculateBannerSize(mActivity, mOrientation)) {
            case BannerSizeLarge:
                mWidth = 720;
                mHeight = 90;
                break;
            case BannerSizeMedium:
                mWidth = 480;
                mHeight = 60;
                break;
            default:
                mWidth = 320;
                mHeight = 50;
                break;
        }
        // Already on the main thread: build the view directly. Otherwise post the work to the main
        // thread and block until it signals completion.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            createAppLovinAdViewOnUiThread();
        } else {
            // A one-element array lets the posted Runnable set a flag the waiting thread can read;
            // both sides read and write it only while holding this provider's monitor.
            final boolean[] created = {false};
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    createAppLovinAdViewOnUiThread();
                    synchronized (AppLovinAdsProviders.this) {
                        created[0] = true;
                        AppLovinAdsProviders.this.notify();
                    }
                }
            });

            synchronized (this) {
                try {
                    // Looping on the flag handles spurious wakeups and the case where the Runnable
                    // finished before wait was entered. An interrupt ends the wait and the
                    // container is returned at once.
                    while (!created[0]) {
                        this.wait();
                    }
                } catch (InterruptedException e) {
                }
            }
        }

        return mRelativeLayout;
    }

    /**
     * Puts a fresh banner view into the container and forwards its clicks to bannerTapped. It
     * needs mRelativeLayout and mDelegate from createAdView.
     */
    private void createAppLovinAdViewOnUiThread() {
        mAdView = new AppLovinAdView(mAppLovinSdk, AppLovinAdSize.BANNER, mActivity);
        mRelativeLayout.addView(mAdView);
        mAdView.setAdClickListener(new AppLovinAdClickListener() {
            @Override
            public void adClicked(AppLovinAd appLovinAd) {
                // Called when ad is clicked
                mDelegate.bannerTapped();
            }
        });
    }

    @Override
    public void requestAd() {
        // Replaces mAdView on the main thread without waiting. adReceived later moves whichever
        // view mAdView holds at that moment into the container.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdView = new AppLovinAdView(mAppLovinSdk, AppLovinAdSize.BANNER, mActivity);
            }
        });

        // Consent and age-restriction flags are pushed before every load, so a changed consent
        // state applies to the next request.
        ConsentInstructor instructor = ServiceManager.instance().getConsentInstructor();
        AppLovinPrivacySettings.setHasUserConsent(instructor.shouldConsent("applovin"), mActivity);
        AppLovinPrivacySettings.setIsAgeRestrictedUser(instructor.isUAMode(), mActivity);

        AppLovinAdLoadListener listener = new AppLovinAdLoadListener() {
            @Override
            public void failedToReceiveAd(int errorCode) {
                mDelegate.requestFailed();
            }

            @Override
            public void adReceived(AppLovinAd appLovinAd) {
                // removeAllViews drops the previous banner, so the container holds only the
                // current view.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mAdView != null) {
                            mRelativeLayout.removeAllViews();
                            mRelativeLayout.addView(mAdView);
                            mAdView.setAdClickListener(new AppLovinAdClickListener() {
                                @Override
                                public void adClicked(AppLovinAd appLovinAd) {
                                    // Called when ad is clicked
                                    mDelegate.bannerTapped();
                                }
                            });
                        }
                    }
                });
                // These two calls run right away on the listener's thread, not inside the posted
                // Runnable.
                mAdView.renderAd(appLovinAd);
                mDelegate.requestCompleted();
            }
        };
        // A zone id from setAdKey requests that placement; with none, a plain banner-size ad is
        // requested.
        if (mZoneId != null) {
            mAppLovinSdk.getAdService().loadNextAdForZoneId(mZoneId, listener);
        } else {
            mAppLovinSdk.getAdService().loadNextAd(AppLovinAdSize.BANNER, listener);
        }
    }


    @Override
    public void setAdKey(String adKey, String placementId) {
        mZoneId = placementId;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    /**
     * Applies the same consent and age-restriction flags as requestAd without needing a provider
     * instance.
     */
    public static void setConsent(Activity activity) {
        ConsentInstructor instructor = ServiceManager.instance().getConsentInstructor();
        AppLovinPrivacySettings.setHasUserConsent(instructor.shouldConsent("applovin"), activity);
        AppLovinPrivacySettings.setIsAgeRestrictedUser(instructor.isUAMode(), activity);
    }
}
