/*
 * Medium-rectangle variant of AMLAdmobBanner that overrides only the ad size and log tag.
 */
package com.jalvovio.android.admobmediation;

import com.google.android.gms.ads.AdSize;

/**
 * Class for handling an mrec.
 */
@SuppressWarnings({ "unused", "UnusedReturnValue" })
public class MLAdmobMrec extends AMLAdmobBanner {
  @Override
  public AdSize GetAdSize() {
    return AdSize.MEDIUM_RECTANGLE;
  }
  
  @Override
  protected String GetLogTag() {
    return "MLAdmobMrec";
  }
}
