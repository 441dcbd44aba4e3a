// Stand-in for Mintegral's SDK: logs what it is given.
package com.mbridge.msdk.out;

import android.content.Context;
import android.util.Log;

public class MBridgeSDKFactory {
    public static class MBridgeSDK {
        /**
         * Both only log here, while Mintegral's SDK applies these settings.
         */
        public void setConsentStatus(Context context, int status) {
            Log.d("MBridgeSDK", "setConsentStatus " + status);
        }

        public void setDoNotTrackStatus(boolean doNotTrack) {
            Log.d("MBridgeSDK", "setDoNotTrackStatus " + doNotTrack);
        }
    }

    private static final MBridgeSDK sdk = new MBridgeSDK();

    public static MBridgeSDK getMBridgeSDK() {
        return sdk;
    }
}
