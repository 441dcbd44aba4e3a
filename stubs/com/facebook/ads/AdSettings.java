// Stand-in for Meta Audience Network's AdSettings: logs the data processing options it is given.
package com.facebook.ads;

import android.util.Log;

import java.util.Arrays;

public class AdSettings {
    public static void setDataProcessingOptions(String[] options) {
        Log.d("AdSettings", "setDataProcessingOptions " + Arrays.toString(options));
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        Log.d("AdSettings", "setDataProcessingOptions " + Arrays.toString(options) + " " + country + " " + state);
    }
}
