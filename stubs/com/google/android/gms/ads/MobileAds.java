// Stand-in for Google Mobile Ads' MobileAds: it starts at once, with the AdMob adapter ready.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Map;

public class MobileAds {
    private static RequestConfiguration requestConfiguration = new RequestConfiguration();

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Reports one ready adapter at once on the calling thread; the real SDK starts its
        // adapters and calls back later.
        Map<String, AdapterStatus> adapters = Map.of(AdMobAdapter.class.getName(), new AdapterStatus("Ready", 0));
        listener.onInitializationComplete(() -> adapters);
    }

    public static VersionInfo getVersion() {
        return new VersionInfo(23, 6, 0);
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
        Log.d("MobileAds", "test device ids " + configuration.testDeviceIds);
    }

    // The ad inspector opens only on test devices
    public static void openAdInspector(Context context, OnAdInspectorClosedListener listener) {
        listener.onAdInspectorClosed(requestConfiguration.testDeviceIds.isEmpty()
                ? new AdError(0, "The ad inspector opens only on test devices") : null);
    }
}
