package com.jalvovio.android.admobmediation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.jalvovio.android.AdmobUtils;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.AdapterStatus;

import java.util.Collections;
import java.util.Map;

/**
 * Class to initialize the Mobile Ads SDK.
 */
@SuppressWarnings({ "unused", "UnusedReturnValue" })
public class MLAdmobMediation {
  private static final String LOG_TAG = "MLAdmobMediation";
  private static final String VERSION = "1.3.1";
  
  // Holds "npa" = "1" only after Initialize has run. Requests made earlier get an empty bundle.
  public static final Bundle NPA_EXTRAS = new Bundle();
  
  private static IMLMediationCallbacks _callbacks;
  private static boolean _isConsentGiven;
  private static String _adaptersStatus;
  
  /**
   * Initialize the Mobile Ads SDK
   *
   * @param activity The given activity
   * @param isRequired whether consent is required
   * @param isConsentGiven whether consent was given; if not, non-personalized ads are requested
   * @param callbacks callbacks
   */
  public static void Initialize(Activity activity, boolean isRequired, boolean isConsentGiven, IMLMediationCallbacks callbacks) {
    // The consent flag is stored before the SDK starts, because every Load reads it through
    // IsConsentGiven.
    _callbacks = callbacks;
    NPA_EXTRAS.putString("npa", "1");
    _isConsentGiven = isConsentGiven;
    AdmobMediationConsentUtil.updateConsent(activity, isRequired, isConsentGiven);
    // SDK initialization is started from a background thread. OnMediationInitialized fires only
    // once all adapters have reported.
    new Thread(() -> {
      MobileAds.initialize(activity, initializationStatus -> {
        StringBuilder statusMsg = new StringBuilder();
        int count = 0;
        for (Map.Entry<String, AdapterStatus> entry : initializationStatus.getAdapterStatusMap().entrySet()) {
          // One block per adapter, e.g. "#1: name", then "  Description: ..." if non-empty, then "
          // Latency: 12".
          statusMsg.append("#").append(++count).append(": ").append(entry.getKey());
          if (!entry.getValue().getDescription().isEmpty()) {
            statusMsg.append(System.lineSeparator()).append("  Description: ").append(entry.getValue().getDescription());
          }
          statusMsg.append(System.lineSeparator()).append("  Latency: ").append(entry.getValue().getLatency()).append(System.lineSeparator());
        }
  
        // Stays null until initialization completes.
        _adaptersStatus = statusMsg.toString();
        if (callbacks != null) {
          callbacks.OnMediationInitialized();
        }
      });
    }).start();
  }
  
  /**
   * Initialize Amazon APS
   * @param context The given context
   * @param appKey The given key
   * @param bannerSlot The Slot ID for banner
   * @param interstitialSlot The Slot ID for the interstitial
   * @param isPhone true for phone
   * @param contentURL URL for content (optional, can be null)
   * @param isTestModeOn true if test mode is on
   */
  @SuppressWarnings("SameParameterValue")
  public static void InitializeAmazonAPS(Context context, final String appKey, String bannerSlot, String interstitialSlot, boolean isPhone, String contentURL, boolean isTestModeOn) {
    MLAmazonAPSManager.Initialize(context, appKey, bannerSlot, interstitialSlot, isPhone, contentURL, isTestModeOn);
  }
  
  /**
   * Returns version of the Mobile Ads SDK
   */
  public static String AdmobSDKVersion() {
    try {
      return MobileAds.getVersion().toString();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Returned whenever reading the SDK version throws.
    return "error";
  }
  
  /**
   * Returns version of this implementation
   */
  public static String ImplementationVersion() {
    return VERSION;
  }
  
  /**
   * Activates the test mode for test ads
   *
   * @param testModeIsOn true to activate the test mode
   */
  public static void EnableTestMode(boolean testModeIsOn) {
    // Turning test mode on registers this device's test ID. If getting the ID throws, the request
    // configuration is left as it was.
    if (testModeIsOn) {
      try {
        SetTestDeviceIds(AdmobUtils.getTestDeviceId());
      } catch (Exception e) {
      
      }
    } else {
      // Installs a configuration built with no test device IDs.
      SetTestDeviceIds(null);
    }
  }
  
  public static String AdaptersStatus() {
    return _adaptersStatus;
  }
  
  public static boolean IsConsentGiven() {
    return _isConsentGiven;
  }
  
  public static void openAdInspector(Activity activity) {
    // The inspector is opened on the UI thread. Only a non-null error is reported, on a new
    // thread.
    activity.runOnUiThread(() -> MobileAds.openAdInspector(activity, adInspectorError -> {
      if (adInspectorError != null) {
        if (_callbacks != null) {
          new Thread(() -> {
            _callbacks.onAdInspectorFailedToOpen(adInspectorError.toString());
          }).start();
        }
      }
    }));
  }
  
  private static void SetTestDeviceIds(String advertisingId) {
    RequestConfiguration.Builder configurationBuilder = new RequestConfiguration.Builder();
    if (advertisingId != null) {
      configurationBuilder.setTestDeviceIds(Collections.singletonList(advertisingId));
    }
    MobileAds.setRequestConfiguration(configurationBuilder.build());
  }
}
