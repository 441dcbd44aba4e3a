// Stand-in for Amazon APS's AdRegistration: keeps and logs its settings.
package com.amazon.device.ads;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AdRegistration {
    private static final String TAG = "AdRegistration";
    static final Map<String, Object> settings = new HashMap<>();

    private static void keep(String key, Object value) {
        settings.put(key, value);
        Log.d(TAG, key + " " + value);
    }

    public static AdRegistration getInstance(String appKey, Context context) {
        // Only records the key and returns a new object each call; the real getInstance starts the
        // APS SDK.
        keep("appKey", appKey);
        return new AdRegistration();
    }

    public static void enableLogging(boolean enabled) {
        keep("logging", enabled);
    }

    public static void enableTesting(boolean enabled) {
        keep("testing", enabled);
    }

    public static void addCustomAttribute(String key, Object value) {
        keep(key, value);
    }

    public static void setAdNetworkInfo(DTBAdNetworkInfo info) {
        keep("adNetwork", info.network);
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
        keep("mraidVersions", Arrays.toString(versions));
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
        keep("mraidPolicy", policy);
    }
}
