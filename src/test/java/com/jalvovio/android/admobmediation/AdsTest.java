/*
 * Drives the ad mediation plug-in from JUnit under Robolectric, inside a started
 * UnityPlayerActivity, and checks its effects mostly through what it logs: the consent each
 * network is handed, the extras on each ad request, and the lifecycle calls of the ad views. Every
 * test shares one Callbacks recorder, and the mediation and ad listeners are proxies onto it.
 * await runs the main looper until the named calls arrive. startGame resets the stored consent and
 * the plug-in's static state before each test, so no test sees what an earlier one left.
 * initialize always runs a consent info update first, then mediation.
 */
package com.jalvovio.android.admobmediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalvovio.android.AdmobUtils;
import com.jalvovio.android.umpconsent.IUmpConsentCallbacks;
import com.jalvovio.android.umpconsent.UmpConsent;
import com.google.android.ump.UserMessagingPlatform;
import com.talvavio.spades.Callbacks;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The fr-rFR qualifier sets the locale for every test, and under it consent comes back as
 * required; the test that overrides it with en-rUS gets the not-required case.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class AdsTest {
    /**
     * One recorder for the whole test: the mediation listener and every ad listener write into it,
     * so an await sees calls from any of them in the order they arrive.
     */
    private final Callbacks callbacks = new Callbacks(null);
    private ActivityController<UnityPlayerActivity> game;
    private Activity activity;
    /**
     * Written on whatever thread delivers OnMediationInitialized and read by the test thread after
     * await returns, hence volatile.
     */
    private volatile String statusWhenInitialized;

    @Before
    public void startGame() throws Exception {
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = game.get();
        // Clears the stored consent answer so each test starts with no answer on record.
        UserMessagingPlatform.getConsentInformation(activity).reset();
        // The static APS slots start null, so requests carry no APS extras unless a test sets
        // them, and the polling loop in amazonSlotsGoIntoTheFooterAndInterstitialRequests can tell
        // when the slot gets filled in.
        MLAmazonAPSManager.bannerSlot = null;
        MLAmazonAPSManager.interstitialSlot = null;
        // Test mode starts off, so adInspectorOpensOnlyInTestMode first sees the inspector fail.
        MLAdmobMediation.EnableTestMode(false);
        // _adaptersStatus is private and static (set takes a null target), so reflection clears
        // it; otherwise the status asserted after initialize could be one kept from an earlier
        // test.
        Field status = MLAdmobMediation.class.getDeclaredField("_adaptersStatus");
        status.setAccessible(true);
        status.set(null, null);
    }

    private static String logs(String tag) {
        // Messages for one tag, in log order, joined by newlines, so several log lines can be
        // checked with one string compare or endsWith.
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.joining("\n"));
    }

    // What the ad networks were told of the player's consent
    private static String networks() {
        List<String> tags = List.of("AdSettings", "AppLovinPrivacySettings", "Chartboost", "InneractiveAdManager",
                "InMobiConsent", "IronSource", "MBridgeSDK", "MetaData", "VunglePrivacySettings");
        // Keeps the log's order, not the list's, and prefixes each message with its tag, so a line
        // reads like "IronSource setConsent true".
        return ShadowLog.getLogs().stream().filter(log -> tags.contains(log.tag)).map(log -> log.tag + " " + log.msg)
                .collect(Collectors.joining("\n"));
    }

    /**
     * isRequired and isConsentGiven go straight to MLAdmobMediation.Initialize; the consent info
     * update is awaited first, so mediation starts after the consent information has been updated.
     */
    private void initialize(boolean isRequired, boolean isConsentGiven) throws Exception {
        // A separate recorder, so onInfoUpdateSuccess never mixes with the mediation and ad calls
        // checked later.
        Callbacks consent = new Callbacks(null);
        new UmpConsent().requestConsentInfoUpdate(consent.as(IUmpConsentCallbacks.class));
        consent.await("onInfoUpdateSuccess");
        MLAdmobMediation.Initialize(activity, isRequired, isConsentGiven, new IMLMediationCallbacks() {
            @Override
            public void OnMediationInitialized() {
                // Captured before the call is forwarded, so the first test can check that
                // AdaptersStatus was already filled in at that moment.
                statusWhenInitialized = MLAdmobMediation.AdaptersStatus();
                callbacks.as(IMLMediationCallbacks.class).OnMediationInitialized();
            }

            @Override
            public void onAdInspectorFailedToOpen(String message) {
                callbacks.as(IMLMediationCallbacks.class).onAdInspectorFailedToOpen(message);
            }
        });
        // Runs the main looper until the forwarded OnMediationInitialized is recorded, or fails
        // after five seconds.
        callbacks.await("OnMediationInitialized");
    }

    private IMLAdCallback adCallback() {
        // A proxy that records each IMLAdCallback call as its method name followed by its
        // arguments, such as "onPaidEvent 1 1000 USD".
        return callbacks.as(IMLAdCallback.class);
    }

    @Test
    public void mediationHandsGdprConsentToTheNetworksWhereConsentIsRequired() throws Exception {
        initialize(true, true);
        // AdaptersStatus numbers each adapter from #1, with indented Description and Latency
        // lines, and ends each line with the platform line separator.
        assertEquals("the status is kept before the game hears of it",
                "#1: com.google.ads.mediation.admob.AdMobAdapter" + System.lineSeparator() + "  Description: Ready"
                        + System.lineSeparator() + "  Latency: 0" + System.lineSeparator(), statusWhenInitialized);
        assertTrue(MLAdmobMediation.IsConsentGiven());
        assertEquals("23.6.0", MLAdmobMediation.AdmobSDKVersion());
        assertEquals("1.3.1", MLAdmobMediation.ImplementationVersion());
        // With consent required and given, each network gets a GDPR consent setter, unlike the
        // do-not-sell setters in the en-rUS test.
        assertEquals("""
                AdSettings setDataProcessingOptions []
                AppLovinPrivacySettings setHasUserConsent true
                AppLovinPrivacySettings setIsAgeRestrictedUser false
                Chartboost addDataUseConsent GDPR[consent=BEHAVIORAL]
                InneractiveAdManager setGdprConsent true
                InMobiConsent updateGDPRConsent {"gdpr_consent_available":true,"gdpr":"1"}
                IronSource setConsent true
                MBridgeSDK setConsentStatus 1
                MetaData commit {gdpr.consent=true}
                VunglePrivacySettings setGDPRStatus true 1.0.0""", networks());

        // Clears the log so that networks() below shows only what the new consent update sends.
        ShadowLog.clear();
        // Required but refused: the arguments follow the same order as isRequired and
        // isConsentGiven in Initialize.
        AdmobMediationConsentUtil.updateConsent(activity, true, false);
        assertTrue("GDPR applies though the player refuses", networks()
                .contains("InMobiConsent updateGDPRConsent {\"gdpr_consent_available\":false,\"gdpr\":\"1\"}"));
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void withoutConsentElsewhereCcpaSettersAndNonPersonalisedRequests() throws Exception {
        // Neither required nor given, so the networks get privacy setters such as setDoNotSell and
        // setUSPrivacyString instead of GDPR ones.
        initialize(false, false);
        assertFalse(MLAdmobMediation.IsConsentGiven());
        assertEquals("""
                AdSettings setDataProcessingOptions [LDU] 0 0
                AppLovinPrivacySettings setDoNotSell true
                Chartboost addDataUseConsent CCPA[consent=OPT_OUT_SALE]
                InneractiveAdManager setUSPrivacyString 1YYN
                IronSource setMetaData do_not_sell=true
                MBridgeSDK setDoNotTrackStatus true
                MetaData commit {privacy.consent=false}
                VunglePrivacySettings setCCPAStatus false""", networks());

        // Loading an interstitial logs its request under AdRequest, with the extras sent to each
        // adapter.
        new MLAdmobInterstitial(activity, "inter", adCallback()).Load();
        // Both adapters get npa=1, asking for non-personalised ads.
        assertEquals("ad unit inter extras {com.google.ads.mediation.admob.AdMobAdapter=Bundle[{npa=1}], "
                + "com.ad4game.admobadapter.AdmobCustomEventManager=Bundle[{npa=1}]}", logs("AdRequest"));
    }

    @Test
    public void adInspectorOpensOnlyInTestMode() throws Exception {
        initialize(true, true);
        // Outside test mode, opening the inspector reports onAdInspectorFailedToOpen, with the
        // AdError's code and message recorded as one call.
        MLAdmobMediation.openAdInspector(activity);
        callbacks.await("onAdInspectorFailedToOpen AdError 0: The ad inspector opens only on test devices");

        // A fixed ANDROID_ID gives a known test device id, and EnableTestMode logs it as
        // AdmobUtils.md5 of that id.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5eed");
        MLAdmobMediation.EnableTestMode(true);
        assertTrue(logs("MobileAds").endsWith("test device ids [" + AdmobUtils.md5("5eed") + "]"));
        // Counts the calls so far; after opening the inspector in test mode and running the looper
        // for 200 ms the count must stay the same, so no failure callback came.
        int count = callbacks.calls.size();
        MLAdmobMediation.openAdInspector(activity);
        Callbacks.runMainLooper(200);
        assertEquals(count, callbacks.calls.size());
    }

    @Test
    public void amazonSlotsGoIntoTheFooterAndInterstitialRequests() throws Exception {
        // With both slots empty nothing is logged under AdRegistration.
        MLAdmobMediation.InitializeAmazonAPS(activity, "app-key", "", "", true, null, false);
        assertEquals("no slot, no APS", "", logs("AdRegistration"));

        MLAdmobMediation.InitializeAmazonAPS(activity, "app-key", "banner-slot", "inter-slot", true, "https://spades", true);
        // The slots are set after the call returns, so the test polls every 10 ms until the
        // interstitial slot appears.
        while (MLAmazonAPSManager.interstitialSlot == null)
            Thread.sleep(10);
        MLAdmobFooter footer = new MLAdmobFooter();
        footer.Initialize(activity, "footer", adCallback(), false);
        footer.Load();
        new MLAdmobInterstitial(activity, "inter", adCallback()).Load();
        String[] requests = logs("AdRequest").split("\n");
        // The banner slot's extras carry the 320 by 50 banner size along with the slot name.
        assertTrue(requests[0].startsWith("ad unit footer extras {com.amazon.admob_adapter.APSAdMobCustomBannerEvent="
                + "Bundle[{height=50, slot=banner-slot, width=320}]"));
        assertTrue(requests[1].startsWith("ad unit inter extras {"
                + "com.amazon.admob_adapter.APSAdMobCustomInterstitialEvent=Bundle[{slot=inter-slot}]"));
    }

    @Test
    public void footerLoadsShowsHidesMovesAndFollowsTheActivity() throws Exception {
        MLAdmobFooter footer = new MLAdmobFooter();
        // With true as the last argument the footer is visible right after Load, with no Show
        // call, as the checks below require.
        footer.Initialize(activity, "footer", adCallback(), true);
        footer.Load();
        // Load alone brings the loaded, impression, paid event and opened calls.
        callbacks.await("onAdLoaded", "onAdImpressionRecorded", "onPaidEvent 1 1000 USD", "onAdOpened");
        // _adView is read directly to check its visibility and its layout parameters in the parent
        // FrameLayout.
        View adView = footer._adView;
        assertTrue(footer.IsLoaded());
        assertEquals(View.VISIBLE, adView.getVisibility());
        assertEquals(320, footer.GetWidthInPixels(), 0);
        // Sizes are compared with a delta of 0, so they must match exactly.
        assertEquals(70, footer.GetHeightInPixels(), 0);
        assertEquals("com.google.ads.mediation.admob.AdMobAdapter", footer.GetMediationAdapterClassName());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) adView.getLayoutParams();
        // The footer starts at bottom centre.
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, params.gravity);

        footer.SetPositionTop();
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) adView.getLayoutParams()).gravity);
        // An explicit position switches the gravity to top left and turns x and y into margins: x
        // of -5 becomes 0, y of 40 stays 40.
        footer.SetPosition(-5, 40);
        params = (FrameLayout.LayoutParams) adView.getLayoutParams();
        assertEquals(Gravity.TOP | Gravity.LEFT, params.gravity);
        assertEquals("kept within the safe insets", 0, params.leftMargin);
        assertEquals(40, params.topMargin);

        // A click on the view is reported as onAdClicked; Hide then reports onAdClosed and sets
        // GONE, and Show sets VISIBLE again.
        adView.performClick();
        callbacks.await("onAdClicked");
        footer.Hide();
        callbacks.await("onAdClosed");
        assertEquals(View.GONE, adView.getVisibility());
        footer.Show();
        assertEquals(View.VISIBLE, adView.getVisibility());

        // Pausing the activity logs pause for the ad view; resuming logs resume and also onPause
        // then onResume under a mediated network's tag.
        game.pause();
        assertTrue(logs("AdView").endsWith("pause"));
        game.resume();
        assertTrue(logs("IronSource").endsWith("onPause\nonResume"));
        assertTrue(logs("AdView").endsWith("pause\nresume"));

        // Destroy removes the view from its parent.
        footer.Destroy();
        assertNull(adView.getParent());
    }

    @Test
    public void mrecIsAMediumRectangleAtTheTopAndReportsFailures() throws Exception {
        MLAdmobMrec mrec = new MLAdmobMrec();
        // With false as the last argument, only onAdLoaded is awaited before checking size and
        // place.
        mrec.Initialize(activity, "mrec", adCallback(), false);
        mrec.Load();
        callbacks.await("onAdLoaded");
        // The medium rectangle is 300 by 250 and sits at top centre.
        assertEquals(300, mrec.GetWidthInPixels(), 0);
        assertEquals(250, mrec.GetHeightInPixels(), 0);
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                ((FrameLayout.LayoutParams) mrec._adView.getLayoutParams()).gravity);

        MLAdmobMrec failing = new MLAdmobMrec();
        // An empty ad unit id makes the load fail, reported as onAdFailedToLoad with its message.
        failing.Initialize(activity, "", adCallback(), false);
        failing.Load();
        callbacks.await("onAdFailedToLoad Invalid ad unit id");
        assertFalse(failing.IsLoaded());
    }

    @Test
    public void interstitialLoadsShowsAndCloses() throws Exception {
        MLAdmobInterstitial interstitial = new MLAdmobInterstitial(activity, "inter", adCallback());
        // Show returns false while nothing is loaded and true once an ad is.
        assertFalse("nothing loaded", interstitial.Show());
        interstitial.Load();
        callbacks.await("onAdLoaded");
        assertTrue(interstitial.IsLoaded());
        assertTrue(interstitial.Show());
        callbacks.await("onAdOpened", "onAdImpressionRecorded", "onPaidEvent 1 1000 USD");
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0).performClick();
        // Dismissing the dialog closes the ad, and the click on its content just before yields
        // onAdClicked.
        ShadowDialog.getLatestDialog().dismiss();
        callbacks.await("onAdClicked", "onAdClosed");
        // Showing uses the interstitial up: once closed it is no longer loaded.
        assertFalse(interstitial.IsLoaded());
    }

    @Test
    public void rewardedGrantsTheRewardBeforeItCloses() throws Exception {
        MLAdmobRewarded rewarded = new MLAdmobRewarded(activity, "rewarded", callbacks.as(IMLRewardAdCallback.class));
        assertFalse(rewarded.Show());
        rewarded.Load();
        callbacks.await("onAdLoaded");
        assertTrue(rewarded.IsLoaded());
        assertTrue(rewarded.Show());
        callbacks.await("onAdOpened", "onAdImpressionRecorded", "onPaidEvent 1 1000 USD");
        ShadowDialog.getLatestDialog().dismiss();
        // await returns a copy of every call so far, so the order of two calls can be compared.
        List<String> calls = callbacks.await("onUserEarnedReward", "onAdClosed");
        // The reward must be recorded before onAdClosed.
        assertTrue(calls.indexOf("onUserEarnedReward") < calls.indexOf("onAdClosed"));
        assertFalse(rewarded.IsLoaded());
    }

    @Test
    public void utilsPositionCodesPrivacyStringAndMd5() throws Exception {
        int[] gravities = {Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT,
                Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.RIGHT, Gravity.CENTER};
        // Codes run from -1 to 6, and gravities[code + 1] holds the expected value: -1 gives top
        // left, 1 bottom centre, 6 centre.
        for (int code = -1; code <= 6; code++)
            assertEquals(gravities[code + 1], MLAdmobUtils.GetLayoutGravityForPositionCode(code));
        // A code past 6 is rejected.
        assertThrows(IllegalArgumentException.class, () -> MLAdmobUtils.GetLayoutGravityForPositionCode(7));

        // With no IABUSPrivacy_String stored, 1YNN is returned; once a value is stored in the
        // default shared preferences, that value is returned.
        assertEquals("1YNN", MLAdmobUtils.GetCCPAString(activity));
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABUSPrivacy_String", "1YYN").commit();
        assertEquals("1YYN", MLAdmobUtils.GetCCPAString(activity));

        // The MD5 comes back as 32 uppercase hex digits.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", AdmobUtils.md5("abc"));
    }
}
