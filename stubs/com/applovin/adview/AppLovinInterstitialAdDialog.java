/* Stand-in for AppLovin's SDK: a full-screen dialog; shown calls adDisplayed, a tap adClicked, dismissed adHidden. */
package com.applovin.adview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;

/**
 * A Dialog subclass here; in AppLovin's SDK this type is an interface returned by
 * AppLovinInterstitialAd.create.
 */
public class AppLovinInterstitialAdDialog extends Dialog
{
    private AppLovinAdClickListener mClickListener;
    private AppLovinAdDisplayListener mDisplayListener;

    public AppLovinInterstitialAdDialog(Context context)
    {
        super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
    }

    public void setAdClickListener(AppLovinAdClickListener listener)
    {
        mClickListener = listener;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener)
    {
        mDisplayListener = listener;
    }

    public void showAndRender(final AppLovinAd ad)
    {
        // Content is a blank view, so none of the ad's creative appears.
        View adView = new View(getContext());
        adView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (mClickListener != null)
                {
                    mClickListener.adClicked(ad);
                }
            }
        });
        setContentView(adView);
        setOnShowListener(new OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                mDisplayListener.adDisplayed(ad);
            }
        });
        setOnDismissListener(new OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                mDisplayListener.adHidden(ad);
            }
        });
        show();
    }
}
