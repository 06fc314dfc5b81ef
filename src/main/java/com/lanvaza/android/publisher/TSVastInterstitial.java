/*
 * Plays a VAST video interstitial by first downloading its media file into the cache and then
 * launching TSVastActivity. requestInterstitial takes the media URL from the parsed ad unit and
 * starts the preloading task, whose onFinish reports the ad as loaded. showInterstitial swaps in a
 * local file URI when the cached copy exists and otherwise keeps the remote URL.
 */
package com.lanvaza.android.publisher;

import android.net.Uri;

import java.util.Map;

public class TSVastInterstitial extends TSInterstitial
        implements TSAsyncPreloadingTask.LanvaZaAdsAsyncPreloadingTaskListener {

    /**
     * Kept from the request so that showInterstitial derives the same cache key from it.
     */
    private String mMediaUrl;

    @Override
    public void requestInterstitial(Map<String, Object> parameters) {
        try {
            mMediaUrl = mAdInstance.getSingleAdUnit().mediaFileUrl;
            new TSAsyncPreloadingTask(mContext, this).execute(mMediaUrl, mAdUnitId);
        }
        catch (Exception e) {
            TSUtils.handleException(e, mAdInstance);
        }
    }

    @Override
    public void showInterstitial() {
        try {
            String objectKey = TSUtils.getFileNameFromUrl(mMediaUrl);
            if (TSCacheManager.checkFileExist(mContext, objectKey, mAdUnitId)) {
                mAdInstance.getSingleAdUnit().mediaFileUrl =
                        Uri.fromFile(TSCacheManager.retrieveData(mContext, objectKey, mAdUnitId)).toString();
            }
            showInterstitial(TSVastActivity.class);
        }
        catch (Exception e) {
            TSUtils.handleException(e, mAdInstance);
        }
    }

    @Override
    public void onFinish() {
        if (mInterstitialListener != null) {
            mInterstitialListener.onInterstitialLoaded();
        }
    }
}
