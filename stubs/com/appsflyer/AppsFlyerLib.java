/* Stand-in for AppsFlyer's SDK: there is no attribution service, so each call is written to the log
   (tag AppsFlyerLib), and startTracking answers as the service answers an install with no campaign. */
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerLib
{
    private final static String TAG = AppsFlyerLib.class.getSimpleName();

    private static final AppsFlyerLib sInstance = new AppsFlyerLib();

    private AppsFlyerConversionListener mConversionListener;

    public static AppsFlyerLib getInstance()
    {
        return sInstance;
    }

    public void waitForCustomerUserId(boolean wait)
    {
        Log.d(TAG, "waitForCustomerUserId " + wait);
    }

    public void setCustomerIdAndTrack(String customerUserId, Context context)
    {
        Log.d(TAG, "setCustomerIdAndTrack " + customerUserId);
    }

    public void enableUninstallTracking(String gcmProjectNumber)
    {
        Log.d(TAG, "enableUninstallTracking " + gcmProjectNumber);
    }

    public void setAdditionalData(HashMap<String, Object> additionalData)
    {
        Log.d(TAG, "setAdditionalData " + additionalData);
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener conversionListener, Context context)
    {
        Log.d(TAG, "init " + devKey);
        mConversionListener = conversionListener;
        return this;
    }

    public void setDebugLog(boolean debugLog)
    {
        Log.d(TAG, "setDebugLog " + debugLog);
    }

    public void startTracking(Application application)
    {
        Log.d(TAG, "startTracking");
        if (mConversionListener != null)
        {
            Map<String, String> conversionData = new HashMap<>();
            conversionData.put("af_status", "Organic");
            // This stub sends only the af_status key, and synchronously inside startTracking,
            // whereas AppsFlyer delivers fuller conversion data later, after contacting its
            // servers.
            mConversionListener.onInstallConversionDataLoaded(conversionData);
        }
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues)
    {
        Log.d(TAG, "trackEvent " + eventName + " " + eventValues);
    }
}
