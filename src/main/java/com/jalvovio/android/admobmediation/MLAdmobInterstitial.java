/*
 * Wraps a single Google Mobile Ads interstitial for a caller that gets events through
 * IMLAdCallback. Load asks for an ad on the UI thread. It adds Amazon APS extras when an
 * interstitial slot is configured, and non-personalized extras when consent is absent. A
 * successful load stores the ad, registers this object as its full-screen callback and starts
 * paid-event forwarding. Show displays the stored ad, and closing it or failing to show it drops
 * the ad so the next Load fetches a fresh one. Every caller event runs on a new thread, and
 * Destroy, which nulls the activity the other methods use, must come last.
 */
package com.jalvovio.android.admobmediation;

import android.app.Activity;
import android.os.Bundle;

import com.ad4game.admobadapter.AdmobCustomEventManager;
import com.amazon.admob_adapter.APSAdMobCustomInterstitialEvent;
import com.amazon.device.ads.DTBAdUtil;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Class for handling an interstitial.
 */
@SuppressWarnings("unused")
public class MLAdmobInterstitial extends FullScreenContentCallback {
  private static final String LOG_TAG = "MLAdmobInterstitial";
  
  private Activity _activity;
  private IMLAdCallback _callback;
  /**
   * Non-null from a successful load until the ad closes, fails to show or Destroy runs, and Load
   * reuses it instead of requesting again.
   */
  private InterstitialAd _interstitialAd;
  private String _mediationAdapterClassName;
  /**
   * True only between a successful load and the next Show, although the ad itself stays stored
   * until it is dismissed.
   */
  private boolean _loaded;
  private final String _adUnit;
  
  /**
   * Creates an interstitial.
   *
   * @param activity The given activity.
   * @param adUnit   The Ad Unit ID.
   */
  public MLAdmobInterstitial(Activity activity, String adUnit, IMLAdCallback callback) {
    _activity = activity;
    _adUnit = adUnit;
    _callback = callback;
  }
  
  public void Load() {
    if (_interstitialAd == null) {
      // The slot is set by MLAmazonAPSManager on its own worker thread, so a Load issued right
      // after APS initialization may still go out without Amazon extras.
      if (MLAmazonAPSManager.interstitialSlot != null && !MLAmazonAPSManager.interstitialSlot.isEmpty()) {
        try {
          Bundle amazonKeywords = DTBAdUtil.createAdMobInterstitialRequestBundle(MLAmazonAPSManager.interstitialSlot);
          Load(new AdRequest.Builder()
            .addCustomEventExtrasBundle(APSAdMobCustomInterstitialEvent.class, amazonKeywords));
        } catch (Exception e) {
          // If building the APS bundle throws, a plain request still goes out, so the caller still
          // gets a load result.
          e.printStackTrace();
          Load(new AdRequest.Builder());
        }
      } else {
        Load(new AdRequest.Builder());
      }
    } else if (_callback != null) {
      new Thread(() -> {
        // Reading the field into a local keeps a concurrent Destroy from nulling it between the
        // check and the call.
        IMLAdCallback callback = _callback;
        if (callback != null) {
          callback.onAdLoaded();
        }
      }).start();
    }
  }
  
  /**
   * Show the interstitial
   */
  public boolean Show() {
    // Cleared even when no ad is held, so IsLoaded reads false after any Show attempt.
    _loaded = false;
    if (_interstitialAd == null) {
      return false;
    }
    _activity.runOnUiThread(() -> _interstitialAd.show(_activity));
    return true;
  }
  
  /**
   * Destroys interstitial
   */
  public void Destroy() {
    // Runs on the UI thread, in order with the posted load and show work. Detaching both listeners
    // stops the SDK from calling back into this object.
    _activity.runOnUiThread(() -> {
      _activity = null;
      _callback = null;
      if (_interstitialAd != null) {
        _interstitialAd.setFullScreenContentCallback(null);
        _interstitialAd.setOnPaidEventListener(null);
      }
      _interstitialAd = null;
      _loaded = false;
    });
  }
  
  /**
   * Returns true if the interstitial is ready to show, false otherwise.
   */
  public boolean IsLoaded() {
    return _loaded;
  }
  
  public String GetMediationAdapterClassName() {
    return _mediationAdapterClassName;
  }
  
  private void Load(final AdRequest.Builder adRequestBuilder) {
    // The same "npa" bundle set up by MLAdmobMediation.Initialize goes to both the AdMob adapter
    // and the custom-event manager.
    if (!MLAdmobMediation.IsConsentGiven()) {
      adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class,MLAdmobMediation.NPA_EXTRAS);
      adRequestBuilder.addNetworkExtrasBundle(AdmobCustomEventManager.class,MLAdmobMediation.NPA_EXTRAS);
    }
    // The request is built now, but the load itself is posted to the UI thread.
    _activity.runOnUiThread(() -> InterstitialAd.load(_activity, _adUnit, adRequestBuilder.build(), new InterstitialAdLoadCallback() {
      @Override
      public void onAdLoaded(InterstitialAd ad) {
        try {
          _interstitialAd = ad;
          _loaded = true;
          _mediationAdapterClassName = ad.getResponseInfo().getMediationAdapterClassName();
          _interstitialAd.setFullScreenContentCallback(MLAdmobInterstitial.this);
          
          // Forwards precision, value in micros (1500 means 0.0015 of the currency) and the
          // currency code.
          _interstitialAd.setOnPaidEventListener((value) -> {
            if (_callback != null) {
              new Thread(() -> {
                if (_callback != null) {
                  _callback.onPaidEvent(value.getPrecisionType(), value.getValueMicros(), value.getCurrencyCode());
                }
              }).start();
            }
          });
          
          if (_callback != null) {
            new Thread(() -> {
              if (_callback != null) {
                _callback.onAdLoaded();
              }
            }).start();
          }
        } catch (Exception e) {
        
        }
      }
      
      @Override
      public void onAdFailedToLoad(LoadAdError e) {
        if (_callback != null) {
          new Thread(() -> {
            if (_callback != null) {
              _callback.onAdFailedToLoad(e.getMessage());
            }
          }).start();
        }
      }
    }));
  }
  
  /**
   * Dropping the ad makes the next Load request a new one rather than reporting the shown one as
   * loaded.
   */
  private void ProcessCloseCallback() {
    _interstitialAd = null;
    _loaded = false;
    if (_callback != null) {
      new Thread(() -> {
        IMLAdCallback callback = _callback;
        if (callback != null) {
          callback.onAdClosed();
        }
      }).start();
    }
  }
  
  /**
   * A show failure is reported as a close, so the caller follows one path for both and can reload.
   */
  @Override
  public void onAdFailedToShowFullScreenContent(AdError e) {
    ProcessCloseCallback();
  }
  
  @Override
  public void onAdShowedFullScreenContent() {
    if (_callback != null) {
      new Thread(() -> {
        IMLAdCallback callback = _callback;
        if (callback != null) {
          callback.onAdOpened();
        }
      }).start();
    }
  }
  
  @Override
  public void onAdDismissedFullScreenContent() {
    ProcessCloseCallback();
  }
  
  @Override
  public void onAdImpression() {
    if (_callback != null) {
      new Thread(() -> {
        IMLAdCallback callback = _callback;
        if (callback != null) {
          callback.onAdImpressionRecorded();
        }
      }).start();
    }
  }
  
  @Override
  public void onAdClicked() {
    if (_callback != null) {
      new Thread(() -> {
        IMLAdCallback callback = _callback;
        if (callback != null) {
          callback.onAdClicked();
        }
      }).start();
    }
  }
}
