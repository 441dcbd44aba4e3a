// Stand-in for Google Mobile Ads' AdRequest: keeps the extras bundles, and logs them when it is sent.
package com.google.android.gms.ads;

import android.os.Bundle;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdRequest {
    private final Map<String, Bundle> extras = new LinkedHashMap<>();

    // Sends the request for the ad unit: the error that it fails with, or null when an ad is served
    LoadAdError send(String adUnitId) {
        Log.d("AdRequest", "ad unit " + adUnitId + " extras " + extras);
        return adUnitId == null || adUnitId.isEmpty() ? new LoadAdError(1, "Invalid ad unit id") : null;
    }

    public static class Builder {
        private final AdRequest request = new AdRequest();

        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) {
            request.extras.put(adapter.getName(), extras);
            return this;
        }

        public Builder addCustomEventExtrasBundle(Class<?> adapter, Bundle extras) {
            return addNetworkExtrasBundle(adapter, extras);
        }

        public AdRequest build() {
            return request;
        }
    }
}
