// Stand-in for Google Mobile Ads' ResponseInfo: the stand-in's ads are served by the AdMob adapter.
package com.google.android.gms.ads;

import com.google.ads.mediation.admob.AdMobAdapter;

public class ResponseInfo {
    public String getMediationAdapterClassName() {
        return AdMobAdapter.class.getName();
    }
}
