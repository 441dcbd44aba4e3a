/*
 * Pushes one consent decision to each mediated ad network SDK. updateConsent first sets the
 * Audience Network data processing options: an empty list when applies or consentAllowed is true,
 * otherwise "LDU". It then reads the User Messaging Platform consent status. A NOT_REQUIRED status
 * routes to the US privacy settings, and every other status routes to the GDPR settings. Each
 * branch writes the same two flags to every network through that network's own API.
 */
package com.jalvovio.android.admobmediation;

import android.app.Activity;
import android.util.Log;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.privacy.model.CCPA;
import com.chartboost.sdk.privacy.model.GDPR;
import com.facebook.ads.AdSettings;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.ads.mediation.inmobi.InMobiConsent;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.ironsource.mediationsdk.IronSource;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.player.UnityPlayer;
import com.vungle.ads.VunglePrivacySettings;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdmobMediationConsentUtil
{
    public static void updateConsent(Activity activity, boolean applies, boolean consentAllowed)
    {
        Log.d("ADS", "updateConsent: " + consentAllowed);

        if(applies || consentAllowed)
        {
            AdSettings.setDataProcessingOptions(new String[] {});
        }
        else
        {
            AdSettings.setDataProcessingOptions(new String[] { "LDU" }, 0, 0);
        }

        // The status is read through UnityPlayer.currentActivity, not through the activity
        // argument.
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(UnityPlayer.currentActivity);
        if(consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED)
        {
            updateCcpaConsent(activity, applies, consentAllowed);
        }
        else
        {
            updateGdprConsent(activity, applies, consentAllowed);
        }
    }

    private static void updateGdprConsent(Activity activity, boolean applies, boolean consentAllowed)
    {
        // AppLovin
        AppLovinPrivacySettings.setHasUserConsent(consentAllowed, activity);
        // The age-restricted flag is always sent as false, whatever the inputs.
        AppLovinPrivacySettings.setIsAgeRestrictedUser(false, activity);

        // Chartboost
        Chartboost.addDataUseConsent(activity, new GDPR(consentAllowed ? GDPR.GDPR_CONSENT.BEHAVIORAL : GDPR.GDPR_CONSENT.NON_BEHAVIORAL));

        // Fyber
        InneractiveAdManager.setGdprConsent(consentAllowed);

        // InMobi
        JSONObject gdprConsentIABStandardOptions = new JSONObject();
        try
        {
            // A JSONException is swallowed, so InMobi receives whatever keys were already put.
            gdprConsentIABStandardOptions.put("gdpr_consent_available", consentAllowed);
            gdprConsentIABStandardOptions.put("gdpr", applies ? "1": "0");
        }
        catch (JSONException ignored){}
        InMobiConsent.updateGDPRConsent(gdprConsentIABStandardOptions);

        // IronSource
        IronSource.setConsent(consentAllowed);

        // Mintegral
        MBridgeSDKFactory.getMBridgeSDK().setConsentStatus(activity, consentAllowed? 1 : 0);

        // Unity
        MetaData gdprMetaData = new MetaData(activity);
        gdprMetaData.set("gdpr.consent", consentAllowed);
        gdprMetaData.commit();

        // Vungle
        VunglePrivacySettings.setGDPRStatus(consentAllowed, "1.0.0");
    }

    private static void updateCcpaConsent(Activity activity, boolean applies, boolean consentAllowed)
    {
        // IAB US Privacy string
        String ccpaPrivacyString = applies? "1---" : consentAllowed? "1YNN" : "1YYN";

        //AppLovin
        AppLovinPrivacySettings.setDoNotSell(!consentAllowed, activity);

        // Chartboost
        Chartboost.addDataUseConsent(activity, new CCPA(consentAllowed? CCPA.CCPA_CONSENT.OPT_IN_SALE: CCPA.CCPA_CONSENT.OPT_OUT_SALE));

        // Fyber
        InneractiveAdManager.setUSPrivacyString(ccpaPrivacyString);

        // IronSource
        IronSource.setMetaData("do_not_sell", consentAllowed?"false": "true");

        // Mintegral
        MBridgeSDKFactory.getMBridgeSDK().setDoNotTrackStatus(!consentAllowed);

        // Unity
        MetaData ccpaMetaData = new MetaData(activity);
        ccpaMetaData.set("privacy.consent", consentAllowed);
        ccpaMetaData.commit();

        // Vungle
        VunglePrivacySettings.setCCPAStatus(consentAllowed);
    }

}
