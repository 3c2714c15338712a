/* Stand-in for AdColony's SDK: the app's options. */
package com.adcolony.sdk;

public class AdColonyAppOptions
{
    private String mGDPRConsentString;
    private boolean mGDPRRequired;

    public AdColonyAppOptions setGDPRConsentString(String consentString)
    {
        mGDPRConsentString = consentString;
        return this;
    }

    public String getGDPRConsentString()
    {
        return mGDPRConsentString;
    }

    public AdColonyAppOptions setGDPRRequired(boolean required)
    {
        mGDPRRequired = required;
        return this;
    }

    public boolean getGDPRRequired()
    {
        return mGDPRRequired;
    }
}
