package com.privotec.publishingsdk.services;

/**
 * Handed in by the banner host.
 */
public interface AdsProvidersDelegate
{
    void bannerTapped();

    /**
     * Sent instead of requestCompleted when a request cannot load, such as offline.
     */
    void requestFailed();

    void requestCompleted();
}
