/*
 * Base banner bound to one Unity activity, meant for subclasses that supply the ad size and log
 * tag. Initialize must run first, because every other method uses the stored activity. It creates
 * the ad view hidden on the UI thread. Load requests an ad, adding non-personalized extras when
 * consent is missing. The ad listener records load state and pixel size and shows the view once
 * loaded unless Hide was called. It forwards events to the Unity callback, mostly on new threads.
 * Placement is rebuilt by GetLayoutParams from the position code, offsets and safe insets whenever
 * position, visibility or root bounds change.
 */
package com.jalvovio.android.admobmediation;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.ad4game.admobadapter.AdmobCustomEventManager;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.ironsource.mediationsdk.IronSource;

public abstract class AMLAdmobBanner implements Application.ActivityLifecycleCallbacks
{
    /**
     * Null until the first successful load, then overwritten on every load.
     */
    private String _mediationAdapterClassName;
    /**
     * Set true by onAdLoaded and false by onAdFailedToLoad; Hide and Destroy leave it unchanged.
     */
    private boolean _loaded;
    /**
     * When true, UpdatePosition, the layout listener and onAdLoaded all skip their work, so a
     * banner hidden before loading stays hidden.
     */
    private boolean _hidden;
    /**
     * Kept in a field so Destroy can remove the same listener instance from the root view.
     */
    private View.OnLayoutChangeListener _layoutChangeListener;
    protected AdView _adView;
    /**
     * Pixel offsets used only when _positionCode is POSITION_CUSTOM.
     */
    protected int _horizontalOffset;
    protected int _verticalOffset;
    /**
     * Passed to MLAdmobUtils.GetLayoutGravityForPositionCode; subclasses may set it before calling
     * Initialize.
     */
    protected int _positionCode;
    /**
     * Stays -1 until an ad loads; the getters below return it as a float.
     */
    private int _height = -1;
    private int _width = -1;
    protected static final int POSITION_CUSTOM = -1;
    protected static final int POSITION_TOP = 0;
    protected static final int POSITION_BOTTOM = 1;
    /**
     * Cleared by Destroy; the event threads re-check it because it may become null after they
     * start.
     */
    private IMLAdCallback _unityListener;
    protected Activity _unityPlayerActivity;

    public void Initialize(Activity activity, String adUnitId, IMLAdCallback listener, boolean registerLifecycle)
    {
        _unityPlayerActivity = activity;
        _unityListener = listener;

        // The view must be built on the UI thread; CreateAdView already reads _positionCode, so
        // subclasses set it before this call.
        activity.runOnUiThread(() ->
        {
            CreateAdView(adUnitId, GetAdSize());
            _horizontalOffset = 0;
            _verticalOffset = 0;
            _hidden = false;
            if (registerLifecycle && activity != null)
                activity.getApplication().registerActivityLifecycleCallbacks(this);
        });
    }

    public boolean IsLoaded()
    {
        return _loaded;
    }

    public String GetMediationAdapterClassName()
    {
        return _mediationAdapterClassName;
    }

    public void Load()
    {
        _unityPlayerActivity.runOnUiThread(() ->
        {
            AdRequest.Builder builder = new AdRequest.Builder();
            // Without consent, the same non-personalized extras go to both the AdMob adapter and
            // the custom event manager.
            if (!MLAdmobMediation.IsConsentGiven())
            {
                builder.addNetworkExtrasBundle(AdMobAdapter.class, MLAdmobMediation.NPA_EXTRAS);
                builder.addNetworkExtrasBundle(AdmobCustomEventManager.class, MLAdmobMediation.NPA_EXTRAS);
            }
            _adView.loadAd(builder.build());
        });
    }

    /**
     * The builder is changed on the calling thread but built on the UI thread, so the caller
     * should not reuse it.
     */
    public void Load(AdRequest.Builder builder)
    {
        if (!MLAdmobMediation.IsConsentGiven())
        {
            builder.addNetworkExtrasBundle(AdMobAdapter.class, MLAdmobMediation.NPA_EXTRAS);
            builder.addNetworkExtrasBundle(AdmobCustomEventManager.class, MLAdmobMediation.NPA_EXTRAS);
        }

        _unityPlayerActivity.runOnUiThread(() -> _adView.loadAd(builder.build()));
    }

