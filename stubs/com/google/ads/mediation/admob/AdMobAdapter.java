// Stand-in for the mediation adapter class AdMobAdapter, used only as a key of the ad request's extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
