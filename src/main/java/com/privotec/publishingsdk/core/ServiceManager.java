/*
 * Builds and holds every SDK service behind one static instance. start must run before instance()
 * returns anything other than null. Each later start replaces the whole set of services. init
 * builds them in order, with the consent pieces first, and finishes by telling the configuration
 * delegates that the configuration is there. All getters return the objects built in init.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.appsflyer.AppsFlyerImpl;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.crashTool.CrashToolImpl;
import com.privotec.publishingsdk.services.AppsFlyer;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.privotec.publishingsdk.services.ConsentManager;
import com.privotec.publishingsdk.services.CrashTool;

import java.util.Map;

import org.json.JSONObject;

/**
 * The SDK's start: the game calls start once, then reaches the services through instance().
 */
public class ServiceManager
{
    private final static String TAG = ServiceManager.class.getSimpleName();

    /**
     * Null until the first start; every start replaces it.
     */
    private static ServiceManager sInstance;

    private GlobalData mGlobalData;
    private ConsentInstructor mConsentInstructor;
    private final ConfigurationFetcher mConfigurationFetcher = new ConfigurationFetcher();
    private final AppLifeCycleMgr mAppLifeCycleMgr = new AppLifeCycleMgr();
    private final Logger mLogger = new Logger();
    /**
     * A single object serves both getAnalytics and getAnalyticsExt.
     */
    private final AnalyticsFake mAnalytics = new AnalyticsFake();
    private ConsentManager mConsentManager;
    private CrashToolImpl mCrashTool;
    private AppsFlyerImpl mAppsFlyer;

    /**
     * No analytics module is part of this build: each call is written to the Logger.
     */
    public static class AnalyticsFake implements Analytics, AnalyticsExt
    {
        @Override
        public void logEvent(int level, String eventName, JSONObject params, boolean timed)
        {
            // Goes through instance(), so it depends on start having already run.
            instance().getLogger().log(TAG, "logEvent " + eventName + " " + params, level);
        }

        @Override
        public void forgetUser()
        {
            instance().getLogger().log(TAG, "forgetUser", 2);
        }

        @Override
        public void reportAttributionEvent(Map<String, String> attributionData)
        {
            instance().getLogger().log(TAG, "reportAttributionEvent " + attributionData, 2);
        }

        @Override
        public String getCustomerUserId()
        {
            return null;
        }
    }

    public static ServiceManager instance()
    {
        return sInstance;
    }

    public static void start(Activity activity, JSONObject configuration, StartupDelegate startupDelegate)
    {
        Log.d(TAG, "start");
        // sInstance is set before init runs, so instance() called during init already returns the
        // new manager, even though some of its fields are still null.
        sInstance = new ServiceManager();
        sInstance.init(activity, configuration, startupDelegate);
    }

    private void init(Activity activity, JSONObject configuration, StartupDelegate startupDelegate)
    {
        PublishingSDKAppInfo appInfo = new PublishingSDKAppInfo(activity);
        mGlobalData = new GlobalData(appInfo, configuration);

        // A missing consent section becomes an empty object, giving a null server domain and
        // noAdsPurchased false.
        JSONObject consentConfiguration = configuration.optJSONObject("consent");
        if (consentConfiguration == null)
        {
            consentConfiguration = new JSONObject();
        }
        mConsentManager = new ConsentManager(appInfo, consentConfiguration.optString("serverDomain", null), startupDelegate,
                consentConfiguration.optBoolean("noAdsPurchased", false), consentConfiguration);
        mConsentInstructor = new ConsentInstructor(mConsentManager, activity);
        // The first valid consent status marks the SDK as ready in the life cycle manager.
        mConsentManager.addListener(new ConsentManager.ConsentListener()
        {
            @Override
            public void onReceivedValidConsentStatus()
            {
                Log.d(TAG, "PSDK ready");
                mAppLifeCycleMgr.mOnPSDKReadySent = true;
            }
        });

        // The crash tool gets the whole configuration as a map, with "crashTool" naming its
        // section.
        mCrashTool = new CrashToolImpl(appInfo, new ConfigurationFetcherHelper(configuration, null).getMap(), "crashTool");
        mAppsFlyer = new AppsFlyerImpl(appInfo, configuration, mAppLifeCycleMgr);

        // Called last, after every service is built; only delegates that registered before this
        // point are told.
        mConfigurationFetcher.configurationFetched(true);
    }

    public GlobalData getGlobalData()
    {
        return mGlobalData;
    }

    public ConsentInstructor getConsentInstructor()
    {
        return mConsentInstructor;
    }

    public ConfigurationFetcher getConfigurationFetcher()
    {
        return mConfigurationFetcher;
    }

    public AppLifeCycleMgr getAppLifeCycleMgr()
    {
        return mAppLifeCycleMgr;
    }

    public Logger getLogger()
    {
        return mLogger;
    }

    public Analytics getAnalytics()
    {
        return mAnalytics;
    }

    public AnalyticsExt getAnalyticsExt()
    {
        return mAnalytics;
    }

    public ConsentManager getConsentManager()
    {
        return mConsentManager;
    }

    public CrashTool getCrashTool()
    {
        return mCrashTool;
    }

    public AppsFlyer getAppsFlyer()
    {
        return mAppsFlyer;
    }
}
