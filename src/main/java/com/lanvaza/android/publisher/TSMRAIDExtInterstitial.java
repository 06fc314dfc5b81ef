/*
 * Variant of TSMRAIDInterstitial that turns on the MRAID extension flag.
 */
package com.lanvaza.android.publisher;

public class TSMRAIDExtInterstitial extends TSMRAIDInterstitial {
    @Override
    protected boolean shouldUseExtension() {
        return true;
    }
}
