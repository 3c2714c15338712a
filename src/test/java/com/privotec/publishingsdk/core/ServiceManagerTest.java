/*
 * Robolectric tests of ServiceManager startup. They check that it builds each service and hands
 * the Activity to the global data, and they check how AppLifeCycleMgr classifies resumes and
 * handles a back press.
 */
package com.privotec.publishingsdk.core;

import static com.privotec.publishingsdk.core.SdkTestSupport.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest
{
    private final SdkTestSupport mSdk = new SdkTestSupport();

    @Test
    public void startCreatesTheServicesAndTellsThemTheConfiguration()
    {
        ServiceManager serviceManager = mSdk.start("{'consent': {'serverDomain': 'http://127.0.0.1:1'}, 'appsFlyer': {'appsFlyerKey': 'key'}}");

        assertNotNull(serviceManager.getConsentManager());
        assertNotNull(serviceManager.getCrashTool());
        assertNotNull(serviceManager.getAppsFlyer());
        // The started Activity must be the same object that the global app info returns.
        assertSame(mSdk.mActivity, serviceManager.getGlobalData().getAppInfo().getActivity());
        // AppsFlyerImpl starts tracking once its configuration is fetched
        assertTrue(logged("AppsFlyerLib", "startTracking"));
    }

    @Test
    public void lifeCycleStatesAndBackPress()
    {
        AppLifeCycleMgr mgr = mSdk.start("{'consent': {'serverDomain': 'http://127.0.0.1:1'}}").getAppLifeCycleMgr();
        final List<AppLifeCycleResumeState> states = new ArrayList<>();
        mgr.register(new AppLifeCycleDelegate()
        {
            @Override
            public void onResume(AppLifeCycleResumeState alcrs, Object appLifeCycleResumeData)
            {
                states.add(alcrs);
            }
        });

        // The first resume gives RESTART_APP and a resume after a short pause gives RESUME.
        // Advancing the clock by 31 minutes passes the 30-minute timeout, so the last resume gives
        // NEW_SESSION.
        mgr.onResume();
        mgr.onPause();
        mgr.onResume();
        mgr.onPause();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        mgr.onResume();

        assertEquals(List.of(AppLifeCycleResumeState.ALCRS_RESTART_APP, AppLifeCycleResumeState.ALCRS_RESUME,
                AppLifeCycleResumeState.ALCRS_NEW_SESSION), states);
        // With no form displayed, every registered delegate declines the back press, so the result
        // is false.
        assertFalse(mgr.onBackPressed());
    }
}
