/*
 * Bottom-anchored banner. It fixes the position code before the base class builds the view. When a
 * banner slot is configured, it adds APS bid extras to the ad request. It sizes the ad adaptively
 * from the screen width, falling back to the standard banner in short landscape cases or when no
 * activity is set.
 */
package com.jalvovio.android.admobmediation;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;

import com.amazon.admob_adapter.APSAdMobCustomBannerEvent;
import com.amazon.device.ads.DTBAdUtil;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

public class MLAdmobFooter extends AMLAdmobBanner
{
    @Override
    public void Initialize(Activity activity, String adUnitId, IMLAdCallback listener, boolean registerLifecycle)
    {
        // This must precede super.Initialize, because the base class lays out the new view using
        // _positionCode.
        _positionCode = POSITION_BOTTOM;
        super.Initialize(activity, adUnitId, listener, registerLifecycle);
    }

    @Override
    public void Load()
    {
        if (MLAmazonAPSManager.bannerSlot!=null && !MLAmazonAPSManager.bannerSlot.isEmpty())
        {
            try
            {
                // The APS slot is requested at 320x50 on phones and at 728x90 otherwise.
                Bundle apsExtras = MLAmazonAPSManager.isPhone
                    ? DTBAdUtil.createAdMobBannerRequestBundle(MLAmazonAPSManager.bannerSlot, 320, 50)
                    : DTBAdUtil.createAdMobBannerRequestBundle(MLAmazonAPSManager.bannerSlot, 728, 90);

                super.Load(new AdRequest.Builder().addCustomEventExtrasBundle(APSAdMobCustomBannerEvent.class, apsExtras));
            }
            catch (Exception e)
            {
                // Any failure while building the APS extras falls back to a plain request, so the
                // banner still loads.
                e.printStackTrace();

                super.Load();
            }
        }
        else
        {
            super.Load();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public AdSize GetAdSize()
    {
        // Get the ad size with screen width.
        if(_unityPlayerActivity!=null)
        {
            Display display = _unityPlayerActivity.getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();

            display.getMetrics(outMetrics);
            float density = outMetrics.density;
            float adWidthPixels = outMetrics.widthPixels;

            // Converts the width to density-independent units, as the adaptive size call expects;
            // for example, 1080 px at density 2.625 gives 411.
            int adWidth = (int)(adWidthPixels / density);

            AdSize calculatedSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(_unityPlayerActivity, adWidth);
            // In landscape, an adaptive height below 90 falls back to the fixed standard banner; a
            // portrait result is used as computed.
            if (calculatedSize.getHeight()<90 && _unityPlayerActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                // Landscape Orientation + Not enough space on screen: Return Standard Banner Size
                return AdSize.BANNER;
            }
            else
            {
                // Not Landscape Orientation or Enough Space: Return Calculated Size
                return calculatedSize;
            }
        }

        // No Activity: Return Standard Banner Size
        return AdSize.BANNER;
    }

    @Override
    protected String GetLogTag()
    {
        return "MLAdmobFooter";
    }
}
