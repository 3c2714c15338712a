/* Stand-in for Google's User Messaging Platform: with no consent service to reach, the update succeeds, no form is available
   and consent is not required. */
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation
{
    public static class ConsentStatus
    {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener
    {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener
    {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener)
    {
        successListener.onConsentInfoUpdateSuccess();
    }

    public boolean isConsentFormAvailable()
    {
        return false;
    }

    public int getConsentStatus()
    {
        return ConsentStatus.NOT_REQUIRED;
    }
}
