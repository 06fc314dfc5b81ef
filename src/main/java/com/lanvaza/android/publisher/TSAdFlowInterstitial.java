package com.lanvaza.android.publisher;

/**
 * An ad flow. LanvaZaInterstitial.showAd refuses one that was loaded in another orientation.
 */
public class TSAdFlowInterstitial extends TSInterstitial {
}
