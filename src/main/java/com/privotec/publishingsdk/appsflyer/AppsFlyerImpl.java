/*
 * Connects the AppsFlyer attribution SDK to the app lifecycle, reading its settings from the
 * "appsFlyer" section of the configuration. Each configuration fetch that carries a non-empty dev
 * key starts the SDK on the UI thread the first time in a session; later fetches in the same
 * session only reapply the san_gate data. mReported ties onConfigurationFetched to onResume: a new
 * session or an app restart clears it, so the next fetch starts tracking again. Purchase reports
 * and custom events are gated by config flags and the audience mode. Install conversion data is
 * forwarded to the analytics extension, with timed retries while ServiceManager has no instance.
 */
package com.privotec.publishingsdk.appsflyer;

import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.AppsFlyer;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class AppsFlyerImpl extends AppLifeCycleDelegate implements ConfigurationFetcherDelegate, AppsFlyer
{
    private final static String TAG = AppsFlyerImpl.class.getSimpleName();
    
    /**
     * Section name handed to ConfigurationFetcherHelper; the keys below are looked up inside that
     * section.
     */
    private final static String APPSFLYER = "appsFlyer";
    private final static String APPSFLYER_DEVKEY = "appsFlyerKey";
    private final static String ENABLE_PURCHASE_TRACKING = "enablePurchaseTracking";
    private final static String DISABLE_UNDERAGE_EVENTS = "disableUnderAgeEvents";
    private final static String GCM_PROJECT_NUMBER = "gcmProjectNumber";
    private final static String DISABLE_UNDERAGE_SAN  = "disableUnderAgeSAN";

    private final ConfigurationFetcherHelper mConfigurationFetcher;
    /**
     * True once an SDK start has been queued in the current session, so repeated fetches do not
     * start the SDK twice.
     */
    private boolean mReported;
    private final PublishingSDKAppInfo mAppInfo;
    /**
     * Set on the UI thread inside the start runnable, before AppsFlyerLib.init runs; logEvent
     * refuses to send until it is true.
     */
    private boolean mInitialized;
    /**
     * Stays false until a fetch supplies a dev key, and is forced back to false whenever a fetch
     * returns an empty key.
     */
    private boolean mEnablePurchaseTracking = false;
    private boolean mDisableUnderAgeEvents;
    private boolean mDisableUnderAgeSAN;

    // Retries used to report attribution while the ServiceManager is not yet available
    private int reportAttrAttempts = 0;

    /**
     * Registers for lifecycle callbacks and reads both underage flags from the construction-time
     * configuration; onConfigurationFetched re-reads them later.
     */
    public AppsFlyerImpl( PublishingSDKAppInfo appInfo, JSONObject configuration, AppLifeCycleMgr appLifeCycleMgr)
    {
        appLifeCycleMgr.register(this);
        mAppInfo = appInfo;
        mConfigurationFetcher = new ConfigurationFetcherHelper(configuration, APPSFLYER);
        mReported = false;
        mInitialized = false;
        mDisableUnderAgeEvents = mConfigurationFetcher.getBool(DISABLE_UNDERAGE_EVENTS, false);
        mDisableUnderAgeSAN = mConfigurationFetcher.getBool(DISABLE_UNDERAGE_SAN, false);

        // Tells the AppsFlyer SDK to hold tracking until a customer user id is given;
        // setCustomerIdAndTrack in the start runnable releases it.
        AppsFlyerLib.getInstance().waitForCustomerUserId(true);
        Log.d(TAG, "4.20.1.930.40");
        ServiceManager.instance().getConfigurationFetcher().addConfigurationFetcherDelegate(this);
    }

    /**
     * Consider shouldReport only in mixed/children audience
     * @return to report or not
     */
    public boolean shouldReportPurchase()
    {
        boolean retVal;
        if (!mEnablePurchaseTracking)
        {
            retVal = false;
        }
        else
        {
            GlobalData.AudienceMode audience = ServiceManager.instance().getGlobalData().getAudience().getAudienceMode();
            boolean forChildren = audience == GlobalData.AudienceMode.CHILDREN || audience == GlobalData.AudienceMode.MIXED_CHILDREN;
            retVal = !forChildren || !mDisableUnderAgeEvents;
        }

        return retVal;
    }

    @Override
    public void reportPurchase(final String price, final String currency)
    {
        reportPurchase(price, currency, null);
    }
    
    /**
     * The price string is parsed only to validate it, and the original string is what gets sent as
     * af_revenue. "abc" fails to parse, leaves dPrice at 0, and is logged and dropped like "0.00";
     * a null or empty currency is also dropped.
     */
    @Override
    public void reportPurchase(final String price, final String currency, final String productId)
    {
        if (shouldReportPurchase())
        {
            float dPrice = 0;

            if (price != null)
            {
                try
                {
                    dPrice = Float.parseFloat(price);
                }
                catch (NumberFormatException e)
                {
                    Log.d(TAG, "PSDKAppsFlyer Exception: " + e.getLocalizedMessage());
                }
            }

            if (dPrice == 0)
            {
                ServiceManager.instance().getLogger().log("AppsFlyer", "AppsFlyerImpl reportPurchase called with price zero", 1);
            }
            else if (currency == null || currency.isEmpty())
            {
                ServiceManager.instance().getLogger().log("AppsFlyer", "AppsFlyerImpl reportPurchase called without currency", 1);
            }
            else
            {
                // The event is built and sent on the UI thread, using the activity's application
                // context.
                mAppInfo.getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Map<String, Object> eventValue = new HashMap<String, Object>();
                        eventValue.put("af_revenue", price);
                        eventValue.put("af_currency", currency);
                        
                        // The two-argument overload passes null here, so its events carry no
                        // af_content_id.
                        if (productId != null)
                        {
                            eventValue.put("af_content_id", productId);
                        }
                        
                        AppsFlyerLib.getInstance().trackEvent(mAppInfo.getActivity().getApplicationContext(),
                            "af_purchase", eventValue);
                        Log.d(TAG, "PSDKAppsFlyer Reported trackAppLaunch");
                    }
                });
            }
        }
    }

    /**
     * True only when the audience is CHILDREN or MIXED_CHILDREN and the given flag is set;
     * logEvent uses the same test to block events.
     */
    private boolean shouldSetSanGate(boolean disableUnderAgeSAN) {
        GlobalData.AudienceMode audience = ServiceManager.instance().getGlobalData().getAudience().getAudienceMode();
        boolean forChildren = audience == GlobalData.AudienceMode.CHILDREN || audience == GlobalData.AudienceMode.MIXED_CHILDREN;
        return forChildren && disableUnderAgeSAN;
    }

    /**
     * When the gate does not apply, this only logs and leaves any previously set additional data
     * untouched.
     */
    private void setSanGateParameter(boolean disableUnderAgeSAN) {
        if (shouldSetSanGate(disableUnderAgeSAN)) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            String value = "true";
            map.put("san_gate", value);
            AppsFlyerLib.getInstance().setAdditionalData(map);
            Log.d(TAG, "PSDKAppsFlyer setting san_gate-" + value);
        } else {
            Log.d(TAG, "PSDKAppsFlyer resetting san_gate");
        }
    }

    /**
     * The succeeded flag is not consulted; the values are read from the fetcher on every call.
     */
    @Override
    public void onConfigurationFetched(boolean succeeded) 
    {
        final String appsFlyerKey = mConfigurationFetcher.getString(APPSFLYER_DEVKEY);
        final String gcmProjectNumber = mConfigurationFetcher.getString(GCM_PROJECT_NUMBER);
        // Refreshed before the runnables are posted, because they read the field when they run
        // rather than a captured copy.
        mDisableUnderAgeSAN = mConfigurationFetcher.getBool(DISABLE_UNDERAGE_SAN, false);

        if (appsFlyerKey == null || appsFlyerKey.length() == 0)
        {
            mEnablePurchaseTracking = false;
        }
        else
        {
            if (!mReported)
            {
                // Set before posting, so a second fetch that arrives before the runnable runs
                // falls into the else branch instead of queuing another start.
                mReported = true;
                mAppInfo.getActivity().runOnUiThread(new Runnable() 
                {
                    @Override
                    public void run() 
                    {
                        // Uninstall tracking is enabled only when a GCM project number is
                        // configured.
                        if (gcmProjectNumber != null)
                        {
                            AppsFlyerLib.getInstance().enableUninstallTracking(gcmProjectNumber);
                        }
                        // Applied before init and startTracking, so the san_gate data is in place
                        // when tracking begins.
                        setSanGateParameter(mDisableUnderAgeSAN);
                        mInitialized = true;
                        AppsFlyerLib.getInstance().setCustomerIdAndTrack("", mAppInfo.getActivity().getApplicationContext());
                        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
                            @Override
                            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                                Log.d(TAG, "onInstallConversionDataLoaded was called");
                                // Null or empty conversion data is ignored. With no ServiceManager
                                // instance the report is retried on a timer; with no analytics
                                // extension it is dropped.
                                if (conversionData != null && !conversionData.isEmpty()){
                                    if (ServiceManager.instance() == null) {
                                        scheduleAttributionReport(conversionData);
                                    } else {
                                        if (ServiceManager.instance().getAnalyticsExt() != null) {
                                            ServiceManager.instance().getAnalyticsExt().reportAttributionEvent(conversionData);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onInstallConversionFailure(String s) {
                                // do nothing
                            }

                            @Override
                            public void onAppOpenAttribution(Map<String, String> map) {
                                // do nothing
                            }

                            @Override
                            public void onAttributionFailure(String s) {
                                // do nothing
                            }
                        };
                        // The SDK is initialised with the dev key and listener, then tracking
                        // starts against the Application object.
                        AppsFlyerLib.getInstance().init(appsFlyerKey, conversionListener,
                            mAppInfo.getActivity());
                        AppsFlyerLib.getInstance().setDebugLog(true);
                        AppsFlyerLib.getInstance().startTracking(mAppInfo.getActivity().getApplication());
                        Log.d(TAG, "PSDKAppsFlyer Reported trackAppLaunch");
                    }
                });
            }
            else
            {
                mAppInfo.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setSanGateParameter(mDisableUnderAgeSAN);
                    }
                });
            }

            // Defaults to true once a key exists. These flags are set on the calling thread after
            // the runnable is posted, so they may change before the runnable runs.
            mEnablePurchaseTracking = mConfigurationFetcher.getBool(ENABLE_PURCHASE_TRACKING, true);
            mDisableUnderAgeEvents = mConfigurationFetcher.getBool(DISABLE_UNDERAGE_EVENTS, false);
        }
    }
    
    @Override
    public void onConnectivityChanged()
    {
    }

    @Override
    public void onResume(AppLifeCycleResumeState state, Object sender)
    {
        // Other resume states keep mReported set, so a fetch after a plain resume only refreshes
        // san_gate.
        if (state == AppLifeCycleResumeState.ALCRS_NEW_SESSION ||
            state == AppLifeCycleResumeState.ALCRS_RESTART_APP)
        {
            mReported = false;
        }
    }

    /**
     * Each call creates a Timer that fires once after 2000 ms. The attempt counter is shared by
     * every call and is never reset in this class, so at most five runs ever report or reschedule.
     * If the instance stays null, runs 1 to 5 fire at about 2, 4, 6, 8 and 10 s, and the sixth
     * does nothing.
     */
    private void scheduleAttributionReport(final Map<String, String> conversionData) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (reportAttrAttempts < 5) {
                    reportAttrAttempts++;
                    if (ServiceManager.instance() != null) {
                        if (ServiceManager.instance().getAnalyticsExt() != null) {
                            ServiceManager.instance().getAnalyticsExt().reportAttributionEvent(conversionData);
                        }
                    } else {
                        scheduleAttributionReport(conversionData);
                    }
                }
            }
        }, 2000);
    }

    /**
     * Returns false when the children san gate applies or the SDK has not been started. Otherwise
     * JSON params are flattened to a map through a section-less ConfigurationFetcherHelper, and
     * null params are sent as a null map.
     */
    @Override
    public boolean logEvent(String eventName, JSONObject params) {

        if (shouldSetSanGate(mDisableUnderAgeSAN))
        {
            Log.d(TAG, "Cant log event since we are in children mode");
            return false;
        }
        
        if (mInitialized && mAppInfo != null && mAppInfo.getActivity()!=null) {
            if (mAppInfo.getActivity().getApplicationContext() != null) {
                final Map<String, Object> paramsMap;
                if (params != null) {
                    ConfigurationFetcherHelper fetcher = new ConfigurationFetcherHelper(params, null);
                    paramsMap = fetcher.getMap();
                } else {
                    paramsMap = null;
                }
                Log.d(TAG, "trackEvent eventName: " + eventName + " params: " + ((paramsMap != null) ? paramsMap.toString() : "none"));
                AppsFlyerLib.getInstance().trackEvent(mAppInfo.getActivity().getApplicationContext(), eventName, paramsMap);

                return true;
            }
        }
        Log.d(TAG, "cant log event since appsflyer sdk is not initialized");
        return false;
    }
}
