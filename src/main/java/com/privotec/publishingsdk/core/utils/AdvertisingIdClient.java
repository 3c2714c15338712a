/*
 * Gives back the advertising id as soon as it is known, otherwise looks it up once on a background
 * thread and hands it to the delegate. The result is cached statically and shared by all callers.
 */
package com.privotec.publishingsdk.core.utils;

import android.content.Context;
import android.util.Log;

/**
 * The device's advertising id, read off the main thread from Google Play services.
 */
public class AdvertisingIdClient
{
    private final static String TAG = AdvertisingIdClient.class.getSimpleName();

    /**
     * Volatile because the lookup thread writes it while callers read it on their own threads.
     */
    private static volatile AdInfo sAdInfo;

    public interface AdvertisingIdUpdateDelegate
    {
        void updateAdvertisingId(AdInfo adInfo);
    }

    public static class AdInfo
    {
        private final String mId;

        AdInfo(String id)
        {
            mId = id;
        }

        public String getId()
        {
            return mId;
        }
    }

    /**
     * @return the known id at once; else null, and the id later through the delegate
     */
    public static AdInfo getAdvertisingIdInfo(final Context context, final AdvertisingIdUpdateDelegate delegate)
    {
        if (sAdInfo != null)
        {
            return sAdInfo;
        }
        // Every call made while the cache is empty starts its own thread, so two early calls each
        // do a lookup and each call their own delegate.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // If the lookup throws, the error is logged and the delegate is not called.
                    sAdInfo = new AdInfo(com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context).getId());
                    delegate.updateAdvertisingId(sAdInfo);
                }
                catch (Exception e)
                {
                    Log.e(TAG, "no advertising id - " + e.getMessage());
                }
            }
        }).start();
        return null;
    }
}
