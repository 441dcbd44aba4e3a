/*
 * Declares an empty public final class with no members or behavior.
 */
package com.jalvovio.android.umpconsent;

public final class UmpConsent$$ExternalSyntheticBackport0 {
}
