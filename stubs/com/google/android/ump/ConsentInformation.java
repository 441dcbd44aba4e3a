// Stand-in for Google UMP's ConsentInformation: the consent status of this process, told by the locale's country.
package com.google.android.ump;

import android.app.Activity;
import android.util.Log;

import java.util.Set;

public class ConsentInformation {
    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    // The EEA, the United Kingdom and Switzerland
    private static final Set<String> CONSENT_COUNTRIES = Set.of("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI",
            "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO", "GB", "CH");

    volatile int status = ConsentStatus.UNKNOWN;

    public int getConsentStatus() {
        return status;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        Log.d("ConsentInformation", "requestConsentInfoUpdate " + params);
        // Decided once from the locale's country and kept only in memory; the real UMP asks
        // Google's servers, stores the result and can call onFailure, which this never does.
        if (status == ConsentStatus.UNKNOWN) {
            String country = activity.getResources().getConfiguration().getLocales().get(0).getCountry();
            status = CONSENT_COUNTRIES.contains(country) ? ConsentStatus.REQUIRED : ConsentStatus.NOT_REQUIRED;
        }
        onSuccess.onConsentInfoUpdateSuccess();
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        if (status == ConsentStatus.REQUIRED || status == ConsentStatus.OBTAINED)
            return PrivacyOptionsRequirementStatus.REQUIRED;
        return status == ConsentStatus.NOT_REQUIRED ? PrivacyOptionsRequirementStatus.NOT_REQUIRED
                : PrivacyOptionsRequirementStatus.UNKNOWN;
    }

    public boolean canRequestAds() {
        return status == ConsentStatus.OBTAINED || status == ConsentStatus.NOT_REQUIRED;
    }

    public void reset() {
        status = ConsentStatus.UNKNOWN;
    }
}
