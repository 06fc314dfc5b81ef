// Stand-in for the MRAID kit, which can't be had here: the native features the app offers.
package com.lanvaza.sourcekit.mraid.internal;

import android.content.Context;

import java.util.ArrayList;

public class MRAIDNativeFeatureManager {

    // The SDK offers every feature it lists, so the stand-in's provider starts each request as is
    public MRAIDNativeFeatureManager(Context context, ArrayList<String> supportedNativeFeatures) {
    }
}
