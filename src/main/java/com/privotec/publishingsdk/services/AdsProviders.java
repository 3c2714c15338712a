/*
 * Banner provider contract: it builds an ad view that reports to a delegate, takes keys, requests
 * ads and reports its size.
 */
package com.privotec.publishingsdk.services;

import android.view.View;

public interface AdsProviders
{
    View createAdView(AdsProvidersDelegate delegate);

    void requestAd();

    void setAdKey(String adKey, String placementId);

    int getWidth();

    int getHeight();
}
