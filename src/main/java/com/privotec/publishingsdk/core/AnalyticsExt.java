/*
 * Attribution reporting and user id; ServiceManager.AnalyticsFake implements it and returns a null
 * id.
 */
package com.privotec.publishingsdk.core;

import java.util.Map;

public interface AnalyticsExt
{
    void reportAttributionEvent(Map<String, String> attributionData);

    String getCustomerUserId();
}
