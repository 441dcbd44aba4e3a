// Stand-in for ironSource's SDK: logs what it is given.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.util.Log;

public class IronSource {
    private static final String TAG = "IronSource";

    /**
     * Each only logs here, while ironSource's SDK applies these settings.
     */
    public static void setConsent(boolean consent) {
        Log.d(TAG, "setConsent " + consent);
    }

    public static void setMetaData(String key, String value) {
        Log.d(TAG, "setMetaData " + key + "=" + value);
    }

    public static void onResume(Activity activity) {
        Log.d(TAG, "onResume");
    }

    public static void onPause(Activity activity) {
        Log.d(TAG, "onPause");
    }
}
