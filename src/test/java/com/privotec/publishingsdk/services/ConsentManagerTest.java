/*
 * Robolectric tests of ConsentManager against a local ConsentServer that is started before and
 * stopped after each test. A typical test starts the SDK pointed at that server, waits for the
 * config request, removes the splash so the consent form can show, and answers the form through
 * its JavaScript interface. The checks cover the mode the server records for each idfa, the
 * locally kept choice, the fallbacks when the server cannot be reached, and failed requests being
 * sent again on resume. They also cover privacy settings and how listeners are told of a valid
 * consent status.
 */
package com.privotec.publishingsdk.services;

import static com.privotec.publishingsdk.core.SdkTestSupport.json;
import static com.privotec.publishingsdk.core.SdkTestSupport.logged;
import static com.privotec.publishingsdk.core.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.adcolony.sdk.AdColony;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.privotec.consentserver.ConsentServer;
import com.privotec.publishingsdk.core.SdkTestSupport;
import com.privotec.publishingsdk.core.ServiceManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsentManagerTest
{
    private final SdkTestSupport mSdk = new SdkTestSupport();
    private final ConsentServer mServer = new ConsentServer();
    /**
     * This is the base URL returned by the server's start, and it is used as serverDomain.
     */
    private String mDomain;

    @Before
    public void startServer() throws Exception
    {
        mDomain = mServer.start();
    }

    @After
    public void stopServer()
    {
        mServer.stop();
    }

    private ConsentManager start(String configuration)
    {
        // Extra configuration must begin with a comma when it is not empty.
        return mSdk.start("{'consent': {'serverDomain': '" + mDomain + "'}" + configuration + "}").getConsentManager();
    }

    private String idfa()
    {
        // Each recorded request is the path, a space, then the JSON body. The idfa is read from
        // the first request, which is the config request.
        waitFor(() -> !mServer.getRequests().isEmpty());
        String request = mServer.getRequests().get(0);
        return json(request.substring(request.indexOf(' '))).optString("idfa");
    }

    private void choose(String consentType)
    {
        // Calls the form's action handler the way the page would.
        mSdk.form().doAction("setConsent", "{'consentType': '" + consentType + "'}");
    }

    private void clearLocalConsent()
    {
        // Empties the psdkLocalStorage preferences, so the next start finds no locally kept
        // consent.
        mSdk.mActivity.getSharedPreferences("psdkLocalStorage", Context.MODE_PRIVATE).edit().clear().commit();
    }

    @Test
    public void firstLaunchAsksThroughTheFormAndTheServerKeepsTheChoice()
    {
        ConsentManager consentManager = start(", 'audienceMode': 'children'");
        String idfa = idfa();
        // Removing the splash lets the form appear; form() waits until it is shown.
        consentManager.onSplashRemoved();
        mSdk.form();

        assertEquals("file:///android_asset/consentForm/index.html", shadowOf(mSdk.webView()).getLastLoadedUrl());
        // In children mode the startup delegate receives NONE before any choice is made.
        assertEquals(List.of(ConsentFormType.NONE), mSdk.mFormTypes);
        // The config request path ends with the store and the app package. Its body carries age 0,
        // the audience mode and the SDK version.
        assertTrue(mServer.getRequests().get(0).matches(
                "/privacy/v4/rest/consent/config/google/com.privotec.candyblash \\{.*\"age\":\"0\",\"audienceMode\":\"children\",\"psdkVersion\":\"4.20.99.1\"}"));
        choose("PA");
        // After the form closes, the server stores PA for this idfa.
        mSdk.form().closeWebView();
        waitFor(() -> "PA".equals(mServer.getConsentMode(idfa)));

        assertEquals(ConsentType.PA, consentManager.getConsentMode());
        assertTrue(consentManager.hasConsent());
        // The SDK-ready flag is set once a valid consent status exists.
        assertTrue(ServiceManager.instance().getAppLifeCycleMgr().mOnPSDKReadySent);
        assertTrue(logged("ServiceManager", "logEvent setConsent"));
        assertNull(mSdk.webView());

        // the next start on the same device takes the stored mode and asks nothing
        mSdk.mFormTypes.clear();
        consentManager = start(", 'audienceMode': 'children'");
        // The form types were cleared above, so this waits for the second start's report.
        waitFor(() -> !mSdk.mFormTypes.isEmpty());
        consentManager.onSplashRemoved();
        assertEquals(ConsentType.PA, consentManager.getConsentMode());
        assertNull(mSdk.webView());
    }

    // listeners told in the order of their numbers, in a hashed set too; number 0, while told, waits until the test has added another
    private class NumberedListener implements ConsentManager.ConsentListener
    {
        private final int mNumber;
        private final List<Integer> mTold;
        /**
         * mTelling marks that listener 0 is inside its callback; mAdded is released by the test
         * once it has added listener 2.
         */
        private final CountDownLatch mTelling = new CountDownLatch(1);
        private final CountDownLatch mAdded = new CountDownLatch(1);

        NumberedListener(int number, List<Integer> told)
        {
            mNumber = number;
            mTold = told;
        }

        @Override
        public int hashCode()
        {
            return mNumber;
        }

        @Override
        public void onReceivedValidConsentStatus()
        {
            mTelling.countDown();
            try
            {
                // Listener 0 blocks for up to ten seconds, while any other number carries on at
                // once.
                assertTrue(mNumber > 0 || mAdded.await(10, TimeUnit.SECONDS));
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
            // The number is recorded only after the wait, so told shows the order in which
            // listeners finished.
            mTold.add(mNumber);
        }
    }

    @Test
    public void aListenerAddedWhileTheValidStatusIsToldLeavesTheOthersTold() throws Exception
    {
        List<Integer> told = new CopyOnWriteArrayList<>();
        NumberedListener first = new NumberedListener(0, told);
        ConsentManager consentManager;
        // the config request waits on this socket until it closes unanswered
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            // Both listeners are added while the request is still pending, so they are registered
            // before the valid status is announced.
            consentManager = mSdk.start("{'consent': {'serverDomain': 'http://127.0.0.1:" + server.getLocalPort() + "'}}").getConsentManager();
            consentManager.addListener(first);
            consentManager.addListener(new NumberedListener(1, told));
        }
        // At this point listener 0 is in the middle of being told.
        assertTrue(first.mTelling.await(10, TimeUnit.SECONDS));
        // This listener is added during the telling round. Only 0 and 1 may appear, so it is not
        // told in that round, and listener 1 is still told.
        consentManager.addListener(new NumberedListener(2, told));
        first.mAdded.countDown();
        waitFor(() -> told.size() == 2);
        assertEquals(List.of(0, 1), told);
    }

    @Test
    public void theServersModeIsTakenWhenNoneIsStoredAndItsOverrideWins()
    {
        ConsentManager consentManager = start("");
        String idfa = idfa();
        consentManager.onSplashRemoved();
        // NE is chosen without closing the form, and the server still records it.
        choose("NE");
        waitFor(() -> "NE".equals(mServer.getConsentMode(idfa)));

        // NE is not stored, so the next start takes the mode the server holds
        mSdk.mFormTypes.clear();
        // The second start asks the server, gets NE, and the delegate receives NONE.
        consentManager = start("");
        waitFor(() -> !mSdk.mFormTypes.isEmpty());
        assertEquals(ConsentType.NE, consentManager.getConsentMode());
        assertEquals(List.of(ConsentFormType.NONE), mSdk.mFormTypes);

        // The server's override takes the place of the idfa's stored mode on the next start.
        mServer.setOverrideConsentMode("UA");
        mSdk.mFormTypes.clear();
        consentManager = start("");
        waitFor(() -> !mSdk.mFormTypes.isEmpty());
        assertEquals(ConsentType.UA, consentManager.getConsentMode());
    }

    @Test
    public void anUnreachableServerGivesNonPersonalisedOrUnderAgedAds() throws Exception
    {
        // With the server stopped and no age configured, the fallback mode is NPA.
        mServer.stop();
        ConsentManager consentManager = start("");
        waitFor(() -> !mSdk.mFormTypes.isEmpty());
        assertEquals(ConsentType.NPA, consentManager.getConsentMode());

        // Clearing local storage keeps the first start's result from deciding the second start.
        clearLocalConsent();
        // A mixed audience at age 9 falls back to UA instead of NPA.
        consentManager = start(", 'audienceMode': 'mixed', 'age': 9");
        // mFormTypes was not cleared, so a second entry means the second start has finished.
        waitFor(() -> mSdk.mFormTypes.size() == 2);
        assertEquals(ConsentType.UA, consentManager.getConsentMode());
        assertEquals(List.of(ConsentFormType.NONE, ConsentFormType.NONE), mSdk.mFormTypes);
        mServer.start();
    }

    @Test
    public void failedRequestsShowADialogAndAreSentAgainOnTheNextResume() throws Exception
    {
        ConsentManager consentManager = start("");
        String idfa = idfa();
        consentManager.onSplashRemoved();
        mSdk.form();
        // The server goes down after the form is shown, so the setConsent request fails and a
        // dialog titled Request Failed appears.
        mServer.stop();
        choose("PA");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Request Failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        ShadowAlertDialog.reset();
        // forgetUser also fails and shows a dialog, and the mode falls back to NPA.
        consentManager.forgetUser();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(ConsentType.NPA, consentManager.getConsentMode());

        mServer.start();
        // Once the server is back, a resume sends both failed user requests again. Requests 1 and
        // 2 are distinct user calls, and request 0 was the config request.
        ServiceManager.instance().getAppLifeCycleMgr().onResume();
        waitFor(() -> mServer.getRequests().size() == 3);
        assertTrue(mServer.getRequests().get(1).startsWith("/privacy/v4/rest/consent/user/"));
        assertTrue(mServer.getRequests().get(2).startsWith("/privacy/v4/rest/consent/user/"));
        assertFalse(mServer.getRequests().get(1).equals(mServer.getRequests().get(2)));
    }

    @Test
    public void nothingIsAskedOfAMixedAudienceOfUnknownAgeAndTheGameMayAskItself()
    {
        // With a mixed audience and no age, removing the splash shows no form and sends no
        // request.
        ConsentManager consentManager = start(", 'audienceMode': 'mixed'");
        consentManager.onSplashRemoved();
        assertNull(mSdk.webView());
        assertTrue(mServer.getRequests().isEmpty());

        // With usePSDKGDPRPopups false the SDK shows no WebView of its own, and the game gets
        // NO_PURCHASE because noAdsPurchased is true.
        mSdk.start("{'consent': {'serverDomain': '" + mDomain + "', 'usePSDKGDPRPopups': false, 'noAdsPurchased': true}}")
                .getConsentManager().onSplashRemoved();
        waitFor(() -> !mSdk.mFormTypes.isEmpty());
        assertEquals(List.of(ConsentFormType.NO_PURCHASE), mSdk.mFormTypes);
        assertNull(mSdk.webView());
    }

    @Test
    public void privacySettingsChangeTheConsentForTheProvidersAndForgetTheUser()
    {
        ConsentManager consentManager = start("");
        String idfa = idfa();
        consentManager.onSplashRemoved();
        choose("NPA");
        mSdk.form().closeWebView();
        waitFor(() -> "NPA".equals(mServer.getConsentMode(idfa)));

        // The privacy form URL carries the current mode, the store and the SDK version as query
        // parameters.
        consentManager.showPrivacySettings();
        assertEquals("file:///android_asset/privacyForm/index.html?consentType=NPA&store=google&psdkVersion=4.20.99.1",
                shadowOf(mSdk.webView()).getLastLoadedUrl());
        choose("PA");
        waitFor(() -> "PA".equals(mServer.getConsentMode(idfa)));
        // Choosing PA from privacy settings grants AppLovin consent and sets AdColony's GDPR
        // consent string to "1".
        assertTrue(AppLovinPrivacySettings.hasUserConsent(mSdk.mActivity));
        assertEquals("1", AdColony.getAppOptions().getGDPRConsentString());

        // The form's forgetUser action resets the mode to NPA both on the server and locally, and
        // the action is logged.
        mSdk.form().doAction("forgetUser", "{}");
        waitFor(() -> "NPA".equals(mServer.getConsentMode(idfa)));
        assertEquals(ConsentType.NPA, consentManager.getConsentMode());
        assertTrue(logged("ServiceManager", "forgetUser"));

        // While the privacy form is shown, back is consumed and the form closes.
        assertTrue(ServiceManager.instance().getAppLifeCycleMgr().onBackPressed());
        waitFor(() -> mSdk.webView() == null);
        assertFalse(consentManager.isPrivacyWebViewDisplayed());
        // The privacy form can be opened again after back has closed it.
        consentManager.showPrivacySettings();
        assertTrue(consentManager.isPrivacyWebViewDisplayed());
        mSdk.form();
    }
}
