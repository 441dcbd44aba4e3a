// Stand-in for Google Mobile Ads' AdView: a plain View that serves an ad for any ad unit id that is not empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    private static final String TAG = "AdView";
    private String adUnitId;
    private AdListener listener = new AdListener() {};
    private OnPaidEventListener paidListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void setOnPaidEventListener(OnPaidEventListener paidListener) {
        this.paidListener = paidListener;
    }

    public ResponseInfo getResponseInfo() {
        return new ResponseInfo();
    }

    public void loadAd(AdRequest request) {
        LoadAdError error = request.send(adUnitId);
        if (error != null) {
            listener.onAdFailedToLoad(error);
            return;
        }
        listener.onAdLoaded();
        listener.onAdImpression();
        if (paidListener != null)
            paidListener.onPaidEvent(new AdValue(1, 1000, "USD"));
    }

    @Override
    public boolean performClick() {
        listener.onAdClicked();
        return super.performClick();
    }

    public void resume() {
        Log.d(TAG, "resume");
    }

    public void pause() {
        Log.d(TAG, "pause");
    }

    public void destroy() {
        Log.d(TAG, "destroy");
    }
}
