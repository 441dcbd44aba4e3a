/*
 * Declares the callbacks a consent flow reports to: success, or failure with an error message, for
 * each operation.
 */
package com.jalvovio.android.umpconsent;

public interface IUmpConsentCallbacks {
    void onInfoUpdateSuccess();
    void onInfoUpdateFailure(String error);
    void onLoadAndShowSuccess();
    void onLoadAndShowFailure(String error);
    void onShowFormSuccess();
    void onShowFormFailure(String error);
}
