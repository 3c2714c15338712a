/*
 * Callback interface through which an interstitial provider tells its host, for each ad location,
 * about loading, failing with an error code, showing, clicks and closing.
 */
package com.privotec.publishingsdk.core.utils;

import com.privotec.publishingsdk.services.InterstitialsAdsProviders;

/**
 * Handed in by the interstitials host.
 */
public interface LocationInternalDelegate
{
    void onLocationLoaded(String location, InterstitialsAdsProviders provider);

    void onLocationFailed(String location, int error, InterstitialsAdsProviders provider);

    void onShown(String location, InterstitialsAdsProviders provider);

    void onClicked(String location, InterstitialsAdsProviders provider);

    void onClosed(String location, InterstitialsAdsProviders provider);
}
