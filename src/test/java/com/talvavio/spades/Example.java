/*
 * Runs the plug-ins' whole sequence once, in the order a game's scripts call them: start the hang
 * and exception reporters, update consent and accept the form, start mediation with the result,
 * then load and show a footer, an interstitial and a rewarded ad. Each stage has its own
 * Callbacks, printing under its own name. Each step waits for its callbacks before the next one
 * starts, so the printed lines read as a transcript.
 */
package com.talvavio.spades;

import android.app.AlertDialog;

import com.jalvovio.android.admobmediation.IMLAdCallback;
import com.jalvovio.android.admobmediation.IMLMediationCallbacks;
import com.jalvovio.android.admobmediation.IMLRewardAdCallback;
import com.jalvovio.android.admobmediation.MLAdmobFooter;
import com.jalvovio.android.admobmediation.MLAdmobInterstitial;
import com.jalvovio.android.admobmediation.MLAdmobMediation;
import com.jalvovio.android.admobmediation.MLAdmobRewarded;
import com.jalvovio.android.umpconsent.IUmpConsentCallbacks;
import com.jalvovio.android.umpconsent.UmpConsent;
import com.tordavan.ANRWatchCat;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Does Unity's part and no more: starts the game's activity, then calls the plug-ins as the game's scripts do,
 * printing each callback that comes back. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class Example {
    @Test
    public void play() throws Exception {
        // Each plug-in below is handed UnityPlayer.currentActivity, so the activity is set up
        // before anything else.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        Callbacks consentCallbacks = new Callbacks("consent");

        // Both reporters write JSON reports under target, tagged with the build's version name.
        ANRWatchCat.initJUE(1, 16, 1, 0, 1, "target/jue-report.json", BuildConfig.VERSION_NAME);
        ANRWatchCat.initAnr(5, 1, 1, 16, 1, 0, 1, "target/anr-report.json", BuildConfig.VERSION_NAME);
        ANRWatchCat.enable(1);
        // This info goes into any report written from here on.
        ANRWatchCat.setInfo("lobby");

        UmpConsent consent = new UmpConsent();
        consent.requestConsentInfoUpdate(consentCallbacks.as(IUmpConsentCallbacks.class));
        // The form is requested only after the update succeeds, because before it the form call
        // fails.
        consentCallbacks.await("onInfoUpdateSuccess");
        consent.loadAndShowConsentFormIfRequired(consentCallbacks.as(IUmpConsentCallbacks.class));
        System.out.println("The player consents in the form");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        consentCallbacks.await("onLoadAndShowSuccess");

        Callbacks mediationCallbacks = new Callbacks("mediation");
        // canRequestAds, read after the form, decides whether mediation starts with consent given.
        MLAdmobMediation.Initialize(UnityPlayer.currentActivity, true, consent.canRequestAds(),
                mediationCallbacks.as(IMLMediationCallbacks.class));
        mediationCallbacks.await("OnMediationInitialized");
        System.out.println("Adapters: " + MLAdmobMediation.AdaptersStatus());

        Callbacks footerCallbacks = new Callbacks("footer");
        MLAdmobFooter footer = new MLAdmobFooter();
        footer.Initialize(UnityPlayer.currentActivity, "footer-unit", footerCallbacks.as(IMLAdCallback.class), true);
        footer.Load();
        // Show is called right after Load, and the await below holds the run until the ad has
        // loaded and opened.
        footer.Show();
        footerCallbacks.await("onAdLoaded", "onAdOpened", "onPaidEvent 1 1000 USD");

        Callbacks interstitialCallbacks = new Callbacks("interstitial");
        MLAdmobInterstitial interstitial = new MLAdmobInterstitial(UnityPlayer.currentActivity, "interstitial-unit",
                interstitialCallbacks.as(IMLAdCallback.class));
        interstitial.Load();
        interstitialCallbacks.await("onAdLoaded");
        // Show is called only once onAdLoaded has arrived.
        interstitial.Show();
        interstitialCallbacks.await("onAdOpened", "onAdImpressionRecorded", "onPaidEvent 1 1000 USD");
        System.out.println("The player closes the interstitial");
        // Dismissing the dialog that holds the ad closes it.
        ShadowDialog.getLatestDialog().dismiss();
        interstitialCallbacks.await("onAdClosed");

        Callbacks rewardedCallbacks = new Callbacks("rewarded");
        MLAdmobRewarded rewarded = new MLAdmobRewarded(UnityPlayer.currentActivity, "rewarded-unit",
                rewardedCallbacks.as(IMLRewardAdCallback.class));
        rewarded.Load();
        rewardedCallbacks.await("onAdLoaded");
        rewarded.Show();
        rewardedCallbacks.await("onAdOpened", "onAdImpressionRecorded", "onPaidEvent 1 1000 USD");
        System.out.println("The player watches the rewarded ad and closes it");
        ShadowDialog.getLatestDialog().dismiss();
        // Both the reward and the close arrive after the dismissal.
        rewardedCallbacks.await("onUserEarnedReward", "onAdClosed");

        // The watcher stops after its current round, which the main thread still answers
        ANRWatchCat.disable();
        Callbacks.runMainLooper(3000);
        System.out.println("Done");
    }
}
