/*
 * Video progress callbacks for an interstitial, kept apart from the load and display listener.
 */
package com.lanvaza.android.publisher;

public interface LanvaZaVideoListener {

    public void onInterstitialCompletedVideo(LanvaZaInterstitial interstitial);

    public void onInterstitialSkippedVideo(LanvaZaInterstitial interstitial);
}
