/*
 * Turns AdColony reward callbacks into framework reward notifications. The constructor stores the
 * framework delegate and registers "adcolony" with it, and the bridge reads that delegate through
 * mDelegate.
 */
package com.privotec.rewardedads.providers.adcolony;

import android.util.Log;

import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.rewardedads.ProvidersDelegate;

public class AdColonyDelegate extends ProvidersDelegate implements AdColonyRewardListener {

	private final static String TAG = AdColonyDelegate.class.getSimpleName();
	
	public AdColonyDelegate( AdsProviderDelegate delegate ) {
		assert(delegate != null);
		mDelegate = delegate;
		mEnabled = true;
		mDelegate.registerProvider("adcolony");
	}
			
	@Override
	public void onReward(AdColonyReward adColonyReward) {
		// Each reward callback sends exactly one notification: adShouldReward on success,
		// adShouldNotReward otherwise.
		if(adColonyReward.success()) {
	        mDelegate.adShouldReward("adcolony");
	        Log.d(TAG, "ad should reward for zone=" + adColonyReward.getZoneID());
	        return;
		}
		mDelegate.adShouldNotReward("adcolony");
		Log.d(TAG, "ad should not reward for zone=" + adColonyReward.getZoneID());
	}
}
