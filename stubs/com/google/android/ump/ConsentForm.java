/* Stand-in for Google's User Messaging Platform: a consent form; none is ever loaded. */
package com.google.android.ump;

public interface ConsentForm
{
}
