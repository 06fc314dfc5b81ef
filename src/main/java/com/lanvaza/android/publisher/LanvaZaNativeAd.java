/*
 * Wraps a native-ad worker for one ad unit ID: loadAd asks the worker for an ad, the worker calls
 * back here, and a loaded ad unit is stored for the getters to read. Every getter returns null
 * until an ad unit with native data has arrived, and a failed load leaves any earlier ad unit in
 * place. After destroy the worker is released, so loadAd and sendImpression check the destroyed
 * flag first.
 */
package com.lanvaza.android.publisher;

import android.content.Context;

public class LanvaZaNativeAd implements TSNativeAdWorker.TSNativeAdWorkerListener {

    private boolean mIsDestroyed = false;
    private TSNativeAdWorker mNativeAdWorker;
    private LanvaZaNativeAdListener mListener;

    /**
     * Package-private and replaced on each successful load; getClickUrl reads it directly but
     * still requires native data to be present.
     */
    TSAdUnit mAdUnit;

    public LanvaZaNativeAd(Context context, String adUnitId) {
        mNativeAdWorker = new TSNativeAdWorker(context, adUnitId);
        mNativeAdWorker.setListener(this);
    }

    /**
     * The listener is cleared first so callbacks arriving after destroy reach no publisher;
     * exceptions during teardown are swallowed.
     */
    public void destroy(){
        try {
            mIsDestroyed = true;
            mListener = null;

            if (mNativeAdWorker != null){
                mNativeAdWorker.destroy();
            }

            mNativeAdWorker = null;
        } catch (Exception ignored){}
    }

    public void setListener(LanvaZaNativeAdListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        if (mIsDestroyed){
            TSUtils.printDebugLog("Cannot request ad for destroyed " + LanvaZaNativeAd.class.getSimpleName());
            return;
        }

        mNativeAdWorker.requestAd();
    }

    private boolean hasNativeData() {
        return mAdUnit != null && mAdUnit.nativeAdData != null;
    }

    public String getTitle(){
        return hasNativeData() ? mAdUnit.nativeAdData.mTitle : null;
    }

    public String getText(){
        return hasNativeData() ? mAdUnit.nativeAdData.mText : null;
    }

    public String getImage(){
        return hasNativeData() ? mAdUnit.nativeAdData.mImage : null;
    }

    public String getIcon() {
        return hasNativeData() ? mAdUnit.nativeAdData.mIcon : null;
    }

    public String getCtaText(){
        return hasNativeData() ? mAdUnit.nativeAdData.mCtaText : null;
    }

    public String getSponsorName(){
        return hasNativeData() ? mAdUnit.nativeAdData.mSponsorName : null;
    }

    public Double getStarRating(){
        return hasNativeData() ? mAdUnit.nativeAdData.mStarRating : null;
    }

    public String getClickUrl(){
        return hasNativeData() ? mAdUnit.lanvaZaClickUrl : null;
    }

    public void sendImpression(){
        if (mIsDestroyed){
            TSUtils.printDebugLog("Cannot send impression for destroyed " + LanvaZaNativeAd.class.getSimpleName());
            return;
        }

        mNativeAdWorker.sendImpressionForNativeAd(mAdUnit);
    }

    @Override
    public void onNativeAdLoaded(TSAdUnit nativeAdUnit) {
        mAdUnit = nativeAdUnit;

        if (mListener != null){
            mListener.onNativeAdLoaded(this);
        }
    }

    @Override
    public void onNaitveAdFailedToLoad(TSErrorCode errorCode) {
        if (mListener != null){
            mListener.onNaitveAdFailedToLoad(this, errorCode);
        }
    }

    /**
     * Each callback passes this wrapper back so the publisher can read the getters from it.
     */
    public interface LanvaZaNativeAdListener {
        public void onNativeAdLoaded(LanvaZaNativeAd nativeAd);
        public void onNaitveAdFailedToLoad(LanvaZaNativeAd nativeAd, TSErrorCode errorCode);
    }
}
