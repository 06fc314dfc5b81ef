// Stand-in for the MRAID kit, which can't be had here: only what the SDK calls.
package com.lanvaza.sourcekit.mraid;

public interface MRAIDInterstitialListener {
    void mraidInterstitialLoaded(MRAIDInterstitial mraidInterstitial);

    void mraidInterstitialShow(MRAIDInterstitial mraidInterstitial);

    void mraidInterstitialHide(MRAIDInterstitial mraidInterstitial);

    void mraidInterstitialFailed(MRAIDInterstitial mraidInterstitial);
}
