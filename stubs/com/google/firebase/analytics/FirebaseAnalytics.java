// Stand-in for Firebase Analytics: logs the consent it is given.
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FirebaseAnalytics {
    public enum ConsentType { AD_STORAGE, ANALYTICS_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }

    public enum ConsentStatus { GRANTED, DENIED }

    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    /**
     * Only logs here, while Firebase Analytics applies the consent to its collection.
     */
    public void setConsent(Map<ConsentType, ConsentStatus> consent) {
        Log.d("FirebaseAnalytics", "setConsent " + consent);
    }
}
