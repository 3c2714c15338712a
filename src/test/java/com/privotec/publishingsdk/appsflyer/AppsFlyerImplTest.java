/*
 * Robolectric tests of the AppsFlyer service that the SDK builds from the appsFlyer configuration
 * block. Results are checked through what the library logged under the AppsFlyerLib tag, not
 * through calls to the library. Each start clears the log first, so an assertion only sees output
 * from the latest start. The tests cover launch tracking, when purchases are valid, gating of
 * purchases and events by audience settings, and tracking again after a resume.
 */
package com.privotec.publishingsdk.appsflyer;

import static com.privotec.publishingsdk.core.SdkTestSupport.json;
import static com.privotec.publishingsdk.core.SdkTestSupport.logged;
import static com.privotec.publishingsdk.core.SdkTestSupport.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privotec.publishingsdk.core.SdkTestSupport;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.AppsFlyer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerImplTest
{
    private final SdkTestSupport mSdk = new SdkTestSupport();

    /**
     * The configuration is appended after a comma, so it must not begin with one. Clearing the
     * logs keeps an earlier start from satisfying a later check.
     */
    private AppsFlyer start(String configuration)
    {
        SdkTestSupport.clearLogs();
        return mSdk.start("{'consent': {'serverDomain': 'http://127.0.0.1:1'}, " + configuration + "}").getAppsFlyer();
    }

    private static boolean tracked(String text)
    {
        // Idles the main looper once so that tracking calls posted from other threads have logged
        // before the search.
        waitFor(() -> true);
        return logged("AppsFlyerLib", "trackEvent " + text);
    }

    @Test
    public void tracksTheLaunchPurchasesAndEvents()
    {
        AppsFlyer appsFlyer = start("'appsFlyer': {'appsFlyerKey': 'devKey', 'gcmProjectNumber': '1234'}");

        // gcmProjectNumber goes to uninstall tracking and the dev key goes to init.
        assertTrue(logged("AppsFlyerLib", "enableUninstallTracking 1234"));
        assertTrue(logged("AppsFlyerLib", "init devKey"));
        // The attribution result is passed back to ServiceManager, which logs it.
        assertTrue(logged("ServiceManager", "reportAttributionEvent {af_status=Organic}"));
        appsFlyer.reportPurchase("1.99", "USD", "gems");
        assertTrue(tracked("af_purchase {"));
        // Each purchase field is searched for separately, wherever it appears in the logged map.
        for (String value : new String[] {"af_revenue=1.99", "af_currency=USD", "af_content_id=gems"})
        {
            assertTrue(logged("AppsFlyerLib", value));
        }
        assertTrue(appsFlyer.logEvent("levelUp", json("{'level': 3}")));
        assertTrue(tracked("levelUp {level=3}"));
    }

    @Test
    public void purchasesThatAreNotReported()
    {
        AppsFlyer appsFlyer = start("'appsFlyer': {'appsFlyerKey': 'devKey'}");
        // A zero price, a non-numeric price and an empty currency are each dropped without
        // tracking anything.
        appsFlyer.reportPurchase("0", "USD");
        appsFlyer.reportPurchase("a lot", "USD");
        appsFlyer.reportPurchase("1.99", "");
        assertFalse(tracked("af_purchase"));

        // Setting enablePurchaseTracking to false turns purchase reporting off.
        start("'appsFlyer': {'appsFlyerKey': 'devKey', 'enablePurchaseTracking': false}").reportPurchase("1.99", "USD");
        assertFalse(tracked("af_purchase"));

        // In children mode a purchase is dropped only when disableUnderAgeEvents is set; without
        // it the purchase is tracked.
        start("'audienceMode': 'children', 'appsFlyer': {'appsFlyerKey': 'devKey', 'disableUnderAgeEvents': true}").reportPurchase("1.99", "USD");
        assertFalse(tracked("af_purchase"));
        start("'audienceMode': 'children', 'appsFlyer': {'appsFlyerKey': 'devKey'}").reportPurchase("1.99", "USD");
        assertTrue(tracked("af_purchase"));
    }

    @Test
    public void eventsNeedTrackingStartedAndNoSanGate()
    {
        // Without an appsFlyerKey, tracking never starts and logEvent returns false.
        AppsFlyer appsFlyer = start("'appsFlyer': {}");
        assertFalse(appsFlyer.logEvent("levelUp", null));
        assertFalse(logged("AppsFlyerLib", "startTracking"));

        // A mixed audience at age 8 with disableUnderAgeSAN sets the san_gate flag, and events are
        // then refused.
        appsFlyer = start("'audienceMode': 'mixed', 'age': 8, 'appsFlyer': {'appsFlyerKey': 'devKey', 'disableUnderAgeSAN': true}");
        assertTrue(logged("AppsFlyerLib", "setAdditionalData {san_gate=true}"));
        assertFalse(appsFlyer.logEvent("levelUp", null));
        assertFalse(tracked("levelUp"));
    }

    @Test
    public void aNewSessionReportsTheLaunchAgain()
    {
        start("'appsFlyer': {'appsFlyerKey': 'devKey'}");
        ServiceManager serviceManager = ServiceManager.instance();
        SdkTestSupport.clearLogs();
        // A fetch with no resume in between does not start tracking again.
        serviceManager.getConfigurationFetcher().configurationFetched(true);
        assertFalse(logged("AppsFlyerLib", "startTracking"));

        // After a resume, the next fetch starts tracking again, so the resume must reach the
        // service before that fetch.
        serviceManager.getAppLifeCycleMgr().onResume();
        serviceManager.getConfigurationFetcher().configurationFetched(true);
        assertTrue(logged("AppsFlyerLib", "startTracking"));
    }
}
