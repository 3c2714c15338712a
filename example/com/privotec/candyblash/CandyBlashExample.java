/*
 * Runs the game's use of the SDK from start to finish under Robolectric and prints each result. A
 * local consent server starts first, because its domain goes into the configuration.
 * ServiceManager.start then starts the SDK, and the player's consent choice is sent to that
 * server. After that come privacy settings, a banner, an interstitial, two rewarded videos,
 * AppsFlyer events and a crash report. The nested Host class answers every ad callback. The
 * finally block puts back the default exception handler and stops the server even when a step
 * throws.
 */
package com.privotec.candyblash;

import static com.privotec.publishingsdk.core.SdkTestSupport.json;
import static com.privotec.publishingsdk.core.SdkTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;

import com.privotec.consentserver.ConsentServer;
import com.privotec.publishingsdk.adsproviders.applovin.AppLovinAdsProviders;
import com.privotec.publishingsdk.adsproviders.applovin.AppLovinInterstitialsAdsProviders;
import com.privotec.publishingsdk.core.SdkTestSupport;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.rewardedads.AdsProviderBridgeImpl;
import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.services.AdsProvidersDelegate;
import com.privotec.publishingsdk.services.ConsentManager;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;
import com.privotec.rewardedads.providers.adcolony.AdColonyBridge;
import com.privotec.rewardedads.providers.applovin.ApplovinBridge;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * CandyBlash's use of the SDK, under Robolectric: run with mvn -Pexample test.
 * It does the game's part, and the ad hosts' part, and prints what comes back at each step.
 */
@RunWith(RobolectricTestRunner.class)
public class CandyBlashExample
{
    /**
     * Adds the game's prefix so these lines stand out from the SDK's own log output.
     */
    private static void print(String text)
    {
        System.out.println("CandyBlash: " + text);
    }

    /**
     * One object takes the host's part for banners, interstitials and rewarded videos. Each
     * callback only prints, except onLocationLoaded, which also sets the flag that play waits on.
     */
    private class Host implements AdsProvidersDelegate, LocationInternalDelegate, AdsProviderDelegate
    {
        /**
         * Volatile so that a write made on the provider's callback thread is seen by the waitFor
         * poll in play.
         */
        volatile boolean mInterstitialCached;
        public void bannerTapped() { print("banner tapped"); }
        public void requestFailed() { print("banner request failed"); }
        public void requestCompleted() { print("banner shown"); }
        public void onLocationLoaded(String location, InterstitialsAdsProviders provider) { mInterstitialCached = true; print("interstitial cached"); }
        public void onLocationFailed(String location, int error, InterstitialsAdsProviders provider) { print("interstitial failed " + error); }
        public void onShown(String location, InterstitialsAdsProviders provider) { print("interstitial shown"); }
        public void onClicked(String location, InterstitialsAdsProviders provider) { print("interstitial clicked"); }
        public void onClosed(String location, InterstitialsAdsProviders provider) { print("interstitial closed"); }
        public void registerProvider(String provider) { print(provider + " registered"); }
        public void adIsReady(String provider) { print(provider + " ready"); }
        public void adIsNotReady(String provider) { print(provider + " not ready"); }
        public void adWillShow(String provider) { print(provider + " will show"); }
        public void adDidClose(String provider) { print(provider + " closed"); }
        public void adShouldReward(String provider) { print(provider + " rewards the player"); }
        public void adShouldNotReward(String provider) { print(provider + " gives no reward"); }
    }

