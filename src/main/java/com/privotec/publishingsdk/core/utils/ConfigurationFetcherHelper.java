/*
 * Wraps one section of the configuration, or all of it when the name is null. A missing section is
 * treated as an empty object, so every getter falls back to null or to its default.
 */
package com.privotec.publishingsdk.core.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Reads one service's section of the configuration, or the whole object when the service name is null.
 */
public class ConfigurationFetcherHelper
{
    private final JSONObject mConfiguration;

    public ConfigurationFetcherHelper(JSONObject configuration, String serviceName)
    {
        JSONObject section = serviceName == null ? configuration : configuration.optJSONObject(serviceName);
        mConfiguration = section == null ? new JSONObject() : section;
    }

    public ConfigurationFetcherHelper(Map<String, Object> configuration, String serviceName)
    {
        this(new JSONObject(configuration), serviceName);
    }

    public String getString(String key)
    {
        // A missing key or a JSON null gives null. Other values are turned into text, so 12 gives
        // "12".
        return mConfiguration.isNull(key) ? null : mConfiguration.optString(key);
    }

    public boolean getBool(String key, boolean defaultValue)
    {
        return mConfiguration.optBoolean(key, defaultValue);
    }

    public Map<String, Object> getMap()
    {
        // Copies only the top level: nested objects stay JSONObject values inside the map.
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = mConfiguration.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            map.put(key, mConfiguration.opt(key));
        }
        return map;
    }
}
