/*
 * Builds an MRAID banner from the ad unit's HTML and passes the MRAIDView's callbacks on to the
 * banner listener. Native feature requests from the ad, such as calls, calendar events, video,
 * browser, pictures and SMS, go to an MRAIDNativeFeatureProvider built over the supported feature
 * list. requestBannerWithSize turns the requested size from dip into pixels and centres the view
 * horizontally. shouldUseExtension sets the extension flag passed to MRAIDView, and a subclass can
 * override it. Expansion and resize both map to onBannerExpanded, and close maps to
 * onBannerCollapsed.
 */
package com.lanvaza.android.publisher;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.lanvaza.sourcekit.mraid.MRAIDNativeFeatureListener;
import com.lanvaza.sourcekit.mraid.MRAIDView;
import com.lanvaza.sourcekit.mraid.MRAIDViewListener;
import com.lanvaza.sourcekit.mraid.internal.MRAIDNativeFeatureManager;
import com.lanvaza.sourcekit.mraid.nativefeature.MRAIDNativeFeatureProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class TSMRAIDBanner extends TSBanner implements MRAIDViewListener, MRAIDNativeFeatureListener {

    private MRAIDNativeFeatureProvider nativeFeatureProvider;

    @Override
    @SuppressWarnings("deprecation")
    protected void requestBannerWithSize(Context context, TSAdSize size, Map<String, Object> paramsMap) {
        try {
            mContext = context;

            // The cast requires the context to be an Activity; any other context throws, and the
            // exception goes to handleException.
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int widthInDip = size.getWidth();
            int heightInDip = size.getHeight();

            // Converts dip to pixels: a 320x50 dip size at density 2.0 gives 640x100 pixels, and
            // the int cast drops any fraction.
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthInDip, metrics);
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightInDip, metrics);

            RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(width, height);
            adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

            // This object is passed as both the view listener and the native feature listener.
            MRAIDView mraidView = new MRAIDView(mContext, "", mAdInstance.getSingleAdUnit().html,
                    TSConstants.supportedNativeFeatures, this, this, false, shouldUseExtension());
            mraidView.setLayoutParams(adParams);

            // The feature manager gets its own ArrayList copy of the supported feature list.
            MRAIDNativeFeatureManager nativeFeatureManager = new MRAIDNativeFeatureManager(mContext,
                    new ArrayList<String>(Arrays.asList(TSConstants.supportedNativeFeatures)));
            nativeFeatureProvider = new MRAIDNativeFeatureProvider(mContext, nativeFeatureManager);
        } catch (Exception e) {
            TSUtils.handleException(e, mAdInstance);
        }
    }

    protected boolean shouldUseExtension() {
        return false;
    }

    @Override
    public void mraidViewLoaded(MRAIDView mraidView) {
        if (mBannerListener != null) {
            mBannerListener.onBannerLoaded(mraidView);
        }
    }

    @Override
    public void mraidViewExpand(MRAIDView mraidView) {
        if (mBannerListener != null) {
            mBannerListener.onBannerExpanded();
        }
    }

    @Override
    public void mraidViewClose(MRAIDView mraidView) {
        if (mBannerListener != null) {
            mBannerListener.onBannerCollapsed();
        }
    }

    @Override
    public boolean mraidViewResize(MRAIDView mraidView, int width, int height, int offsetX, int offsetY) {
        if (mBannerListener != null) {
            mBannerListener.onBannerExpanded();
        }
        return true;
    }

    public void mraidViewFailed(MRAIDView mraidView) {
        if (mBannerListener != null) {
            mBannerListener.onBannerFailedToLoad(TSErrorCode.INTERNAL_ERROR);
        }
    }

    /**
     * Each native feature method forwards straight to the provider, which is set only when
     * requestBannerWithSize completes.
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
