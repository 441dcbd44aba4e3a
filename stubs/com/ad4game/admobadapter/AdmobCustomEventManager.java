// Stand-in for the mediation adapter class AdmobCustomEventManager, used only as a key of the ad request's extras.
package com.ad4game.admobadapter;

public class AdmobCustomEventManager {
}
