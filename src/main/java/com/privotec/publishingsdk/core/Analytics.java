/*
 * Event logging as the services call it; ServiceManager.AnalyticsFake implements it.
 */
package com.privotec.publishingsdk.core;

import org.json.JSONObject;

public interface Analytics
{
    void logEvent(int level, String eventName, JSONObject params, boolean timed);

    void forgetUser();
}
