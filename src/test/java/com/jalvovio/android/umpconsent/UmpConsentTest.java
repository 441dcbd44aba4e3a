/*
 * Checks UmpConsent against the UMP library under Robolectric: the status an info update yields
 * for each locale, the consent and privacy options forms, the Firebase consent each answer
 * produces, test device setup, and reset. Forms appear as AlertDialogs; click presses a button and
 * then runs the main looper. Firebase consent is read back from what is logged under the
 * FirebaseAnalytics tag. An info update must come before a form, as the failure cases show.
 */
package com.jalvovio.android.umpconsent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.ump.ConsentInformation.ConsentStatus;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalvovio.android.AdmobUtils;
import com.talvavio.spades.Callbacks;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class UmpConsentTest {
    /**
     * Records every IUmpConsentCallbacks call as its name and arguments, for all listeners in a
     * test.
     */
    private final Callbacks callbacks = new Callbacks(null);
    private UmpConsent consent;

    @Before
    public void startGame() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // Clears any stored consent so each test begins with no answer on record.
        UserMessagingPlatform.getConsentInformation(UnityPlayer.currentActivity).reset();
        consent = new UmpConsent();
    }

    private IUmpConsentCallbacks listener() {
        return callbacks.as(IUmpConsentCallbacks.class);
    }

    private static void click(int button) {
        // Idling the main looper after the click lets whatever the button posts run before the
        // test asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> firebaseConsent() {
        // One entry per setConsent logged, in order, so a second answer adds to the list rather
        // than replacing the first.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg).toList();
    }

    private static String all(String status) {
        // The same status for all four consent types, so all("GRANTED") gives setConsent
        // {AD_STORAGE=GRANTED, ...} with each type granted.
        return "setConsent {AD_STORAGE=" + status + ", ANALYTICS_STORAGE=" + status + ", AD_USER_DATA=" + status
                + ", AD_PERSONALIZATION=" + status + "}";
    }

    @Test
    public void updateInTheEeaRequiresConsent() throws Exception {
        consent.requestConsentInfoUpdate(listener());
        callbacks.await("onInfoUpdateSuccess");
        assertEquals(ConsentStatus.REQUIRED, consent.getConsentStatus());
        assertFalse(consent.canRequestAds());
        assertTrue(consent.arePrivacyOptionsRequired());
        // A null listener is accepted: the test passes as long as this call does not throw.
        consent.requestConsentInfoUpdate(null);
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void updateElsewhereNeedsNoConsentAndNoForm() throws Exception {
        consent.requestConsentInfoUpdate(listener());
        callbacks.await("onInfoUpdateSuccess");
        assertEquals(ConsentStatus.NOT_REQUIRED, consent.getConsentStatus());
        assertTrue(consent.canRequestAds());
        assertFalse(consent.arePrivacyOptionsRequired());
        // With consent not required, the form call succeeds without showing any dialog.
        consent.loadAndShowConsentFormIfRequired(listener());
        callbacks.await("onLoadAndShowSuccess");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void consentFormGrantsFirebaseConsentAndFailsBeforeAnyUpdate() throws Exception {
        // Without an info update, the form fails at once with this message.
        consent.loadAndShowConsentFormIfRequired(listener());
        callbacks.await("onLoadAndShowFailure Consent information is not updated");

        consent.requestConsentInfoUpdate(listener());
        callbacks.await("onInfoUpdateSuccess");
        consent.loadAndShowConsentFormIfRequired(listener());
        // Accepting the form sets the status to OBTAINED and sends one setConsent with all four
        // types granted.
        click(AlertDialog.BUTTON_POSITIVE);
        callbacks.await("onLoadAndShowSuccess");
        assertEquals(ConsentStatus.OBTAINED, consent.getConsentStatus());
        assertEquals(List.of(all("GRANTED")), firebaseConsent());
    }

    @Test
    public void privacyOptionsFormFailsBeforeConsentThenDeniesFirebaseConsent() throws Exception {
        // Before consent is given, privacy options are not required, so this form fails.
        consent.showPrivacyOptionsForm(listener());
        callbacks.await("onShowFormFailure Privacy options are not required");

        consent.requestConsentInfoUpdate(listener());
        consent.loadAndShowConsentFormIfRequired(listener());
        click(AlertDialog.BUTTON_POSITIVE);
        callbacks.await("onLoadAndShowSuccess");
        consent.showPrivacyOptionsForm(listener());
        // Refusing in the privacy options form adds a second setConsent, this time with every type
        // denied.
        click(AlertDialog.BUTTON_NEGATIVE);
        callbacks.await("onShowFormSuccess");
        assertEquals(List.of(all("GRANTED"), all("DENIED")), firebaseConsent());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void purposesTurnIntoFirebaseConsent() throws Exception {
        // resolveConsentStatusMap is private and static, so it is reached through reflection and
        // invoked with a null target.
        Method resolve = UmpConsent.class.getDeclaredMethod("resolveConsentStatusMap", String.class);
        resolve.setAccessible(true);
        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> map =
                (Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus>) resolve.invoke(null, "0110111111");
        assertEquals("{AD_STORAGE=DENIED, ANALYTICS_STORAGE=DENIED, AD_USER_DATA=GRANTED, AD_PERSONALIZATION=DENIED}",
                map.toString());
        // With "111", AD_PERSONALIZATION is the one type denied, since it depends on a digit
        // beyond the third.
        assertEquals("missing purposes are denied", "{AD_STORAGE=GRANTED, ANALYTICS_STORAGE=GRANTED, AD_USER_DATA=GRANTED, "
                + "AD_PERSONALIZATION=DENIED}", resolve.invoke(null, "111").toString());
    }

    @Test
    public void testDeviceSendsItsHashedId() throws Exception {
        // With no ANDROID_ID set, asking for a test device has no effect.
        consent.setTestDevice(true);
        assertFalse("no device id, no test device", consent.isTestDeviceEnabled());

        Settings.Secure.putString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID, "5eed");
        consent.setTestDevice(true);
        assertTrue(consent.isTestDeviceEnabled());
        // The first ConsentInformation log records the request: not under age, with the MD5 of the
        // device id as the only test device.
        consent.requestConsentInfoUpdate(listener());
        assertEquals("requestConsentInfoUpdate underAge=false testDevices=[" + AdmobUtils.md5("5eed") + "]",
                ShadowLog.getLogsForTag("ConsentInformation").get(0).msg);
    }

    @Test
    public void resetAsksFirstUnlessTheDeviceIsATestDevice() throws Exception {
        Settings.Secure.putString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID, "5eed");
        consent.requestConsentInfoUpdate(listener());
        // On a device that is not a test device, reset first asks in a dialog titled UMP Consent,
        // with No and Yes buttons.
        consent.reset();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("UMP Consent", shadowOf(alert).getTitle());
        assertEquals("No", alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Answering No leaves the status REQUIRED and test mode off.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(ConsentStatus.REQUIRED, consent.getConsentStatus());
        assertFalse(consent.isTestDeviceEnabled());

        consent.reset();
        assertEquals("Yes", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Answering Yes turns test mode on and resets the status to UNKNOWN.
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(consent.isTestDeviceEnabled());
        assertEquals(ConsentStatus.UNKNOWN, consent.getConsentStatus());

        consent.requestConsentInfoUpdate(listener());
        // Forgets earlier dialogs, so the null check below sees only a dialog this reset shows.
        ShadowAlertDialog.reset();
        // The device is now a test device, so reset clears the status without asking.
        consent.reset();
        assertNull("a test device resets at once", ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(ConsentStatus.UNKNOWN, consent.getConsentStatus());
    }
}