    public void Show()
    {
        _unityPlayerActivity.runOnUiThread(() ->
        {
            // _hidden is cleared first because UpdatePosition does nothing while it is true.
            _hidden = false;
            _adView.setVisibility(View.VISIBLE);
            UpdatePosition();
            _adView.resume();
            if (_unityListener!=null)
                new Thread(() ->
                {
                   // Copying the field to a local means a Destroy that nulls it after the check
                   // cannot cause a call on null.
                   IMLAdCallback listener = _unityListener;
                   if (listener!=null)
                       listener.onAdOpened();
                }).start();
        });
    }

    public void Hide()
    {
        _unityPlayerActivity.runOnUiThread(() ->
        {
            _hidden = true;
            // GONE takes the banner out of layout entirely, and pause stops its activity until
            // Show resumes it.
            _adView.setVisibility(View.GONE);
            _adView.pause();
            if (_unityListener!=null)
                new Thread(() ->
                {
                   IMLAdCallback listener = _unityListener;
                   if (listener!=null)
                       listener.onAdClosed();
                }).start();
        });
    }

    public void SetPositionBottom()
    {
        SetPosition(POSITION_BOTTOM);
    }

    public void SetPositionTop()
    {
        SetPosition(POSITION_TOP);
    }

    /**
     * Coordinates are in pixels and are raised to the safe insets in GetLayoutParams, so for
     * example (0, 0) with a 24 px top inset lands at (0, 24).
     */
    public void SetPosition(int xPx, int yPx)
    {
        _positionCode = POSITION_CUSTOM;
        _horizontalOffset = xPx;
        _verticalOffset = yPx;
        UpdatePosition();
    }

    private void SetPosition(int position)
    {
        _positionCode = position;
        UpdatePosition();
    }

    public void Destroy()
    {
        _unityPlayerActivity.runOnUiThread(() ->
        {
            if (_adView != null)
            {
                 // The listener is cleared before destroy so that no further events reach Unity.
                 _unityListener = null;
                _adView.destroy();
                ViewParent parent = _adView.getParent();
                if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(_adView);
            }
        });

        // These removals run on the calling thread right away, while the view teardown above is
        // queued for the UI thread.
        _unityPlayerActivity.getWindow().getDecorView().getRootView().removeOnLayoutChangeListener(_layoutChangeListener);
        _unityPlayerActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }

    private void UpdatePosition()
    {
        // No layout change is made while the banner is hidden; Show calls this again after
        // clearing _hidden.
        if (_adView!=null && !_hidden)
        {
            _unityPlayerActivity.runOnUiThread(() ->
            {
                FrameLayout.LayoutParams adParams = GetLayoutParams();
                _adView.setLayoutParams(adParams);
            });
        }
    }

