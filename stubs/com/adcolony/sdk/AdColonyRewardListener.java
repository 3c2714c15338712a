/* Stand-in for AdColony's SDK: the reward listener. */
package com.adcolony.sdk;

public interface AdColonyRewardListener
{
    void onReward(AdColonyReward reward);
}
