// Stand-in for Google Mobile Ads' AdView: a view of the ad's size that serves an ad, a labelled solid panel, for any ad unit id that is not empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private static final String TAG = "AdView";
    private String adUnitId;
    private AdListener listener = new AdListener() {};
    private OnPaidEventListener paidListener;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
        setText("Test ad");
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    // The ad takes its size, and its creative is a solid panel under the label
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(MeasureSpec.makeMeasureSpec(adSize.getWidthInPixels(getContext()), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(adSize.getHeightInPixels(getContext()), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFF1565C0);
        super.onDraw(canvas);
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

    /**
     * The listener hears of the load, and of an impression, within this call, while Google Mobile
     * Ads answers later, after its network request.
     */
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

    /**
     * resume, pause and destroy only log here, while the real view also pauses, resumes or frees
     * its ad.
     */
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
