// Stand-in for what Google Mobile Ads' InterstitialAd and RewardedAd share: the ad is a full-screen Dialog over the activity, a labelled solid panel.
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public abstract class FullScreenAd {
    private FullScreenContentCallback callback;
    private OnPaidEventListener paidListener;
    private boolean shown;

    /**
     * The load callback hears within this call, while Google Mobile Ads answers later, after its
     * network request.
     */
    protected static <AdT extends FullScreenAd> void load(AdT ad, String adUnitId, AdRequest request,
                                                          AdLoadCallback<AdT> callback) {
        LoadAdError error = request.send(adUnitId);
        if (error != null)
            callback.onAdFailedToLoad(error);
        else
            callback.onAdLoaded(ad);
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener paidListener) {
        this.paidListener = paidListener;
    }

    public ResponseInfo getResponseInfo() {
        return new ResponseInfo();
    }

    // Shows the ad; onDismiss runs when the player closes it, before the callback hears of it
    protected void present(Activity activity, Runnable onDismiss) {
        if (shown) {
            if (callback != null)
                callback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown"));
            return;
        }
        shown = true;
        TextView content = new TextView(activity);
        content.setText("Test ad");
        content.setTextColor(Color.WHITE);
        content.setGravity(Gravity.CENTER);
        content.setBackgroundColor(0xFF2E7D32);
        content.setOnClickListener(v -> {
            if (callback != null) callback.onAdClicked();
        });
        Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        dialog.setContentView(content);
        dialog.setOnDismissListener(d -> {
            onDismiss.run();
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
        dialog.show();
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
        }
        if (paidListener != null)
            paidListener.onPaidEvent(new AdValue(1, 1000, "USD"));
    }
}
