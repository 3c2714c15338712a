/*
 * Keeps strings and flags across launches in one private preferences file that is shared by every
 * instance.
 */
package com.privotec.publishingsdk.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalStorage
{
    private final SharedPreferences mPreferences;

    public LocalStorage(Context context)
    {
        mPreferences = context.getSharedPreferences("psdkLocalStorage", Context.MODE_PRIVATE);
    }

    public boolean hasKey(String key)
    {
        return mPreferences.contains(key);
    }

    public String getString(String key)
    {
        return mPreferences.getString(key, null);
    }

    public void setString(String key, String value)
    {
        // apply writes to disk in the background; later reads in the same process already see the
        // new value.
        mPreferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue)
    {
        return mPreferences.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value)
    {
        mPreferences.edit().putBoolean(key, value).apply();
    }
}
