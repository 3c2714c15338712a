/*
 * Holds the SDK's shared error codes, which start from a core base value.
 */
package com.privotec.publishingsdk.core;

public class PublishingSDKErrors
{
    public static final int PSDK_CORE_BASE_ERROR = 1000;
}
