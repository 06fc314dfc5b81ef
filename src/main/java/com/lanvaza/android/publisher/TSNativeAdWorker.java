/*
 * Runs native ad requests for one ad unit id. requestAd first refreshes the advertising id, and
 * that completion callback asks the pinger for an ad. The pinger then calls back for the request
 * params and later with the ad instance or a failure. Results reach the app only through the
 * listener set with setListener, as a loaded unit or an error code. After destroy, requestAd
 * refuses new requests, and callbacks that arrive later find no listener and report nothing.
 */
package com.lanvaza.android.publisher;

import android.content.Context;

import java.util.Map;

/**
 * Requests native ads and sends their impressions.
 */
class TSNativeAdWorker implements TSUtils.AdvertisingIdTaskListener, TSPinger.TSPingerListener {

    interface TSNativeAdWorkerListener {
        void onNativeAdLoaded(TSAdUnit adUnit);
        void onNaitveAdFailedToLoad(TSErrorCode errorCode);
    }

    private final String mAdUnitId;
    private final Context mContext;
    private TSNativeAdWorkerListener mListener;
    private TSPinger mPinger;
    private boolean mIsDestroyed = false;


    public TSNativeAdWorker(Context context, String adUnitId) {
        mContext = context;
        mAdUnitId = adUnitId;
        // Start the APIs needed for the SDK
        TSConfigHelper.startHelper(context);
        // No listener is passed, so this refresh cannot reach onFetchAdvertisingIdCompleted or
        // start a request.
        TSUtils.updateAdvertisingId(context, null);

        mPinger = new TSPinger(context);
        // The pinger sends all its callbacks to this worker, including onRequestParams, which
        // supplies the ad unit id.
        mPinger.setPingerListener(this);
    }

    public void setListener(TSNativeAdWorkerListener listener) {
        mListener = listener;
    }


    public void destroy() {
        // Cleanup resources
        try {
            mIsDestroyed = true;
            mListener = null;
            mPinger = null;
            // stop the APIs
            TSConfigHelper.destroy(mContext);
        } catch (Exception ignored) {}
    }

    protected void sendImpressionForNativeAd(TSAdUnit nativeAdUnit) {
        try {
            // A beacon is sent only while the pinger exists and the unit has an impression URL;
            // any exception is swallowed.
            if (mPinger != null && nativeAdUnit != null && nativeAdUnit.lanvaZaImpressionUrl != null) {
                mPinger.sendBeacon(nativeAdUnit.lanvaZaImpressionUrl);
            }
        } catch (Exception ignored) {}
    }


    protected void requestAd() {
        if (mIsDestroyed) {
            TSUtils.printDebugLog("Cannot request ad for destroyed " + TSNativeAdWorker.class.getSimpleName());
            return;
        }
        // Passing this makes the refresh end in onFetchAdvertisingIdCompleted, which issues the
        // actual pinger request.
        TSUtils.updateAdvertisingId(mContext, this);
    }

    //Start TSPingerListener methods
    @Override
    public void onPingerReceiveAdInstance(TSAdInstance adInstance) {
        try {
            if (mListener != null) {
                // The ad counts as loaded only if its single unit has native ad data, so a unit
                // with null nativeAdData reports NO_VALID_AD.
                if (adInstance != null &&
                        adInstance.getSingleAdUnit() != null &&
                        adInstance.getSingleAdUnit().nativeAdData != null) {
                    mListener.onNativeAdLoaded(adInstance.getSingleAdUnit());
                } else {
                    // even if we do not get a nativeAdData, we should notify the app of no ad
                    mListener.onNaitveAdFailedToLoad(TSErrorCode.NO_VALID_AD);
                }
            }
        } catch (Exception e) {
            // This also runs if the listener's loaded callback itself throws, so the app may get
            // both callbacks.
            mListener.onNaitveAdFailedToLoad(TSErrorCode.NO_VALID_AD);
        }
    }

    /**
     * This worker ignores active-app and config updates.
     */
    @Override
    public void onPingerReceiveActiveApps(Map<String, String> activeApps) {
    }

    @Override
    public void onPingerReceiveSdkConfig(TSConfigHelper.Config newConfig) {
    }

    @Override
    public void onPingerFailure() {
        if (mListener != null) {
            mListener.onNaitveAdFailedToLoad(TSErrorCode.SERVER_ERROR);
        }
    }

    @Override
    public TSRequestParams onRequestParams() {
        try {
            TSRequestParams requestParams = new TSRequestParams();
            // Only the ad unit id is set, and any exception here yields null params.
            requestParams.adUnitId = mAdUnitId;
            return requestParams;
        } catch (Exception e) {
            return null;
        }
    }

    // End TSPingerListener methods

    // Start AdvertisingIdTaskListener methods

    @Override
    public void onFetchAdvertisingIdCompleted() {
        // Make the ad request:
        if (mPinger != null) {
            mPinger.requestAd();
        } else {
            // In the shown code the pinger is null only after destroy, which also clears the
            // listener, so this branch then reports nothing.
            if (mListener != null) {
                mListener.onNaitveAdFailedToLoad(TSErrorCode.INTERNAL_ERROR);
            }
        }
    }

}
