// Stand-in for InMobi's mediation consent: logs what it is given.
package com.google.ads.mediation.inmobi;

import android.util.Log;

import org.json.JSONObject;

public class InMobiConsent {
    public static void updateGDPRConsent(JSONObject consent) {
        Log.d("InMobiConsent", "updateGDPRConsent " + consent);
    }
}
