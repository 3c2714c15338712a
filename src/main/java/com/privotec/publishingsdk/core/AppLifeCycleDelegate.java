/*
 * Listener that AppLifeCycleMgr notifies; by default it leaves back presses unhandled.
 */
package com.privotec.publishingsdk.core;

public abstract class AppLifeCycleDelegate
{
    public abstract void onResume(AppLifeCycleResumeState alcrs, Object appLifeCycleResumeData);

    public boolean onBackPressed()
    {
        return false;
    }
}
