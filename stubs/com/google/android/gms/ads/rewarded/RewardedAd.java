// Stand-in for Google Mobile Ads' RewardedAd: the reward is granted when the player closes the ad.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd extends FullScreenAd {
    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        load(new RewardedAd(), adUnitId, request, callback);
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        // Closing early still gives the reward here, unlike Google Mobile Ads.
        present(activity, () -> listener.onUserEarnedReward(new RewardItem()));
    }
}
