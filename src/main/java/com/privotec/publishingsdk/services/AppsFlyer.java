/*
 * Attribution reporting contract for purchases (price, currency and an optional product) and for
 * named events, which return a boolean.
 */
package com.privotec.publishingsdk.services;

import org.json.JSONObject;

public interface AppsFlyer
{
    void reportPurchase(String price, String currency);

    void reportPurchase(String price, String currency, String productId);

    boolean logEvent(String eventName, JSONObject params);
}
