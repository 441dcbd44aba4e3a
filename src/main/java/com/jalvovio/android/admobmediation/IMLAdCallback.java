/*
 * Receives ad events from the banner. onPaidEvent carries the precision type, the micro-unit
 * amount and the currency code.
 */
package com.jalvovio.android.admobmediation;

public interface IMLAdCallback
{
    void onAdLoaded();
    void onAdClicked();
    void onAdImpressionRecorded();
    void onAdFailedToLoad(String message);
    void onAdOpened();
    void onAdClosed();
    void onPaidEvent(int precision, long microAmount, String currency);
}
