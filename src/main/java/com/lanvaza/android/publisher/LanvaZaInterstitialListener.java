/*
 * Callbacks a publisher implements to follow one interstitial from load or failure through showing
 * and dismissal.
 */
package com.lanvaza.android.publisher;

public interface LanvaZaInterstitialListener {

	public void onInterstitialLoaded(LanvaZaInterstitial interstitial);

	public void onInterstitialFailedToLoad(LanvaZaInterstitial interstitial, TSErrorCode errorCode);

	public void onInterstitialShown(LanvaZaInterstitial interstitial);

	public void onInterstitialDismissed(LanvaZaInterstitial interstitial);

}
