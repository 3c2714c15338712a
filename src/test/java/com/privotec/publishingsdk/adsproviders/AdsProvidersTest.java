/*
 * Robolectric tests of the AppLovin banner and interstitial providers and of the AppLovin and
 * AdColony rewarded-video bridges, each running against a started SDK. One Host object implements
 * all three host callback interfaces and appends a short label to mEvents for each callback. Each
 * test can then assert the exact order of the events a provider produced. Every test first starts
 * the SDK and waits for the startup delegate's form type, so consent is settled before any
 * provider is built. goOffline removes the active network so that later requests take their
 * failure paths.
 */
package com.privotec.publishingsdk.adsproviders;

import static com.privotec.publishingsdk.core.SdkTestSupport.json;
import static com.privotec.publishingsdk.core.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.ViewGroup;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyReward;
import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.privotec.publishingsdk.adsproviders.applovin.AppLovinAdsProviders;
import com.privotec.publishingsdk.adsproviders.applovin.AppLovinInterstitialsAdsProviders;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.SdkTestSupport;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.services.AdsProvidersDelegate;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;
import com.privotec.rewardedads.providers.adcolony.AdColonyBridge;
import com.privotec.rewardedads.providers.adcolony.AdColonyDelegate;
import com.privotec.rewardedads.providers.applovin.ApplovinBridge;
import com.privotec.rewardedads.providers.applovin.ApplovinDelegate;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdsProvidersTest
{
    /**
     * This is the shared harness, and it owns the Activity that every start call in a test reuses.
     */
    private final SdkTestSupport mSdk = new SdkTestSupport();
    // what the providers tell their hosts, in order
    private final List<String> mEvents = new CopyOnWriteArrayList<>();

    /**
     * Each callback is recorded as a label string. onClosed picks its label only by whether the
     * provider argument is null, and the interstitial test expects a non-null provider after the
     * ad is tapped.
     */
    private class Host implements AdsProvidersDelegate, LocationInternalDelegate, AdsProviderDelegate
    {
        public void bannerTapped() { mEvents.add("bannerTapped"); }
        public void requestFailed() { mEvents.add("requestFailed"); }
        public void requestCompleted() { mEvents.add("requestCompleted"); }
        public void onLocationLoaded(String location, InterstitialsAdsProviders provider) { mEvents.add("loaded"); }
        public void onLocationFailed(String location, int error, InterstitialsAdsProviders provider) { mEvents.add("failed " + error); }
        public void onShown(String location, InterstitialsAdsProviders provider) { mEvents.add("shown"); }
        public void onClicked(String location, InterstitialsAdsProviders provider) { mEvents.add("clicked"); }
        public void onClosed(String location, InterstitialsAdsProviders provider) { mEvents.add(provider == null ? "closed" : "closed after a click"); }
        public void registerProvider(String provider) { mEvents.add("register " + provider); }
        public void adIsReady(String provider) { mEvents.add("ready " + provider); }
        public void adIsNotReady(String provider) { mEvents.add("notReady " + provider); }
        public void adWillShow(String provider) { mEvents.add("willShow " + provider); }
        public void adDidClose(String provider) { mEvents.add("didClose " + provider); }
        public void adShouldReward(String provider) { mEvents.add("reward " + provider); }
        public void adShouldNotReward(String provider) { mEvents.add("noReward " + provider); }
    }

    /**
     * One instance is the delegate for every provider in a test, so events from all of them land
     * in the same ordered list.
     */
    private final Host mHost = new Host();

    /**
     * The configuration text is spliced after the consent block, so it must be empty or begin with
     * a comma, for example ", 'testMode': true". The method returns only after the startup
     * delegate has reported a form type.
     */
    private Activity start(String configuration)
    {
        mSdk.start("{'consent': {'serverDomain': 'http://127.0.0.1:1'}" + configuration + "}");
        waitFor(() -> !mSdk.mFormTypes.isEmpty());
        return mSdk.mActivity;
    }

    private void goOffline()
    {
        // Clearing the active network info leaves the ConnectivityManager reporting no connection,
        // so code that checks connectivity sees none.
        shadowOf((ConnectivityManager) mSdk.mActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * Waits until at least as many events as expected have arrived, then requires an exact ordered
     * match and clears the list. A later extra event would make the next call fail.
     */
    private void waitForEvents(String... events)
    {
        waitFor(() -> mEvents.size() >= events.length);
        assertEquals(List.of(events), mEvents);
        mEvents.clear();
    }

    private static void tapAndDismissTheShownAd()
    {
        // An always-true condition only idles the main looper, which lets the posted ad dialog be
        // shown before it is looked up.
        waitFor(() -> true);
        // Clicks the first child of the latest dialog's content view and then dismisses the
        // dialog, which produces the click callback followed by the close callback.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0).performClick();
        dialog.dismiss();
    }

    private InterstitialsAdsProviders interstitial(String adKey, String params) throws Exception
    {
        // The constructor is reached by reflection with setAccessible, so it works even if it is
        // not public. The parameter types must match exactly, otherwise getDeclaredConstructor
        // throws NoSuchMethodException.
        Constructor<AppLovinInterstitialsAdsProviders> constructor = AppLovinInterstitialsAdsProviders.class.getDeclaredConstructor(
                Activity.class, String.class, LocationInternalDelegate.class, JSONObject.class);
        constructor.setAccessible(true);
        return constructor.newInstance(mSdk.mActivity, adKey, mHost, json(params));
    }

    @Test
    public void bannerShowsAnAdAndReportsATap()
    {
        // The children audience mode is expected to leave AppLovin without user consent and to
        // mark the user as age-restricted; both are checked below.
        Activity activity = start(", 'audienceMode': 'children'");
        AppLovinAdsProviders banner = new AppLovinAdsProviders(activity, "bannerKey", "portrait");
        ViewGroup layout = (ViewGroup) banner.createAdView(mHost);
        banner.requestAd();

        waitForEvents("requestCompleted");
        // Once the request completes, the banner's layout holds the AppLovin view as its only
        // child.
        assertEquals(1, layout.getChildCount());
        assertTrue(layout.getChildAt(0) instanceof AppLovinAdView);
        layout.getChildAt(0).performClick();
        waitForEvents("bannerTapped");
        // A portrait banner on the default test screen reports 320 by 50.
        assertEquals(320, banner.getWidth());
        assertEquals(50, banner.getHeight());
        assertFalse(AppLovinPrivacySettings.hasUserConsent(activity));
        assertTrue(AppLovinPrivacySettings.isAgeRestrictedUser(activity));

        // After the keys are changed and the device goes offline, the next request must report
        // requestFailed rather than completing.
        banner.setAdKey("bannerKey", "bannerZone");
        goOffline();
        banner.requestAd();
        waitForEvents("requestFailed");
    }

    @Test
    public void bannerSizeFollowsTheScreenWidthInItsOrientation()
    {
        // The screen is 800 wide and 480 high, so the landscape and portrait banners size
        // themselves against different widths.
        RuntimeEnvironment.setQualifiers("w800dp-h480dp");
        Activity activity = start("");
        AppLovinAdsProviders landscape = new AppLovinAdsProviders(activity, "bannerKey", "landscape");
        landscape.createAdView(mHost);
        AppLovinAdsProviders portrait = new AppLovinAdsProviders(activity, "bannerKey", "portrait");
        portrait.createAdView(mHost);

        // Expected sizes are 720 by 90 in landscape and 480 by 60 in portrait.
        assertEquals(List.of(720, 90, 480, 60), List.of(landscape.getWidth(), landscape.getHeight(), portrait.getWidth(), portrait.getHeight()));
    }

    @Test
    public void bannerMadeOffTheMainThreadIsReturnedWhenItsViewIsMadeBeforeTheCallerWaits()
    {
        Activity activity = start("");
        AppLovinAdsProviders banner = new AppLovinAdsProviders(activity, "bannerKey", "portrait");
        Thread maker = new Thread(() -> banner.createAdView(mHost));
        // While the test thread holds the banner's monitor, the maker thread blocks as soon as it
        // tries to lock the banner.
        synchronized (banner)
        {
            maker.start();
            // the maker has handed the view to the main thread and waits for the banner: the view is made first
            waitFor(() -> maker.getState() == Thread.State.BLOCKED);
        }
        // After the lock is released the maker must finish. This means createAdView returned
        // without a deadlock, because waitFor ran the main looper while the maker waited.
        waitFor(() -> !maker.isAlive());
    }

    @Test
    public void interstitialCachesItsZonesAdAndShowsIt() throws Exception
    {
        // testMode must turn on test ads for the AppLovin SDK instance that belongs to this key.
        start(", 'testMode': true");
        // placementid names the zone the cached ad must come from, and the field check below
        // verifies it.
        InterstitialsAdsProviders interstitial = interstitial("interstitialKey", "{'placementid': 'zone7'}");
        assertTrue(AppLovinSdk.getInstance("interstitialKey", new AppLovinSdkSettings(), mSdk.mActivity).getSettings().isTestAdsEnabled());

        interstitial.cacheAd();
        waitForEvents("loaded");
        // The cached ad is kept in a private field, so it is read by reflection to compare its
        // zone id.
        Field cachedAd = AppLovinInterstitialsAdsProviders.class.getDeclaredField("mCachedAd");
        cachedAd.setAccessible(true);
        assertEquals("zone7", ((AppLovinAd) cachedAd.get(interstitial)).getZoneId());

        // Showing, tapping and dismissing the ad must report shown, clicked and then a close that
        // carries the provider.
        interstitial.show();
        tapAndDismissTheShownAd();
        waitForEvents("shown", "clicked", "closed after a click");

        goOffline();
        // A second interstitial with no placement, cached while offline, must fail with the core
        // base error code.
        interstitial("otherKey", "{}").cacheAd();
        waitForEvents("failed " + PublishingSDKErrors.PSDK_CORE_BASE_ERROR);
    }

    @Test
    public void appLovinRewardedVideoPreloadsShowsAndRewards()
    {
        Activity activity = start("");
        ApplovinBridge bridge = new ApplovinBridge();
        // Initialising with an empty configuration has no key, so the bridge stays unready,
        // reports nothing and rejects these credentials.
        bridge.init(mHost, new ConfigurationFetcherHelper(json("{}"), null), activity);
        assertFalse(bridge.isAdReady());
        assertFalse(bridge.validateCredentials(new ConfigurationFetcherHelper(json("{}"), null)));
        assertTrue(mEvents.isEmpty());

        // applovinKey is the only key this bridge needs for its credentials to be accepted.
        ConfigurationFetcherHelper keys = new ConfigurationFetcherHelper(json("{'applovinKey': 'rvKey'}"), null);
        assertTrue(bridge.validateCredentials(keys));
        bridge.init(mHost, keys, activity);
        // Initialising with valid keys registers the provider and then preloads an ad, which
        // reports ready.
        waitForEvents("register applovin-rv", "ready applovin-rv");

        assertTrue(bridge.showAd());
        tapAndDismissTheShownAd();
        // On show, the order is willShow, then notReady for the used ad, then reward, then
        // didClose.
        waitForEvents("willShow applovin-rv", "notReady applovin-rv", "reward applovin-rv", "didClose applovin-rv");
        assertFalse(bridge.isAdReady());

        // A plain resume makes the bridge load a fresh ad, which is reported as ready.
        bridge.onResume(AppLifeCycleResumeState.ALCRS_RESUME);
        waitForEvents("ready applovin-rv");

        // A delegate built directly also registers the provider first. A rejected reward followed
        // by a hide then gives notReady, noReward and didClose.
        ApplovinDelegate delegate = new ApplovinDelegate(mHost);
        delegate.userRewardRejected(null, null);
        delegate.adHidden(null);
        waitForEvents("register applovin-rv", "notReady applovin-rv", "noReward applovin-rv", "didClose applovin-rv");

        // a reward is for the ad that earned it, not for the next one
        delegate.userRewardVerified(null, null);
        // The verified reward is used by the first hide. The second hide finds nothing pending and
        // reports noReward.
        delegate.adHidden(null);
        delegate.adHidden(null);
        waitForEvents("notReady applovin-rv", "reward applovin-rv", "didClose applovin-rv", "notReady applovin-rv", "noReward applovin-rv", "didClose applovin-rv");
    }

    @Test
    public void adColonyRewardedVideoNeedsItsKeysShowsAndRewards()
    {
        Activity activity = start("");
        AdColonyBridge bridge = new AdColonyBridge();
        // An application id without a zone id fails validation, and initialising with it reports
        // nothing.
        ConfigurationFetcherHelper appIdOnly = new ConfigurationFetcherHelper(json("{'adColonyApplicationId': 'app1'}"), null);
        bridge.init(mHost, appIdOnly, activity);
        assertFalse(bridge.validateCredentials(appIdOnly));
        assertTrue(mEvents.isEmpty());

        ConfigurationFetcherHelper keys = new ConfigurationFetcherHelper(json("{'adColonyApplicationId': 'app1', 'adColonyZoneId': 'zone1'}"), null);
        assertTrue(bridge.validateCredentials(keys));
        bridge.init(mHost, keys, activity);
        // With both ids present, initialising registers the provider and a ready ad follows.
        waitForEvents("register adcolony", "ready adcolony");
        // Before any consent choice, AdColony gets GDPR marked as required with the consent string
        // "0". The consent tests see "1" after PA is chosen.
        assertEquals("0", AdColony.getAppOptions().getGDPRConsentString());
        assertTrue(AdColony.getAppOptions().getGDPRRequired());

        assertTrue(bridge.showAd());
        waitFor(() -> true);
        ShadowDialog.getLatestDialog().dismiss();
        // AdColony reports the reward before notReady and then preloads again, which is a
        // different order from the AppLovin bridge.
        waitForEvents("willShow adcolony", "reward adcolony", "notReady adcolony", "didClose adcolony", "ready adcolony");

        // A new delegate receiving an unsuccessful reward gives register followed by noReward.
        new AdColonyDelegate(mHost).onReward(new AdColonyReward("zone1", false));
        goOffline();
        // A new bridge initialised offline registers the provider and then reports notReady.
        new AdColonyBridge().init(mHost, keys, activity);
        waitForEvents("register adcolony", "noReward adcolony", "register adcolony", "notReady adcolony");
    }
}
