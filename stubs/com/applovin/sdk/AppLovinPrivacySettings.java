// Stand-in for AppLovin's privacy settings: logs what it is given.
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public class AppLovinPrivacySettings {
    private static final String TAG = "AppLovinPrivacySettings";

    /**
     * Each setter here only logs its flag, while AppLovin's SDK applies it.
     */
    public static void setHasUserConsent(boolean consent, Context context) {
        Log.d(TAG, "setHasUserConsent " + consent);
    }

    public static void setIsAgeRestrictedUser(boolean restricted, Context context) {
        Log.d(TAG, "setIsAgeRestrictedUser " + restricted);
    }

    public static void setDoNotSell(boolean doNotSell, Context context) {
        Log.d(TAG, "setDoNotSell " + doNotSell);
    }
}
