// Stand-in for Amazon APS's DTBAdUtil: request bundles holding what they were given.
package com.amazon.device.ads;

import android.os.Bundle;

public class DTBAdUtil {
    public static Bundle createAdMobBannerRequestBundle(String slot, int width, int height) {
        Bundle bundle = createAdMobInterstitialRequestBundle(slot);
        bundle.putInt("width", width);
        bundle.putInt("height", height);
        return bundle;
    }

    public static Bundle createAdMobInterstitialRequestBundle(String slot) {
        Bundle bundle = new Bundle();
        bundle.putString("slot", slot);
        return bundle;
    }
}
