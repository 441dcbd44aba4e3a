/*
 * Wraps the UMP consent SDK for the current Unity activity: it fetches consent info, shows the
 * consent and privacy-options forms, and reports each outcome to an IUmpConsentCallbacks listener
 * on a newly started thread. The shared params field, rebuilt by setTestDevice, is what
 * requestConsentInfoUpdate sends, so test-device mode must be set before an update for it to
 * apply. After a form completes without error, updateFirebaseConsent reads the stored IAB TCF
 * purpose-consent string and maps its first four purposes onto Firebase Analytics consent types.
 */
package com.jalvovio.android.umpconsent;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jalvovio.android.AdmobUtils;
import com.jalvovio.android.nativeplugins.IAlertResponseListener;
import com.jalvovio.android.nativeplugins.NativeAlert;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.UnityPlayer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class UmpConsent {
    /**
     * Default SharedPreferences key for the IAB TCF purpose-consent string, one '1' or '0'
     * character per purpose in purpose order.
     */
    private static final String PurposeConsentsPrefKey = "IABTCF_PurposeConsents";

    private static final String TAG = "CONSENT";
    /**
     * Obtained once, from the Unity activity current at construction time.
     */
    private final ConsentInformation consentInformation;
    /**
     * Only changes after params have been rebuilt for the new mode.
     */
    private boolean isTestDeviceEnabled;
    /**
     * Sent by every requestConsentInfoUpdate call; setTestDevice replaces it with a newly built
     * instance rather than editing it.
     */
    private ConsentRequestParameters params;

    public UmpConsent() {
        consentInformation = UserMessagingPlatform.getConsentInformation(UnityPlayer.currentActivity);
        params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();
    }

    public int getConsentStatus() {
        return consentInformation.getConsentStatus();
    }

    /**
     * Success and failure are each forwarded to the listener on a new thread; with a null listener
     * both outcomes are dropped.
     */
    public void requestConsentInfoUpdate(IUmpConsentCallbacks listener) {
        consentInformation.requestConsentInfoUpdate(
                UnityPlayer.currentActivity,
                params,
                () -> {
                    if (listener != null) {
                        new Thread(listener::onInfoUpdateSuccess).start();
                    }
                },
                (e) -> {
                    if (listener != null) {
                        new Thread(() -> listener.onInfoUpdateFailure(e.getMessage())).start();
                    }
                });
    }

    /**
     * Posts to the UI thread before showing the form. On success, updateFirebaseConsent runs
     * before the onLoadAndShowSuccess thread is started.
     */
    public void loadAndShowConsentFormIfRequired(IUmpConsentCallbacks listener) {
        UnityPlayer.currentActivity.runOnUiThread(() ->
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                        UnityPlayer.currentActivity,(e) -> {
                            // A null listener returns here, before updateFirebaseConsent, so
                            // Firebase consent is not synced either.
                            if (listener == null) return;
                            if (e != null)
                                new Thread(() -> listener.onLoadAndShowFailure(e.getMessage())).start();
                            else {
                                updateFirebaseConsent();
                                new Thread(listener::onLoadAndShowSuccess).start();
                            }
                        }
                )
        );
    }

    /**
     * Same flow as loadAndShowConsentFormIfRequired, but for the privacy-options form, reporting
     * through the onShowForm callbacks.
     */
    public void showPrivacyOptionsForm(IUmpConsentCallbacks listener) {
        UnityPlayer.currentActivity.runOnUiThread(() ->
                UserMessagingPlatform.showPrivacyOptionsForm(
                        UnityPlayer.currentActivity, (e) -> {
                            // As above, a null listener also skips the Firebase consent sync.
                            if (listener == null) return;
                            if (e != null)
                                new Thread(() -> listener.onShowFormFailure(e.getMessage())).start();
                            else {
                                updateFirebaseConsent();
                                new Thread(listener::onShowFormSuccess).start();
                            }
                        }));
    }

    public void setTestDevice(boolean enabled) {
        // An unchanged mode returns early, so repeated calls don't rebuild params.
        if (isTestDeviceEnabled == enabled) return;
        if (enabled) {
            String testDeviceId;
            try {
                testDeviceId = AdmobUtils.getTestDeviceId();
            } catch (Exception e) {
                params = new ConsentRequestParameters
                        .Builder()
                        .setTagForUnderAgeOfConsent(false)
                        .build();
                return;
            }
            // Registers the hashed id so UMP treats this device as a test device.
            ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(UnityPlayer.currentActivity)
                    .addTestDeviceHashedId(testDeviceId)
                    .build();
            params = new ConsentRequestParameters
                    .Builder()
                    .setConsentDebugSettings(debugSettings)
                    .build();
        } else {
            params = new ConsentRequestParameters
                    .Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();
        }
        isTestDeviceEnabled = enabled;
    }

    public boolean arePrivacyOptionsRequired() {
        return consentInformation.getPrivacyOptionsRequirementStatus() ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public boolean canRequestAds() {
        return consentInformation.canRequestAds();
    }

    public boolean isTestDeviceEnabled() {
        return isTestDeviceEnabled;
    }

    /**
     * Clears stored consent directly in test-device mode. Otherwise it asks through a native alert
     * and, on Yes, enables test-device mode and then resets. No leaves everything unchanged, and
     * no neutral button is passed.
     */
    public void reset() {
        if (isTestDeviceEnabled) {
            consentInformation.reset();
        } else {
            NativeAlert.showAlert(UnityPlayer.currentActivity, new IAlertResponseListener(){
                        @Override
                        public void onPositiveResponse() {
                            setTestDevice(true);
                            consentInformation.reset();
                        }
                        @Override
                        public void onNegativeResponse() { }
                        @Override
                        public void onNeutralResponse() { }
            }, "UMP Consent",
                    "Trying to reset the consent information requires setting the device as a test device.\r " +
                            "Do you want to continue?",
                    UnityPlayer.currentActivity.getString(com.unity3d.player.R.string.yes),
                    UnityPlayer.currentActivity.getString(com.unity3d.player.R.string.no), null);
        }
    }

    private void updateFirebaseConsent() {
        // Only OBTAINED status syncs Firebase; otherwise Firebase keeps whatever consent it
        // already had.
        if (consentInformation.getConsentStatus() != ConsentInformation.ConsentStatus.OBTAINED) return;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
        // An absent key yields the empty string, which the padding below turns into "0000", all
        // denied.
        final String purposesString = prefs.getString(PurposeConsentsPrefKey, "");

        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> statusMap = resolveConsentStatusMap(purposesString);
        FirebaseAnalytics.getInstance(UnityPlayer.currentActivity).setConsent(statusMap);
    }

    private static Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> resolveConsentStatusMap(String purposesString) {
        // Missing purposes are padded with '0' so they count as denied
        if (purposesString.length() < 4) {
            // For example, "1" becomes "1000", so charAt(0) through charAt(3) below never go out
            // of range.
            purposesString = purposesString + String.join("", Collections.nCopies(4 - purposesString.length(), "0"));
        }

        Log.d(TAG, "PurposeConsents string: " + purposesString);
        Log.d(TAG, "PurposeConsent 1: " + resolveChars(purposesString.charAt(0)));
        Log.d(TAG, "PurposeConsent 2: " + resolveChars(purposesString.charAt(1)));
        Log.d(TAG, "PurposeConsent 3: " + resolveChars(purposesString.charAt(2)));
        Log.d(TAG, "PurposeConsent 4: " + resolveChars(purposesString.charAt(3)));

        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> map =
                new EnumMap<>(FirebaseAnalytics.ConsentType.class);

        // Purpose 1 drives both storage types, purpose 2 drives ad user data, and purposes 3 and 4
        // must both be granted for personalization. For example, "1101" grants AD_STORAGE,
        // ANALYTICS_STORAGE and AD_USER_DATA, but denies AD_PERSONALIZATION because purpose 3 is
        // '0'.
        map.put(FirebaseAnalytics.ConsentType.AD_STORAGE,
                resolveChars(purposesString.charAt(0)));
        map.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE,
                resolveChars(purposesString.charAt(0)));
        map.put(FirebaseAnalytics.ConsentType.AD_USER_DATA,
                resolveChars(purposesString.charAt(1)));
        map.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION,
                resolveChars(purposesString.charAt(2), purposesString.charAt(3)));

        return map;
    }

    /**
     * Returns DENIED as soon as any character is '0'. Any other character, including '1' or an
     * unexpected value, counts as granted, as does an empty argument list.
     */
    private static FirebaseAnalytics.ConsentStatus resolveChars(Character... chars){
        for (var c : chars) {
            if (c.equals('0'))
                return FirebaseAnalytics.ConsentStatus.DENIED;
        }
        return FirebaseAnalytics.ConsentStatus.GRANTED;
    }
}
