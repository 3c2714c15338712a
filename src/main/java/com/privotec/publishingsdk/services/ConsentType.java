package com.privotec.publishingsdk.services;

/**
 * GDPR consent modes: personalised ads, non-personalised ads, under-aged, not in the EU.
 */
public enum ConsentType
{
    UNKNOWN,
    PA,
    NPA,
    UA,
    NE;

    public static ConsentType fromString(String consentType)
    {
        for (ConsentType type : values())
        {
            if (type.name().equals(consentType))
            {
                return type;
            }
        }
        return UNKNOWN;
    }
}
