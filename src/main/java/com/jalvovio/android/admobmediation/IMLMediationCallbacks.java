/*
 * Reports that mediation setup finished, or that the ad inspector failed to open.
 */
package com.jalvovio.android.admobmediation;

public interface IMLMediationCallbacks
{
    void OnMediationInitialized();
    void onAdInspectorFailedToOpen(String message);
}
