/* Stand-in for Google's User Messaging Platform: an error. */
package com.google.android.ump;

public class FormError
{
    private final String mMessage;

    FormError(String message)
    {
        mMessage = message;
    }

    public String getMessage()
    {
        return mMessage;
    }
}
