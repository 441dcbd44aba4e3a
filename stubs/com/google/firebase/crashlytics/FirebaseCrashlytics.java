// Stand-in for Firebase Crashlytics: logs what it is given.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    /**
     * Both only log here, while Crashlytics keeps them for its crash reports.
     */
    public void log(String message) {
        Log.d(TAG, "log " + message);
    }

    public void recordException(Throwable throwable) {
        Log.d(TAG, "recordException " + throwable);
    }
}
