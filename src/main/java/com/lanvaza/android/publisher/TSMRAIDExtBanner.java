/*
 * Variant of TSMRAIDBanner that turns on the MRAID extension flag.
 */
package com.lanvaza.android.publisher;

public class TSMRAIDExtBanner extends TSMRAIDBanner {
    @Override
    protected boolean shouldUseExtension() {
        return true;
    }
}
