package com.privotec.publishingsdk.core;

import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the services that wait for the configuration, and tells them when it is there.
 */
public class ConfigurationFetcher
{
    private final List<ConfigurationFetcherDelegate> mDelegates = new CopyOnWriteArrayList<>();

    public void addConfigurationFetcherDelegate(ConfigurationFetcherDelegate delegate)
    {
        mDelegates.add(delegate);
    }

    public void configurationFetched(boolean succeeded)
    {
        for (ConfigurationFetcherDelegate delegate : mDelegates)
        {
            delegate.onConfigurationFetched(succeeded);
        }
    }
}
