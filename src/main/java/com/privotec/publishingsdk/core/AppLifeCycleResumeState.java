/*
 * The kind of resume that AppLifeCycleMgr.onResume passes to each delegate.
 */
package com.privotec.publishingsdk.core;

public enum AppLifeCycleResumeState
{
    ALCRS_NEW_SESSION,
    ALCRS_RESTART_APP,
    ALCRS_RESUME
}