    private void CreateAdView(String adUnitId, AdSize adSize)
    {
        _adView = new AdView(_unityPlayerActivity);
        _adView.setBackgroundColor(Color.TRANSPARENT);
        _adView.setAdUnitId(adUnitId);
        _adView.setAdSize(adSize);
        // The view starts GONE and only becomes visible through Show, which onAdLoaded calls when
        // the banner is not hidden.
        _adView.setVisibility(View.GONE);
        _unityPlayerActivity.addContentView(_adView, GetLayoutParams());

        _adView.setAdListener(new AdListener()
        {
            @Override
            public void onAdLoaded()
            {
                _mediationAdapterClassName = _adView.getResponseInfo().getMediationAdapterClassName();
                _loaded = true;
                try
                {
                    // Any exception from the size lookup or from Show is swallowed, and the loaded
                    // callback below is still sent.
                    _height = adSize.getHeightInPixels(_unityPlayerActivity);
                    _width = adSize.getWidthInPixels(_unityPlayerActivity);

                    if(!_hidden) Show();
                }
                catch (Exception ignore) {}


                if (_unityListener!=null)
                    new Thread(() ->
                    {
                        if (_unityListener!=null)
                            _unityListener.onAdLoaded();
                    }).start();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError)
            {
                _loaded = false;
                // Unlike the other events, the failure is delivered directly on the listener's
                // thread, not on a new thread.
                if (_unityListener!=null) _unityListener.onAdFailedToLoad(adError.getMessage());
            }

            @Override
            public void onAdOpened() {
                if (_unityListener != null) new Thread(() ->
                {
                    if (_unityListener!=null)
                        _unityListener.onAdOpened();
                }).start();
            }

            @Override
            public void onAdClosed() {
                if (_unityListener != null) new Thread(() ->
                {
                    if (_unityListener!=null)
                        _unityListener.onAdClosed();
                }).start();
            }

            @Override
            public void onAdClicked() {
                if (_unityListener != null) new Thread(() ->
                {
                    if (_unityListener!=null)
                        _unityListener.onAdClicked();
                }).start();
            }

            @Override
            public void onAdImpression() {
                if (_unityListener != null) new Thread(() ->
                {
                    if (_unityListener!=null)
                        _unityListener.onAdImpressionRecorded();
                }).start();
            }
        });

        _adView.setOnPaidEventListener(value ->
        {
            if (_unityListener!=null)
                new Thread(() ->
                {
                    IMLAdCallback listener = _unityListener;
                    if (listener!=null)
                        listener.onPaidEvent(value.getPrecisionType(), value.getValueMicros(),
                            value.getCurrencyCode());
                }).start();
        });

        // Reposition the banner whenever the root view's bounds change
        _layoutChangeListener = (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
        {
            // Layout passes that leave the root bounds unchanged are ignored so the banner is not
            // re-laid-out needlessly.
            if (left == oldLeft && right == oldRight && bottom == oldBottom && top == oldTop)
                return;
            if(!_hidden) UpdatePosition();
        };
        _unityPlayerActivity.getWindow().getDecorView().getRootView().addOnLayoutChangeListener(_layoutChangeListener);
    }

    /**
     * Returns -1 until the first ad has loaded.
     */
    public float GetHeightInPixels()
    {
        return _height;
    }

    public float GetWidthInPixels()
    {
        return _width;
    }

    public abstract AdSize GetAdSize();
    protected abstract String GetLogTag();

    public void ActivityResumedHandler() { _adView.resume(); };
    public void ActivityPausedHandler() { _adView.pause(); };

    /**
     * Builds wrap-content params. Right and bottom margins always equal the safe insets. For
     * custom placement, each offset is raised to its inset: offsets (10, 0) with insets left 0 and
     * top 24 give left 10 and top 24. Top and bottom placement take the left inset, and only top
     * placement also takes the top inset.
     */
    private FrameLayout.LayoutParams GetLayoutParams()
    {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = MLAdmobUtils.GetLayoutGravityForPositionCode(_positionCode);

        MLAdmobUtils.Insets insets = MLAdmobUtils.GetSafeInsets(_unityPlayerActivity);
        int insetLeft=insets.left;
        int insetTop=insets.top;
        int insetRight=insets.right;
        int insetBottom=insets.bottom;

        if(_positionCode== POSITION_CUSTOM)
        {
            int left = _horizontalOffset;
            int top = _verticalOffset;

            if (_horizontalOffset<insetLeft)
                left = insetLeft;

            if (_verticalOffset<insetTop)
                top = insetTop;

            params.leftMargin = left;
            params.topMargin = top;
        }
        else
        {
            params.leftMargin = insetLeft;
            if (_positionCode == POSITION_TOP)
                params.topMargin = insetTop;
        }
        params.bottomMargin = insetBottom;
        params.rightMargin = insetRight;

        return params;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    /**
     * Reacts only to the stored activity, and also forwards resume to IronSource.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        if (activity == _unityPlayerActivity)
        {
            IronSource.onResume(_unityPlayerActivity);
            ActivityResumedHandler();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity == _unityPlayerActivity)
        {
            IronSource.onPause(_unityPlayerActivity);
            ActivityPausedHandler();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        // Destruction of the hosting activity tears the banner down and unregisters these
        // callbacks.
        if (activity == _unityPlayerActivity)
        {
            Destroy();
        }
    }
}
