// Stand-in for Vungle's privacy settings: logs what it is given.
package com.vungle.ads;

import android.util.Log;

public class VunglePrivacySettings {
    public static void setGDPRStatus(boolean consent, String version) {
        Log.d("VunglePrivacySettings", "setGDPRStatus " + consent + " " + version);
    }

    public static void setCCPAStatus(boolean optIn) {
        Log.d("VunglePrivacySettings", "setCCPAStatus " + optIn);
    }
}
