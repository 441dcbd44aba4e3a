/*
 * Receives one of three answers, positive, negative or neutral, each through its own method.
 */
package com.jalvovio.android.nativeplugins;

public interface IAlertResponseListener {
    void onPositiveResponse();
    void onNegativeResponse();
    void onNeutralResponse();
}
