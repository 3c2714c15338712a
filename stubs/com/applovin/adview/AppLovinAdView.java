/* Stand-in for AppLovin's SDK: a plain view that shows a rendered ad as a solid blue box; a tap calls the click listener. */
package com.applovin.adview;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinAdView extends View
{
    private AppLovinAd mAd;
    private AppLovinAdClickListener mClickListener;

    /**
     * The sdk and size are ignored here; AppLovin's view uses the size to set its ad's dimensions.
     */
    public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize size, Context context)
    {
        super(context);
        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (mClickListener != null)
                {
                    mClickListener.adClicked(mAd);
                }
            }
        });
    }

    public void setAdClickListener(AppLovinAdClickListener listener)
    {
        mClickListener = listener;
    }

    public void renderAd(AppLovinAd ad)
    {
        mAd = ad;
        post(new Runnable()
        {
            @Override
            public void run()
            {
                setBackgroundColor(Color.rgb(30, 136, 229));
            }
        });
    }
}
