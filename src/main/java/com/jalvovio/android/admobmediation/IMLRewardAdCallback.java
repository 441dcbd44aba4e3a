/*
 * Adds a reward-earned event to the ordinary ad callbacks.
 */
package com.jalvovio.android.admobmediation;

public interface IMLRewardAdCallback extends IMLAdCallback
{
    void onUserEarnedReward();
}
