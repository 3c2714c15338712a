/*
 * The consent form type that the game's startup delegate receives: none, no-purchase or any.
 */
package com.privotec.publishingsdk.services;

public enum ConsentFormType
{
    NONE,
    NO_PURCHASE,
    ANY
}
