/* Stand-in for Google Play services' advertising-id client: the device's id is made once
   and kept in the device's preferences. */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdClient
{
    public static class Info
    {
        private final String mId;

        Info(String id)
        {
            mId = id;
        }

        public String getId()
        {
            return mId;
        }
    }

    public static synchronized Info getAdvertisingIdInfo(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences("adid_settings", Context.MODE_PRIVATE);
        String id = preferences.getString("adid_key", null);
        if (id == null)
        {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("adid_key", id).apply();
        }
        return new Info(id);
    }
}
