package com.privotec.publishingsdk.core;

import com.privotec.publishingsdk.services.ConsentFormType;

/**
 * Handed in by the game to ServiceManager.start.
 */
public interface StartupDelegate
{
    void onRemoteConsentModeReady(ConsentFormType consentFormType);
}
