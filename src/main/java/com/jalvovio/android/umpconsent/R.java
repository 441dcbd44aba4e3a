package com.jalvovio.android.umpconsent;

public final class R {
    private R() {}
}
