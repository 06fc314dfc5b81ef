/*
 * Shows an MRAID interstitial built from the ad unit's HTML. requestInterstitial builds the
 * MRAIDInterstitial and a native feature provider, and showInterstitial displays it, so the two
 * must be called in that order. The interstitial's load, show, hide and failure callbacks become
 * the matching interstitial listener calls. Native feature requests from the ad go to the
 * provider. shouldUseExtension sets the extension flag, and the Ext subclass overrides it.
 */
package com.lanvaza.android.publisher;

import com.lanvaza.sourcekit.mraid.MRAIDInterstitial;
import com.lanvaza.sourcekit.mraid.MRAIDInterstitialListener;
import com.lanvaza.sourcekit.mraid.MRAIDNativeFeatureListener;
import com.lanvaza.sourcekit.mraid.internal.MRAIDNativeFeatureManager;
import com.lanvaza.sourcekit.mraid.nativefeature.MRAIDNativeFeatureProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class TSMRAIDInterstitial extends TSInterstitial implements MRAIDInterstitialListener, MRAIDNativeFeatureListener {

    MRAIDInterstitial mraidInterstitial;
    private MRAIDNativeFeatureProvider nativeFeatureProvider;

    @Override
    public void requestInterstitial(Map<String, Object> paramsMap) {
        try {
            mraidInterstitial = new MRAIDInterstitial(mContext, "", mAdInstance.getSingleAdUnit().html,
                    TSConstants.supportedNativeFeatures, this, this, shouldUseExtension());

            MRAIDNativeFeatureManager nativeFeatureManager = new MRAIDNativeFeatureManager(mContext,
                    new ArrayList<String>(Arrays.asList(TSConstants.supportedNativeFeatures)));
            nativeFeatureProvider = new MRAIDNativeFeatureProvider(mContext, nativeFeatureManager);
        } catch (Exception e) {
            TSUtils.handleException(e, mAdInstance);
        }
    }

    @Override
    public void showInterstitial() {
        try {
            // If requestInterstitial failed or was never called, mraidInterstitial is null and the
            // resulting exception goes to handleException.
            mraidInterstitial.show();
        } catch (Exception e) {
            TSUtils.handleException(e, mAdInstance);
        }
    }

    protected boolean shouldUseExtension() {
        return false;
    }

    public void mraidInterstitialLoaded(MRAIDInterstitial mraidView) {
        if (mInterstitialListener != null) {
            mInterstitialListener.onInterstitialLoaded();
        }
    }

    public void mraidInterstitialShow(MRAIDInterstitial mraidView) {
        if (mInterstitialListener != null) {
            mInterstitialListener.onInterstitialShown();
        }
    }

    public void mraidInterstitialHide(MRAIDInterstitial mraidView) {
        if (mInterstitialListener != null) {
            mInterstitialListener.onInterstitialDismissed();
        }
    }

    /**
     * Every failure from the MRAID layer is reported as INTERNAL_ERROR.
     */
    public void mraidInterstitialFailed(MRAIDInterstitial mraidView) {
        if (mInterstitialListener != null) {
            mInterstitialListener.onInterstitialFailedToLoad(TSErrorCode.INTERNAL_ERROR);
        }
    }

    /**
     * Native feature calls need the provider that requestInterstitial sets.
     */
    public void mraidNativeFeatureCallTel(String url) {
        this.nativeFeatureProvider.callTel(url);
    }

    public void mraidNativeFeatureCreateCalendarEvent(String eventJSON) {
        this.nativeFeatureProvider.createCalendarEvent(eventJSON);
    }

    public void mraidNativeFeaturePlayVideo(String url) {
        this.nativeFeatureProvider.playVideo(url);
    }

    public void mraidNativeFeatureOpenBrowser(String url) {
        this.nativeFeatureProvider.openBrowser(url);
    }

    public void mraidNativeFeatureStorePicture(String url) {
        this.nativeFeatureProvider.storePicture(url);
    }

    public void mraidNativeFeatureSendSms(String url) {
        this.nativeFeatureProvider.sendSms(url);
    }
}
