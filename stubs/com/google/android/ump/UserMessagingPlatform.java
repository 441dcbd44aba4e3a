// Stand-in for Google UMP's UserMessagingPlatform: the consent form is a plain AlertDialog.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;

public class UserMessagingPlatform {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    private static final ConsentInformation consentInformation = new ConsentInformation();

    public static ConsentInformation getConsentInformation(Context context) {
        return consentInformation;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener) {
        if (consentInformation.status == ConsentInformation.ConsentStatus.UNKNOWN)
            listener.onConsentFormDismissed(new FormError("Consent information is not updated"));
        else if (consentInformation.status == ConsentInformation.ConsentStatus.REQUIRED)
            showForm(activity, listener);
        else
            listener.onConsentFormDismissed(null);
    }

    public static void showPrivacyOptionsForm(Activity activity, OnConsentFormDismissedListener listener) {
        if (consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED)
            showForm(activity, listener);
        else
            listener.onConsentFormDismissed(new FormError("Privacy options are not required"));
    }

    /**
     * Back or an outside tap closes this dialog without calling the listener, unlike the real
     * form.
     */
    private static void showForm(Activity activity, OnConsentFormDismissedListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle("Consent")
                .setPositiveButton("Consent", (d, w) -> choose(activity, "1", listener))
                .setNegativeButton("Do not consent", (d, w) -> choose(activity, "0", listener))
                .show();
    }

    /**
     * Writes only IABTCF_PurposeConsents, one digit ten times; the real form writes the full
     * IABTCF record.
     */
    private static void choose(Activity activity, String purpose, OnConsentFormDismissedListener listener) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("IABTCF_PurposeConsents", purpose.repeat(10)).apply();
        consentInformation.status = ConsentInformation.ConsentStatus.OBTAINED;
        listener.onConsentFormDismissed(null);
    }
}
