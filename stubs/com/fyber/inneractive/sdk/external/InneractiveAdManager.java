// Stand-in for Fyber's InneractiveAdManager: logs what it is given.
package com.fyber.inneractive.sdk.external;

import android.util.Log;

public class InneractiveAdManager {
    public static void setGdprConsent(boolean consent) {
        Log.d("InneractiveAdManager", "setGdprConsent " + consent);
    }

    public static void setUSPrivacyString(String privacyString) {
        Log.d("InneractiveAdManager", "setUSPrivacyString " + privacyString);
    }
}
