// Stand-in for the mediation adapter class APSAdMobCustomInterstitialEvent, used only as a key of the ad request's extras.
package com.amazon.admob_adapter;

public class APSAdMobCustomInterstitialEvent {
}
