package com.privotec.publishingsdk.services;

/**
 * The game tells it when its splash screen comes and goes.
 */
public interface SplashDelegate
{
    /**
     * The consent form appears only after the splash has been removed.
     */
    void onSplashRemoved();

    void onSplashAdded();
}
