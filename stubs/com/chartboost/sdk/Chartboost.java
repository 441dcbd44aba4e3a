// Stand-in for Chartboost's SDK: logs the data use consent it is given.
package com.chartboost.sdk;

import android.content.Context;
import android.util.Log;

public class Chartboost {
    public static void addDataUseConsent(Context context, Object consent) {
        Log.d("Chartboost", "addDataUseConsent " + consent);
    }
}
