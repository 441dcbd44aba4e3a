/*
 * Stores the Amazon APS slot settings that ad loaders read and sets up the APS SDK for AdMob
 * mediation on a background thread.
 */
package com.jalvovio.android.admobmediation;

import android.content.Context;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.MRAIDPolicy;

public class MLAmazonAPSManager {
  public static String bannerSlot = null;
  public static String interstitialSlot = null;
  public static boolean isPhone;
  
  public static void Initialize(Context context, final String appKey, String bannerSlot, String interstitialSlot, boolean isPhone, String contentURL, boolean isTestModeOn) {
    // Does nothing unless the app key is non-empty and at least one slot is non-empty, leaving the
    // slots null so loaders skip APS.
    if (appKey != null && appKey.length() > 0 && (bannerSlot != null && bannerSlot.length() > 0 || interstitialSlot != null && interstitialSlot.length() > 0)) {
      new Thread(() -> {
        AdRegistration.getInstance(appKey, context);
        if (isTestModeOn) {
          AdRegistration.enableLogging(true);
          AdRegistration.enableTesting(true);
        }
        // Slots are published only after registration on this worker thread, so readers may
        // briefly still see null.
        MLAmazonAPSManager.bannerSlot = bannerSlot;
        MLAmazonAPSManager.interstitialSlot = interstitialSlot;
        MLAmazonAPSManager.isPhone = isPhone;
        
        if (contentURL != null && contentURL.length() > 0) {
          AdRegistration.addCustomAttribute("contentURL", contentURL);
        }
        AdRegistration.setAdNetworkInfo(new DTBAdNetworkInfo(DTBAdNetwork.ADMOB));
        AdRegistration.setMRAIDSupportedVersions(new String[]{"1.0", "2.0", "3.0"});
        AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);
      }).start();
    }
  }
}
