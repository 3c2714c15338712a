/*
 * Reads the test mode, store, audience mode and age from the start configuration once, in the
 * constructor, and keeps them along with the app info. The inner Audience class reads the outer
 * fields to turn the mode string and the age into an AudienceMode.
 */
package com.privotec.publishingsdk.core;

import org.json.JSONObject;

/**
 * The game's settings that every service reads, from the configuration handed to the start.
 */
public class GlobalData
{
    /**
     * In mixed mode, an age below this counts as a child.
     */
    private static final int AGE_OF_CONSENT = 13;

    public enum AudienceMode
    {
        NON_CHILDREN,
        CHILDREN,
        MIXED_CHILDREN,
        MIXED_NON_CHILDREN,
        MIXED_UNKNOWN
    }

    public class Audience
    {
        /**
         * "children" gives CHILDREN. Any string other than "mixed", including the default
         * "non-children", gives NON_CHILDREN. For "mixed": age -1 gives MIXED_UNKNOWN, 12 gives
         * MIXED_CHILDREN and 13 gives MIXED_NON_CHILDREN.
         */
        public AudienceMode getAudienceMode()
        {
            if ("children".equals(mAudienceModeStr))
            {
                return AudienceMode.CHILDREN;
            }
            if (!"mixed".equals(mAudienceModeStr))
            {
                return AudienceMode.NON_CHILDREN;
            }
            if (mAge < 0)
            {
                return AudienceMode.MIXED_UNKNOWN;
            }
            return mAge < AGE_OF_CONSENT ? AudienceMode.MIXED_CHILDREN : AudienceMode.MIXED_NON_CHILDREN;
        }

        public String getAudienceModeStr()
        {
            return mAudienceModeStr;
        }

        public int getAge()
        {
            return mAge;
        }

        /**
         * True only for CHILDREN and MIXED_CHILDREN; MIXED_UNKNOWN does not count as under age.
         */
        public boolean isUnderAged()
        {
            AudienceMode audienceMode = getAudienceMode();
            return audienceMode == AudienceMode.CHILDREN || audienceMode == AudienceMode.MIXED_CHILDREN;
        }
    }

    private final PublishingSDKAppInfo mAppInfo;
    private final boolean mTestMode;
    private final String mStore;
    private final String mAudienceModeStr;
    private final int mAge;
    private final Audience mAudience = new Audience();

    /**
     * Missing keys fall back to: testMode false, store "google", audienceMode "non-children", and
     * age -1, which marks the age as unknown.
     */
    public GlobalData(PublishingSDKAppInfo appInfo, JSONObject configuration)
    {
        mAppInfo = appInfo;
        mTestMode = configuration.optBoolean("testMode", false);
        mStore = configuration.optString("store", "google");
        mAudienceModeStr = configuration.optString("audienceMode", "non-children");
        mAge = configuration.optInt("age", -1);
    }

    public boolean getTestMode()
    {
        return mTestMode;
    }

    public String getStore()
    {
        return mStore;
    }

    public PublishingSDKAppInfo getAppInfo()
    {
        return mAppInfo;
    }

    public Audience getAudience()
    {
        return mAudience;
    }
}
