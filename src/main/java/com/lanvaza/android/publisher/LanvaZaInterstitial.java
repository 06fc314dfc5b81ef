/*
 * Manages the full life of one full-screen ad for a single ad unit ID. requestAd refreshes the
 * advertising ID, then the pinger fetches an ad instance, reflection builds the adapter class the
 * instance names, and the adapter's load result is passed on to the publisher's listener. showAd
 * displays a loaded, unexpired ad, and dismissal and video events come back as local broadcasts
 * filtered by ad unit ID. A time flag marks an in-flight request and blocks overlapping ones,
 * while a Handler timeout abandons adapters that never report back. Load failures go through
 * onInterstitialFailedToLoad, which tries a fallback URL before telling the listener, and destroy
 * unregisters the receivers and clears the cache folder.
 */
package com.lanvaza.android.publisher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Map;

public class LanvaZaInterstitial implements TSPinger.TSPingerListener, TSUtils.AdvertisingIdTaskListener,
        TSInterstitial.TSInterstitialListener {

    private final Context mContext;
	private final String mAdUnitId;
    private String mCampaignId;
    private TSKeywordMap mKeywordMap;
    private String mStatsMapId;

    /**
     * When true, the constructor requests an ad at once and each dismissal requests the next one.
     */
    private boolean mShouldGetNextAd;
    /**
     * A request counts as pending whenever this flag is not valid at the current time;
     * ALWAYS_VALID means none is in flight.
     */
    private TSTimeFlag mHasNoPendingRequest;
    /**
     * Set by onInterstitialShown and cleared on dismissal; both broadcast receivers drop messages
     * while it is false.
     */
    private boolean mIsShowingAd;
    /**
     * True only between a successful adapter load and the next show, reset or failure.
     */
    private boolean mHasLoadedAd;
	private boolean mIsDestroyed;

    /**
     * Screen orientation captured when a request starts, compared in showAd for ad-flow adapters.
     */
    private int mNextOrientation;

	/**
	 * mPinger fetches ad instances and reports back to this object; mBeaconPinger only sends
	 * impression beacons, so it gets no listener.
	 */
	private TSPinger mPinger;
	private TSPinger mBeaconPinger;
    private TSInterstitial mInterstitial;
	/**
	 * Latest instance from the pinger, used for the impression beacon and for its fallback URL
	 * when a load fails.
	 */
	private TSAdInstance mAdInstance;

	private LanvaZaInterstitialListener mListener;
	private LanvaZaVideoListener mVideoListener;
    private Handler mLoadingTimeoutHandler;

    private Runnable mLoadingTimeoutRunnable;

	public LanvaZaInterstitial(Context context, String adUnitId) {
		this(context, adUnitId, true, null);
	}

	public LanvaZaInterstitial(Context context, String adUnitId, TSKeywordMap keywordMap) {
		this(context, adUnitId, true, keywordMap);
	}

	public LanvaZaInterstitial(Context context, String adUnitId, boolean shouldRequestNextAd) {
		this(context, adUnitId, shouldRequestNextAd, null);
	}

	public LanvaZaInterstitial(Context context, String adUnitId, boolean shouldGetNextAd, TSKeywordMap keywordMap) {

        // Checked before any state is set, so a missing support library stops construction
        // outright.
        if (!TSUtils.checkAndroidSupportV4()){
        	throw new ExceptionInInitializerError(TSErrorCode.MISSING_ANDROID_SUPPORT.toString());
        }

        TSConfigHelper.startHelper(context);

		mContext = context;
		mAdUnitId = adUnitId;
        mKeywordMap = keywordMap;
        mStatsMapId = null;

		mPinger = new TSPinger(context);
		mPinger.setPingerListener(this);

		mBeaconPinger = new TSPinger(context);
        mShouldGetNextAd = shouldGetNextAd;

        mHasNoPendingRequest = TSTimeFlag.ALWAYS_VALID;
        mHasLoadedAd = false;
        mAdInstance = null;
        mIsShowingAd = false;
		mIsDestroyed = false;

        // Created once so invalidateTimeoutHandler can remove exactly this callback.
        mLoadingTimeoutRunnable = new Runnable() {
            public void run() {
                onInterstitialTimedOut();
            }
        };

        // Starts from an empty cache subfolder for this ad unit ID; destroy clears it again.
        TSCacheManager.clearCacheSubFolder(mContext, mAdUnitId);
        TSUtils.updateAdvertisingId(context, null);

        // Field initializers for both receivers run before this constructor body, so they are
        // non-null here; destroy unregisters them.
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(LanvaZaCloseAdMessageReceiver, new IntentFilter("com.lanvaza.publisher.CLOSE"));
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(LanvaZaVideoAdMessageReceiver, new IntentFilter("com.lanvaza.publisher.VIDEO"));

        // Only logged; construction continues without the services.
        if (!TSUtils.isGooglePlayServicesAvailable(mContext)){
            TSUtils.printDebugLog("Missing required Google Play Services library");
        }

        // Runs last so every field above is set before the request chain starts.
        if (mShouldGetNextAd) {
            requestAd();
        }

	}

    /**
     * Forwards a dismiss message only while an ad is showing and only when the broadcast names
     * this ad unit ID, so several instances can share the same broadcast action.
     */
    private BroadcastReceiver LanvaZaCloseAdMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (!mIsShowingAd) return;

                String message = intent.getStringExtra("TS_MESSAGE");
                String adUnitId = intent.getStringExtra("TS_AD_UNIT_ID");

                if (mAdUnitId.equals(adUnitId)){
                    if ("TS_DISMISS_AD".equals(message))
                        onInterstitialDismissed();
                }
            } catch (Exception e) {
                TSUtils.handleException(e, mStatsMapId);
            }
        }
    };

    /**
     * Same filtering as the close receiver; completed and skipped video messages go to the video
     * listener, other messages are ignored.
     */
    private BroadcastReceiver LanvaZaVideoAdMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (!mIsShowingAd) return;

                String message = intent.getStringExtra("TS_MESSAGE");
                String adUnitId = intent.getStringExtra("TS_AD_UNIT_ID");

                if (mAdUnitId.equals(adUnitId)){
                    if ("TS_VIDEO_COMPLETED".equals(message)){
                        onInterstitialCompletedVideo();

                    } else if ("TS_VIDEO_SKIPPED".equals(message)){
                        onInterstitialSkippedVideo();
                    }
                }
            }  catch (Exception e) {
                TSUtils.handleException(e, mStatsMapId);
            }
        }
    };

	/**
	 * Marks the object destroyed first so later requestAd and showAd calls return false, then
	 * cancels the timeout and drops both listeners so no callback reaches the publisher
	 * afterwards.
	 */
	public void destroy(){

        try {
    		mIsDestroyed = true;
            invalidateTimeoutHandler();

            mListener = null;
            mVideoListener = null;

            TSStatsMap.remove(mStatsMapId);

            if (mInterstitial != null){
    		    mInterstitial.destroy();
                mInterstitial = null;
            }

            // With the pingers gone, a late advertising ID callback fails with INTERNAL_ERROR, and
            // beacons and fallback requests are skipped.
            mPinger = null;
            mBeaconPinger = null;

            TSCacheManager.clearCacheSubFolder(mContext, mAdUnitId);
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(LanvaZaCloseAdMessageReceiver);
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(LanvaZaVideoAdMessageReceiver);

            TSConfigHelper.destroy(mContext);
        } catch (Exception e) {
            TSUtils.handleException(e, mStatsMapId);
        }

	}

	public void setListener(LanvaZaInterstitialListener listener) {
		mListener = listener;
	}

    public void setVideoListener(LanvaZaVideoListener listener) {mVideoListener = listener;}

    /**
     * All conditions must hold; the expiry test is strict, so an ad whose expireTime equals the
     * current time is not ready.
     */
    public boolean isReady() {
        if (TSUtils.internetIsActive(mContext) &&
                mInterstitial != null && mHasLoadedAd &&
                System.currentTimeMillis() < mInterstitial.mAdInstance.expireTime) {
            return true;
        } else {
            return false;
        }
    }

	/**
	 * Returns true both when a preloaded ad is reported at once and when a new fetch starts; the
	 * real load result arrives later through the listener. With an unexpired ad loaded and nothing
	 * pending, the listener gets onInterstitialLoaded synchronously and no network call is made.
	 */
	public boolean requestAd() {

        try {
            if (mIsDestroyed){
                TSUtils.printDebugLog("Cannot request ad for destroyed " + LanvaZaInterstitial.class.getSimpleName());
                return false;
            }

            if (isReady() && mHasNoPendingRequest.isValidAtTime(System.currentTimeMillis())) {
                TSUtils.printDebugLog("Already has an ad. Returning preloaded ad.");

                if (mListener != null) {
                    mListener.onInterstitialLoaded(this);
                }
            } else if (! TSUtils.internetIsActive(mContext)) {
                TSUtils.printDebugLog("Internet connection is not available.");

                onInterstitialFailedToLoad(TSErrorCode.NO_INTERNET);
                return false;
            } else if (! mHasNoPendingRequest.isValidAtTime(System.currentTimeMillis())) {
                TSUtils.printDebugLog("An ad is currently loading. Cannot send another request.");

                return false;
            } else {
                // Only starts the advertising ID refresh; the ad request itself is sent from
                // onFetchAdvertisingIdCompleted.
                TSUtils.updateAdvertisingId(mContext, this);
                // Remembered so showAd can reject an ad-flow ad that was loaded for a different
                // orientation.
                mNextOrientation = mContext.getResources().getConfiguration().orientation;
            }
        } catch (Exception e) {
            TSUtils.handleException(e, mStatsMapId);
            return false;
        }

        return true;
    }

    /**
     * Clears both the loaded and pending flags, so a new request can start immediately.
     */
    void resetAttributes() {
        try {
            mHasLoadedAd = false;
            mHasNoPendingRequest = TSTimeFlag.ALWAYS_VALID;
        } catch (Exception e) {
            TSUtils.handleException(e, mStatsMapId);
        }
    }

	/**
	 * Can be called repeatedly, because the handler is nulled once its callback is removed.
	 */
	void invalidateTimeoutHandler() {
		if (mLoadingTimeoutHandler != null) {
			mLoadingTimeoutHandler.removeCallbacks(mLoadingTimeoutRunnable);
			mLoadingTimeoutHandler = null;
		}
	}

	/**
	 * Checks run in order: destroyed, ad unit ID, connectivity, pending request, loaded flag,
	 * expiry, orientation. The last three failures report an error and, if no request is pending,
	 * start a new one, so a caller that gets false may still receive onInterstitialLoaded later.
	 */
	public boolean showAd() {
		try {
            if (mIsDestroyed){
                TSUtils.printDebugLog("Cannot show ad for destroyed " + LanvaZaInterstitial.class.getSimpleName());
                return false;
            }

            if (mAdUnitId == null || "".equals(mAdUnitId)) {
				TSUtils.printDebugLog("Invalid ad unit ID.");
				return false;
			}

			if ( ! TSUtils.internetIsActive(mContext)) {
                TSUtils.printDebugLog("Internet connection is not available.");
                onInterstitialFailedToLoad(TSErrorCode.NO_INTERNET);
                return false;
            } else if ( ! mHasNoPendingRequest.isValidAtTime(System.currentTimeMillis())) {
                TSUtils.printDebugLog("An ad is currently loading. Cannot send another request.");
                return false;
            } else if ( ! mHasLoadedAd) {
                TSUtils.printDebugLog("No Valid ad ready to be displayed.");
                onInterstitialFailedToLoad(TSErrorCode.NO_VALID_AD);

                if (shouldSendAdRequest()) requestAd();
                return false;
            } else if (System.currentTimeMillis() > mInterstitial.mAdInstance.expireTime) {
                TSUtils.printDebugLog("The preloaded ad has expired. Sending another request.");
                onInterstitialFailedToLoad(TSErrorCode.AD_EXPIRED);

                if (shouldSendAdRequest()) requestAd();
                return false;
			} else if (mInterstitial instanceof TSAdFlowInterstitial &&
                    mContext.getResources().getConfiguration().orientation != mNextOrientation) {
                TSUtils.printDebugLog("Ad flow was loaded with a different orientation.");
                onInterstitialFailedToLoad(TSErrorCode.NO_VALID_AD);

                if (shouldSendAdRequest()) requestAd();
                return false;
            } else {
                // Flags are cleared right after showing so the same ad cannot be shown twice;
                // mIsShowingAd is set only when the adapter calls onInterstitialShown.
                mInterstitial.showInterstitial();
                mHasLoadedAd = false;
                mHasNoPendingRequest = TSTimeFlag.ALWAYS_VALID;
                return true;
            }
        } catch (Exception ex) {
            TSUtils.printDebugLog(ex.getMessage());
            TSUtils.printDebugLog("Error showing ad. Pending request cleared");

            onInterstitialFailedToLoad(TSErrorCode.INTERNAL_ERROR);
            return false;
        }
	}

    /**
     * A new request is allowed only with connectivity and no request in flight.
     */
    private boolean shouldSendAdRequest(){
        if (TSUtils.internetIsActive(mContext) &&
                mHasNoPendingRequest.isValidAtTime(System.currentTimeMillis())){
            return true;
        }

        return false;
    }

	/**
	 * The impression is marked as sent only after the beacon call returns without throwing.
	 */
	void sendBeacon() {
        try {
            if (mAdInstance.getSingleAdUnit() != null && mBeaconPinger != null) {
                String url = mAdInstance.getSingleAdUnit().lanvaZaImpressionUrl;
                mBeaconPinger.sendBeacon(url);
                mAdInstance.getSingleAdUnit().impressionSent = true;
            }
        } catch (Exception e) {
            TSUtils.handleException(e, mStatsMapId);
        }
	}

    /**
     * newInstance needs an accessible no-argument constructor, and the cast throws if the class
     * does not extend TSInterstitial; either exception reaches the caller's outer catch and
     * becomes NO_VALID_AD.
     */
    private TSInterstitial buildInterstitialFromCustomClass(Class<?> customClass)
    		throws InstantiationException, IllegalAccessException {

    	if (customClass == null) {
    		throw new IllegalStateException();
    	}

    	TSInterstitial interstitial = (TSInterstitial) customClass.newInstance();
    	interstitial.mInterstitialListener = this;

    	return interstitial;
    }
    
    /**
     * Picks a full-screen size from device type and orientation, e.g. a phone in landscape asks
     * for 480x320 and a tablet in portrait for 768x1024.
     */
    private String getRequestAdSize() {
    	boolean isPortrait = TSUtils.isOrientationPortrait(mContext);
    	
    	if (TSUtils.isTablet(mContext)) {
    		return isPortrait ? "768x1024" : "1024x768";
    	} else {
    		return isPortrait ? "320x480" : "480x320";
    	}
    }

    public void setCampaignId(String campaignId) {
        mCampaignId = campaignId;
    }

    /**
     * Each instance gets a fresh stats map keyed by its id, replacing the previous one, so later
     * errors are recorded against this instance.
     */
    @Override
    public void onPingerReceiveAdInstance(TSAdInstance adInstance) {
        try{
            mAdInstance = adInstance;

            TSStatsMap.remove(mStatsMapId);
            mStatsMapId = adInstance.id;
            TSStatsMap.newStatsMap(mStatsMapId);

            // An invalid instance has already replaced mAdInstance, so its fallback URL, if it has
            // one, is what onInterstitialFailedToLoad tries.
            if (!adInstance.isValid()) {
                onInterstitialFailedToLoad(TSErrorCode.NO_VALID_AD);
                return;
            }

            String fullCustomClassName = TSUtils.getFullClassPathFromName(adInstance.adapterClassName);
            Class<?> customClass = null;

            try {
                customClass = Class.forName(fullCustomClassName);
                TSUtils.printDebugLog("adapter class to be used: " + fullCustomClassName);
                mInterstitial = buildInterstitialFromCustomClass(customClass);
                mInterstitial.mAdInstance = adInstance;
                mInterstitial.mAdUnitId = mAdUnitId;
                mInterstitial.mContext = mContext;

                // Any earlier timeout is cancelled before a new one is posted; loadingTimeOut is
                // multiplied by 1000, so 15 gives a 15000 ms delay. The no-argument Handler binds
                // to the calling thread's Looper.
                invalidateTimeoutHandler();
                mLoadingTimeoutHandler = new Handler();
                mLoadingTimeoutHandler.postDelayed(mLoadingTimeoutRunnable, adInstance.loadingTimeOut * 1000);

                mInterstitial.requestInterstitial(adInstance.adapterInfo);
            } catch (ClassNotFoundException classNotFoundException) {
                TSUtils.printDebugLog(adInstance.adapterClassName + " class not found (" + fullCustomClassName +
                		"). Please make sure you have included the right files.");

                onInterstitialFailedToLoad(TSErrorCode.INVALID_CLASS);
                return;
            }
        } catch (Exception e) {
            TSUtils.handleException(e, mStatsMapId);
            onInterstitialFailedToLoad(TSErrorCode.NO_VALID_AD);
        }
    }

	/**
	 * Clears the pending flag before reporting, even when a fallback URL is then requested.
	 */
	@Override
	public void onPingerFailure() {

        try {
            String log = "" + Thread.currentThread().getId() + ": " +
                    "Connection failed! Clearing pending request";

            TSUtils.printDebugLog(log);
            resetAttributes();

            onInterstitialFailedToLoad(TSErrorCode.CONNECTION_FAILURE);
        } catch (Exception e) {
            TSUtils.handleException(e, mStatsMapId);
        }

	}

    /**
     * Ad size is computed from orientation at the moment of the request; a missing keyword map is
     * sent as an empty string, and any exception yields null.
     */
    @Override
    public TSRequestParams onRequestParams() {
        try {
            TSRequestParams requestParams = new TSRequestParams();

            requestParams.adSize = getRequestAdSize();
            requestParams.adUnitId = mAdUnitId;
            requestParams.campaignId = mCampaignId;
            requestParams.keywordsString = mKeywordMap == null ? "" : mKeywordMap.toString();
            requestParams.statsPayload = TSStatsMap.getPayload(mStatsMapId);

            return requestParams;
        } catch (Exception e) {
            TSUtils.handleException(e, mStatsMapId);
            return null;
        }
    }

    @Override
    public void onPingerReceiveActiveApps(Map<String, String> activeApps) {}

    @Override
    public void onPingerReceiveSdkConfig(TSConfigHelper.Config newConfig) {}

    /**
     * Runs on the loading Handler when no load result arrived in time; clearing the adapter's
     * listener field detaches the abandoned adapter from this object before the failure is
     * reported.
     */
    private void onInterstitialTimedOut() {
        TSUtils.printDebugLog("Interstitial has timed out. Discarding and resetting.");

        if (mInterstitial != null) {
            mInterstitial.mInterstitialListener = null;
        }

        onInterstitialFailedToLoad(TSErrorCode.AD_LOADING_TIMEOUT);
    }

	/**
	 * Reached after updateAdvertisingId; the request is marked pending before the pinger is asked,
	 * so overlapping requestAd calls are rejected until the flag becomes valid again or a result
	 * clears it.
	 */
	@Override
	public void onFetchAdvertisingIdCompleted() {
        try {
            if (mPinger != null) {
                resetAttributes();
                // Block further requests for 90 seconds while this one is pending
                mHasNoPendingRequest = new TSTimeFlag(System.currentTimeMillis() + 90000L);

                mPinger.requestAd();
            } else {
                onInterstitialFailedToLoad(TSErrorCode.INTERNAL_ERROR);
            }
        } catch (Exception e) {
            TSUtils.handleException(e, mStatsMapId);
        }
	}

    /**
     * Cancels the timeout so it cannot fire after success; if the publisher's listener throws, the
     * load is reported as INTERNAL_ERROR instead.
     */
    @Override
    public void onInterstitialLoaded() {
        try {
            invalidateTimeoutHandler();

            mHasNoPendingRequest = TSTimeFlag.ALWAYS_VALID;
            mHasLoadedAd = true;

            if (mListener != null) {
                mListener.onInterstitialLoaded(this);
            }
        } catch (Exception e) {
            TSUtils.handleException(e, mStatsMapId);
            onInterstitialFailedToLoad(TSErrorCode.INTERNAL_ERROR);
        }
    }

    /**
     * When the current instance has a fallback URL, the pinger requests it and the method returns
     * without resetting flags or notifying the listener. Only without a fallback, or after an
     * exception while trying it, are the flags reset and the publisher told.
     */
    @Override
    public void onInterstitialFailedToLoad(TSErrorCode errorCode) {
        try {
            invalidateTimeoutHandler();

            TSUtils.printDebugLog("Interstitial failed to load: " + errorCode.toString());
            TSStatsMap.addError(mStatsMapId, errorCode);

            if (mAdInstance != null && mAdInstance.fallBackUrl != null) {
                TSUtils.printDebugLog("Interstitial failed to load and fallback url is present. Using fallback url");

                if (mPinger != null) {
                    mPinger.sendRequest(mAdInstance.fallBackUrl);
                }

                return;
            }
        } catch (Exception e) {
            TSUtils.handleException(e, mStatsMapId);
        }

        resetAttributes();
        if (mListener != null) {
            mListener.onInterstitialFailedToLoad(this, errorCode);
        }
    }

	/**
	 * Called by the adapter once the ad is on screen; it enables the broadcast receivers and sends
	 * the impression beacon before notifying the publisher.
	 */
	@Override
	public void onInterstitialShown() {
        try {
            mIsShowingAd = true;
            sendBeacon();

            if (mListener != null) {
                mListener.onInterstitialShown(this);
            }
        } catch (Exception e) {
            TSUtils.handleException(e, mStatsMapId);
        }
	}

	/**
	 * The next ad is requested before the publisher hears of the dismissal, and only when
	 * auto-loading is on and no request is pending.
	 */
	@Override
	public void onInterstitialDismissed() {
        try {
            mIsShowingAd = false;

            if (shouldSendAdRequest() && mShouldGetNextAd) {
                requestAd();
            }

            if (mListener != null) {
                mListener.onInterstitialDismissed(this);
            }
        } catch (Exception e) {
            TSUtils.handleException(e, mStatsMapId);
        }
	}

    /**
     * Only the video listener is told; the main listener has no video callbacks.
     */
    @Override
    public void onInterstitialCompletedVideo() {
        try {
            if (mVideoListener != null) {
                mVideoListener.onInterstitialCompletedVideo(this);
            }
        } catch (Exception e) {
            TSUtils.handleException(e, mStatsMapId);
        }
    }

    @Override
    public void onInterstitialSkippedVideo() {
        try {
            if (mVideoListener != null) {
                mVideoListener.onInterstitialSkippedVideo(this);
            }
        } catch (Exception e) {
            TSUtils.handleException(e, mStatsMapId);
        }
    }
}
