/* Stand-in for AdColony's SDK: a blank video shown in a dialog: opened when shown; when dismissed, a reward and closed. */
package com.adcolony.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

public class AdColonyInterstitial
{
    private final String mZoneId;
    private final AdColonyInterstitialListener mListener;
    private final Activity mActivity;

    AdColonyInterstitial(String zoneId, AdColonyInterstitialListener listener, Activity activity)
    {
        mZoneId = zoneId;
        mListener = listener;
        mActivity = activity;
    }

    /**
     * Always false in this stub, whereas AdColony reports an ad as expired once it has aged out.
     */
    public boolean isExpired()
    {
        return false;
    }

    public boolean show()
    {
        Dialog dialog = new Dialog(mActivity, android.R.style.Theme_NoTitleBar_Fullscreen);
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                mListener.onOpened(AdColonyInterstitial.this);
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                // This stub rewards success on every dismissal, whereas AdColony rewards only
                // completed views in rewarded zones.
                if (AdColony.sRewardListener != null)
                {
                    AdColony.sRewardListener.onReward(new AdColonyReward(mZoneId, true));
                }
                mListener.onClosed(AdColonyInterstitial.this);
            }
        });
        dialog.show();
        return true;
    }
}