    /**
     * Closes the ad that was just shown: takes the latest dialog Robolectric recorded, dismisses
     * it, then waits until it is no longer showing. A dialog must have been shown before this is
     * called, because getLatestDialog gives null when there is none.
     */
    private static void watchAndClose()
    {
        waitFor(() -> true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.dismiss();
        waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void play() throws Exception
    {
        ConsentServer server = new ConsentServer();
        String domain = server.start();
        // Until the crash tool installs its own handler, a crash only prints its message instead
        // of ending the run.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> print("the game crashed: " + throwable.getMessage()));
        try
        {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // The consent section is read by ServiceManager.init. The interstitials and
            // rewardedAds sections are read again further down through ConfigurationFetcherHelper.
            JSONObject configuration = json("{'store': 'google', 'testMode': true,"
                    + " 'consent': {'serverDomain': '" + domain + "', 'consentFormVersion': '1'},"
                    + " 'crashTool': {'hockeyAppKey': '0123456789abcdef0123456789abcdef'},"
                    + " 'appsFlyer': {'appsFlyerKey': 'candyBlashDevKey'},"
                    + " 'banners': {'applovinKey': 'candyBlashAppLovinKey'},"
                    + " 'interstitials': {'applovinKey': 'candyBlashAppLovinKey', 'placementid': 'levelEnd'},"
                    + " 'rewardedAds': {'applovinKey': 'candyBlashAppLovinKey', 'adColonyApplicationId': 'candyBlashApp', 'adColonyZoneId': 'extraLives'}}");

            // Creates a new ServiceManager singleton, which instance() returns on the next line.
            // The lambda is the StartupDelegate that reports the consent form type.
            ServiceManager.start(activity, configuration, consentFormType -> print("consent mode ready, form type " + consentFormType));
            ServiceManager sdk = ServiceManager.instance();
            // This is the first resume, so AppLifeCycleMgr passes ALCRS_RESTART_APP to its
            // delegates.
            sdk.getAppLifeCycleMgr().onResume();
            ConsentManager consentManager = sdk.getConsentManager();

            consentManager.onSplashRemoved();
            // Pointed at the same activity so it can find the consent form and its web view.
            SdkTestSupport screen = new SdkTestSupport();
            screen.mActivity = activity;
            screen.form();
            print("the consent form opened: " + shadowOf(screen.webView()).getLastLoadedUrl());
            screen.form().doAction("setConsent", "{'consentType': 'PA'}");
            screen.form().closeWebView();
            // Waits until the server has recorded two requests; get(1) is the second one, sent
            // after the PA choice.
            waitFor(() -> server.getRequests().size() == 2);
            print("the player chose " + consentManager.getConsentMode() + "; the consent server got " + server.getRequests().get(1));

            consentManager.showPrivacySettings();
            screen.form();
            print("privacy settings opened: " + shadowOf(screen.webView()).getLastLoadedUrl());
            // AppLifeCycleMgr.onBackPressed returns true as soon as one registered delegate
            // handles the press, and false if none does.
            print("back press handled by the SDK: " + sdk.getAppLifeCycleMgr().onBackPressed());
            // The settings web view must be gone before the ad steps start.
            waitFor(() -> screen.webView() == null);

            sdk.getCrashTool().addBreadCrumb("level 12 started");
            Host host = new Host();
            AppLovinAdsProviders banner = new AppLovinAdsProviders(activity, "candyBlashAppLovinKey", "portrait");
            // Clicking the first child of the returned layout at the next steps acts as the
            // player's tap on the banner.
            ViewGroup bannerLayout = (ViewGroup) banner.createAdView(host);
            banner.requestAd();
            print("banner of " + banner.getWidth() + "x" + banner.getHeight());
            bannerLayout.getChildAt(0).performClick();

            ConfigurationFetcherHelper interstitialKeys = new ConfigurationFetcherHelper(configuration, "interstitials");
            // Reflection reaches the four-argument constructor, and setAccessible lifts Java's
            // access checks on it.
            Constructor<AppLovinInterstitialsAdsProviders> constructor = AppLovinInterstitialsAdsProviders.class.getDeclaredConstructor(
                    Activity.class, String.class, LocationInternalDelegate.class, JSONObject.class);
            constructor.setAccessible(true);
            InterstitialsAdsProviders interstitial = constructor.newInstance(activity, interstitialKeys.getString("applovinKey"), host,
                    configuration.getJSONObject("interstitials"));
            // show is only called after onLocationLoaded has set mInterstitialCached.
            interstitial.cacheAd();
            waitFor(() -> host.mInterstitialCached);
            interstitial.show();
            watchAndClose();

            ConfigurationFetcherHelper rewardedKeys = new ConfigurationFetcherHelper(configuration, "rewardedAds");
            // Both bridges share the same Host and the rewardedAds section. Each one waits until
            // its ad is ready, prints the boolean that showAd returns, then closes the ad's
            // dialog.
            for (AdsProviderBridgeImpl rewardedVideo : new AdsProviderBridgeImpl[] {new ApplovinBridge(), new AdColonyBridge()})
            {
                rewardedVideo.init(host, rewardedKeys, activity);
                waitFor(rewardedVideo::isAdReady);
                print(rewardedVideo.getName() + " shows a rewarded video: " + rewardedVideo.showAd());
                watchAndClose();
            }

            sdk.getCrashTool().addBreadCrumb("booster used");
            sdk.getAppsFlyer().reportPurchase("4.99", "EUR", "extraLives");
            print("AppsFlyer event logged: " + sdk.getAppsFlyer().logEvent("levelComplete", json("{'level': 12}")));
            waitFor(() -> true);
            // Robolectric keeps every android.util.Log call, so this prints what the SDK logged
            // under the AppsFlyerLib tag.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppsFlyerLib"))
            {
                print("AppsFlyer got: " + item.msg);
            }

            // Waits until the crash tool has replaced the handler set near the top of play with
            // its own.
            waitFor(() -> Thread.getDefaultUncaughtExceptionHandler() instanceof net.hockeyapp.android.ExceptionHandler);
            // The handler is called directly with an exception made up on the spot, so no thread
            // actually dies. The report files it writes are then read from the files directory.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("candy overflow"));
            for (File report : activity.getFilesDir().listFiles((dir, name) -> name.endsWith(".description")))
            {
                print("crash report description:\n" + new String(Files.readAllBytes(report.toPath())));
            }
        }
        finally
        {
            // Setting the handler back to null keeps later tests in the same JVM from inheriting
            // the crash tool's handler.
            Thread.setDefaultUncaughtExceptionHandler(null);
            server.stop();
        }
    }
}
