/*
 * Wraps a single Google Mobile Ads rewarded ad and reports its events through IMLRewardAdCallback.
 * Load asks for an ad on the UI thread and adds non-personalized extras when consent is absent. A
 * successful load stores the ad, registers this object for full-screen events and forwards paid
 * events. Show displays the ad with a reward listener. Dismissal or a show failure drops the ad
 * and reports a slightly delayed close. Callbacks run on new threads, and Destroy nulls the
 * activity, so it must be the last call.
 */
package com.jalvovio.android.admobmediation;

import android.app.Activity;

import com.ad4game.admobadapter.AdmobCustomEventManager;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.concurrent.TimeUnit;

@SuppressWarnings({ "unused", "UnusedReturnValue" })
public class MLAdmobRewarded extends FullScreenContentCallback {
  private final String LOG_TAG = "MLAdmobReward";
  
  private Activity _activity;
  private IMLRewardAdCallback _callback;
  // Non-null from a successful load until close, show failure or Destroy, and while it is set,
  // Load only re-reports onAdLoaded.
  private RewardedAd _rewardedAd;
  private String _mediationAdapterClassName;
  // Set on load and cleared by Show, before the ad is dismissed.
  private boolean _isLoaded;
  private final String _adUnit;
  
  /**
   * Creates a reward based video ad.
   *
   * @param activity The given activity.
   * @param adUnit   The Ad Unit ID.
   */
  public MLAdmobRewarded(Activity activity, String adUnit, IMLRewardAdCallback callback) {
    _activity = activity;
    _adUnit = adUnit;
    _callback = callback;
  }
  
  public void Load() {
    if (_rewardedAd == null) {
      // Unlike the interstitial, this request never carries Amazon APS extras.
      Load(new AdRequest.Builder());
    } else if (_callback != null) {
      new Thread(() -> {
        IMLRewardAdCallback callback = _callback;
        if (callback != null) {
          callback.onAdLoaded();
        }
      }).start();
    }
  }
  
  /**
   * Show the reward based video ad
   */
  public boolean Show() {
    // Cleared even when nothing is loaded, so IsLoaded is false after any Show call.
    _isLoaded = false;
    if (_rewardedAd == null) {
      return false;
    }
    // The reward listener turns each earned reward into onUserEarnedReward on its own thread,
    // apart from the full-screen events this object receives.
    _activity.runOnUiThread(() -> _rewardedAd.show(_activity, (rewardItem) -> {
      if (_callback != null) {
        new Thread(() -> {
          IMLRewardAdCallback callback = _callback;
          if (callback != null) {
            callback.onUserEarnedReward();
          }
        }).start();
      }
    }));
    return true;
  }
  
  /**
   * Destroys the reward based video ad
   */
  public void Destroy() {
    // Posted to the UI thread so it runs after earlier posted load or show work, and clearing both
    // SDK listeners stops further events reaching this object.
    _activity.runOnUiThread(() -> {
      _activity = null;
      _callback = null;
      if (_rewardedAd != null) {
        _rewardedAd.setFullScreenContentCallback(null);
        _rewardedAd.setOnPaidEventListener(null);
      }
      _rewardedAd = null;
      _isLoaded = false;
    });
  }
  
  /**
   * Returns true if the reward based video ad is ready to show, false otherwise.
   */
  public boolean IsLoaded() {
    return _isLoaded;
  }
  
  public String GetMediationAdapterClassName() {
    return _mediationAdapterClassName;
  }
  
  private void Load(final AdRequest.Builder adRequestBuilder) {
    // Both mediation entries receive the shared "npa" bundle when consent was not given.
    if (!MLAdmobMediation.IsConsentGiven()) {
      adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class,MLAdmobMediation.NPA_EXTRAS);
      adRequestBuilder.addNetworkExtrasBundle(AdmobCustomEventManager.class,MLAdmobMediation.NPA_EXTRAS);
    }
    _activity.runOnUiThread(() -> RewardedAd.load(_activity, _adUnit, adRequestBuilder.build(), new RewardedAdLoadCallback() {
      @Override
      public void onAdLoaded(RewardedAd ad) {
        try {
          _rewardedAd = ad;
          _isLoaded = true;
          _rewardedAd.setFullScreenContentCallback(MLAdmobRewarded.this);
          _mediationAdapterClassName = ad.getResponseInfo().getMediationAdapterClassName();
    
          // Value arrives in micros: 250000 micros is 0.25 in the given currency.
          _rewardedAd.setOnPaidEventListener((value) -> {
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
  
  private void ProcessCloseCallback() {
    // Dropping the ad lets the next Load fetch a fresh one.
    _rewardedAd = null;
    _isLoaded = false;
    if (_callback != null) {
      new Thread(() -> {
        try {
          // The close callback waits about 100 ms on its worker thread, and an interrupt only cuts
          // that wait short.
          TimeUnit.MILLISECONDS.sleep(100);
        } catch (InterruptedException e) {
        }
        IMLRewardAdCallback callback = _callback;
        if (callback != null) {
          callback.onAdClosed();
        }
      }).start();
    }
  }
  
  @Override
  public void onAdFailedToShowFullScreenContent(AdError e) {
    // A show failure ends in the same close callback as a normal dismissal.
    ProcessCloseCallback();
  }
  
  @Override
  public void onAdShowedFullScreenContent() {
    if (_callback != null) {
      new Thread(() -> {
        IMLRewardAdCallback callback = _callback;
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
        IMLRewardAdCallback callback = _callback;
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
        IMLRewardAdCallback callback = _callback;
        if (callback != null) {
          callback.onAdClicked();
        }
      }).start();
    }
  }
}
