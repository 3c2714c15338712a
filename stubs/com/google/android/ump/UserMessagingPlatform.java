/* Stand-in for Google's User Messaging Platform: there is no consent service to reach, so no form is ever available. */
package com.google.android.ump;

import android.content.Context;

public class UserMessagingPlatform
{
    public interface OnConsentFormLoadSuccessListener
    {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener
    {
        void onConsentFormLoadFailure(FormError formError);
    }

    public static ConsentInformation getConsentInformation(Context context)
    {
        return new ConsentInformation();
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener successListener,
                                       OnConsentFormLoadFailureListener failureListener)
    {
        failureListener.onConsentFormLoadFailure(new FormError("No consent form is available."));
    }
}
