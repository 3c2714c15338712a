/* Stand-in for Google's User Messaging Platform: the request's parameters. */
package com.google.android.ump;

public class ConsentRequestParameters
{
    private final boolean mTagForUnderAgeOfConsent;

    private ConsentRequestParameters(boolean tagForUnderAgeOfConsent)
    {
        mTagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
    }

    /**
     * Only the under-age tag here; UMP's builder also takes debug settings.
     */
    public static class Builder
    {
        private boolean mTagForUnderAgeOfConsent;

        public Builder setTagForUnderAgeOfConsent(boolean tagForUnderAgeOfConsent)
        {
            mTagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
            return this;
        }

        public ConsentRequestParameters build()
        {
            return new ConsentRequestParameters(mTagForUnderAgeOfConsent);
        }
    }
}
