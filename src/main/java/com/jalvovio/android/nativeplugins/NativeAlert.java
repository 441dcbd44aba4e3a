/*
 * Shows an AlertDialog on the activity's UI thread and relays a tap on any of its up to three
 * buttons to the matching listener method.
 */
package com.jalvovio.android.nativeplugins;

import android.app.Activity;
import android.app.AlertDialog;

public class NativeAlert {
    public static void showAlert(Activity activity, IAlertResponseListener listener, String title, String message,
                                 String positive, String negative, String neutral) {
        activity.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message);
            // A null label leaves that button out, so with all three labels null no callback ever
            // runs.
            if (positive != null) builder.setPositiveButton(positive, (d, w) -> listener.onPositiveResponse());
            if (negative != null) builder.setNegativeButton(negative, (d, w) -> listener.onNegativeResponse());
            if (neutral != null) builder.setNeutralButton(neutral, (d, w) -> listener.onNeutralResponse());
            builder.show();
        });
    }
}
