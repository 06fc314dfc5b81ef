/*
 * Shows a banner ad inside a FrameLayout and refreshes it on a timer. loadAd checks the view's
 * state and then refreshes the advertising id. When that finishes, the pinger requests an ad, and
 * onPingerReceiveAdInstance loads the adapter class named by the ad instance through reflection
 * and asks it for a banner. The banner reports back through the TSBannerListener methods.
 * Refreshes go through one Handler runnable that is paused while the window is hidden, the screen
 * is off or the ad is expanded. destroy tears all of this down, after which loading and scheduling
 * do nothing.
 */
package com.lanvaza.android.publisher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Map;

public class LanvaZaAdView extends FrameLayout implements TSPinger.TSPingerListener, TSUtils.AdvertisingIdTaskListener, TSBanner.TSBannerListener {
	private TSPinger mPinger;
	private TSBanner mBanner;
	private Context mContext;
	private TSPinger mImpressionPinger;
	/**
	 * The same runnable instance is always posted, so removeCallbacks in cancelRefreshTimer can
	 * drop any pending refresh.
	 */
	private final Runnable mRefreshRunnable;
	private Handler mHandler;
	/**
	 * Refresh delay in seconds, not milliseconds. It starts at 60 and is replaced by the current
	 * ad instance's value once a banner holds one.
	 */
	private long mRefreshInterval;
	private boolean mIsDestroyed;
	/**
	 * While this is true and the view is not in the foreground, loadAd returns without requesting.
	 */
	private boolean mAdExpanded;
	private boolean mShouldAutoRefresh;
	private BroadcastReceiver mScreenStateReceiver;
	/**
	 * Keyed by the id of the most recent ad instance. It stays null until the first instance
	 * arrives.
	 */
	private String mStatsMapId;
	private boolean mIsInForeground;

	private LanvaZaAdViewListener mAdViewListener;
	private String mCampaignId;
	private String mAdUnitId;
	private TSKeywordMap mKeywordMap;
	
	public LanvaZaAdView(Context context) {
		this(context, null);
	}

	public LanvaZaAdView(Context context, String adUnitId) {
		super(context);
		
		// The support check must come first, because the constructor registers a
		// LocalBroadcastManager receiver further down.
		if(!TSUtils.checkAndroidSupportV4())
			throw new ExceptionInInitializerError(TSErrorCode.MISSING_ANDROID_SUPPORT.toString());
		
		TSConfigHelper.startHelper(context);
		
		mContext = context;
		mPinger = new TSPinger(context);
		mPinger.setPingerListener(this);
		mImpressionPinger = new TSPinger(context);
		
		mRefreshRunnable = new Runnable() {
			public void run() {
				loadAd();
			}
		};

		mHandler = new Handler();
		mRefreshInterval = 60;
		mShouldAutoRefresh = true;
		mAdExpanded = false;

		// register for Close Message received on the banner
		LocalBroadcastManager.getInstance(context).registerReceiver(LanvaZaCloseAdMessageReceiver, new IntentFilter("com.lanvaza.publisher.CLOSE"));

		// Only a starting value. onWindowVisibilityChanged keeps this flag current afterwards.
		mIsInForeground = (this.getVisibility() == VISIBLE);
		mIsDestroyed = false;
		
		mAdUnitId = adUnitId;
		mStatsMapId = null;
		registerScreenStateBroadcastReceiver();
		
		// With a null listener this call only refreshes the id and starts no ad request. loadAd
		// passes this view as the listener instead.
		TSUtils.updateAdvertisingId(context, null);
		
		if(!TSUtils.isGooglePlayServicesAvailable(mContext))
			TSUtils.printDebugLog("Missing required Google Play Services library");
		
		setContentDescription(LanvaZaAdView.class.getSimpleName());
	}

	private void registerScreenStateBroadcastReceiver(){
		try {
			mScreenStateReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {

					// Screen events are ignored while the window is hidden, so unlocking the
					// device does not restart refreshes for a view nobody sees. Refreshes resume
					// on unlock (USER_PRESENT), not on screen-on.
					if((!mIsInForeground) || (intent == null)) return;

					String action = intent.getAction();
					if(Intent.ACTION_USER_PRESENT.equals(action)){
						setAdVisibility(true);
					}
					else if(Intent.ACTION_SCREEN_OFF.equals(action)){
						setAdVisibility(false);
					}
				}
			};
			
			final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_USER_PRESENT);
			// Registered on mContext itself, so destroy must unregister it from that same context.
			mContext.registerReceiver(mScreenStateReceiver, filter);
		}catch (Exception exception) {
			TSUtils.handleException(exception, mStatsMapId);
		}
		
	}

	private BroadcastReceiver LanvaZaCloseAdMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String message = intent.getStringExtra("TS_MESSAGE");
				String adUnitId = intent.getStringExtra("TS_AD_UNIT_ID");

				// Only a dismiss message for this view's own ad unit id collapses it. With a null
				// mAdUnitId every message is ignored.
				if("TS_DISMISS_AD".equals(message) && (mAdUnitId != null && mAdUnitId.equals(adUnitId)))
					onBannerCollapsed();
			}catch (Exception exception) {
				TSUtils.handleException(exception, mStatsMapId);
			}
		}
	};

	public void destroy() {
		try {
			// Set first so that loadAd and scheduleNextRequest become no-ops during and after
			// teardown. Clearing the listener stops any further callbacks to the app.
			mIsDestroyed = true;
			mAdViewListener = null;

			if(mBanner != null) {
				mBanner.destroy();
				mBanner = null;
			}		

			cancelRefreshTimer();
			removeAllViews();

			TSStatsMap.remove(mStatsMapId);

			// Each unregister has its own try, so a receiver that fails to unregister does not
			// skip the rest of the teardown.
			try {
				LocalBroadcastManager.getInstance(mContext).unregisterReceiver(LanvaZaCloseAdMessageReceiver);
			}catch(Exception exception) {
				Exception e = new Exception("Failed to unregister LanvaZaAdBannerMessageReceiver (never registered).");
				e.setStackTrace(exception.getStackTrace());
				TSUtils.handleException(e, mStatsMapId);
			}

			try {
				mContext.unregisterReceiver(mScreenStateReceiver);
			}catch(Exception exception) {
				Exception e = new Exception("Failed to unregister screen state receiver (never registered).");
				e.setStackTrace(exception.getStackTrace());
				TSUtils.handleException(e, mStatsMapId);
			}

			mPinger = null;
			mImpressionPinger = null;
			
			TSConfigHelper.destroy(mContext);
		}catch(Exception exception) {
			TSUtils.handleException(exception, mStatsMapId);
		}
	}

	/**
	 * No request is sent from here directly. updateAdvertisingId calls back
	 * onFetchAdvertisingIdCompleted, which asks mPinger for an ad. A missing ad unit id or no
	 * internet goes through onBannerFailedToLoad, which schedules a retry. The destroyed and
	 * expanded cases return without scheduling anything.
	 */
	public void loadAd() {
		try {
			if(mIsDestroyed) {
				TSUtils.printDebugLog("Cannot load ad for destroyed " + LanvaZaAdView.class.getSimpleName());
				return;
			}
			
			if(mAdUnitId == null || "".equals(mAdUnitId)) {
				onBannerFailedToLoad(TSErrorCode.INVALID_AD_UNIT_ID);
				return;
			}

			if(!TSUtils.internetIsActive(mContext)) {
				TSUtils.printDebugLog("Internet connection is not available.");
				onBannerFailedToLoad(TSErrorCode.NO_INTERNET);
				return;
			}

			if(mAdExpanded && !mIsInForeground) {
				TSUtils.printDebugLog("Ad currently expanded on screen. will not load.");
				return;
			}

			TSUtils.updateAdvertisingId(mContext, this);
		}catch(Exception exception) {
			TSUtils.handleException(exception, mStatsMapId);
		}
	}

	/**
	 * Sets the ad unit id used when loading ads.
	 * 
	 * @param adUnitId
	 */
	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	/**
	 * Sets the keyword map
	 * 
	 * @param keywordMap
	 */
	public void setKeywordMap(TSKeywordMap keywordMap) {
		mKeywordMap = keywordMap;
	}

	/**
	 * Sets whether auto refresh is enabled or not. 
	 * Default is enabled (true).
	 * 
	 * @param shouldAutoRefresh
	 */
	public void setAutoRefresh(boolean shouldAutoRefresh) {
		mShouldAutoRefresh = shouldAutoRefresh;
	}

	/**
	 * Sets an {@link LanvaZaAdViewListener LanvaZaAdViewListener} for the banner object 
	 * so you can listen events from the ad view - ad loaded, ad failed to load, ad expanded,
	 * ad collapsed.  
	 * 
	 * @param adViewListener
	 */
	public void setAdViewListener(LanvaZaAdViewListener adViewListener) {
		mAdViewListener = adViewListener;
	}

	public void scheduleNextRequest() {
		try {
			if(mIsDestroyed) {
				TSUtils.printDebugLog("Cannot schedule next request for destroyed " + LanvaZaAdView.class.getSimpleName());
				return;
			}

			// Cancelling first keeps at most one refresh pending.
			cancelRefreshTimer();
			
			// Example: a refreshInterval of 3 becomes 5 seconds and posts after 5000 ms, while 30
			// posts after 30000 ms. With no banner or no instance, the previous interval, 60 by
			// default, is kept.
			if(mBanner != null && mBanner.mAdInstance != null)
				mRefreshInterval = Math.max(mBanner.mAdInstance.refreshInterval, 5);

			// When auto refresh is off, this method only cancels the timer.
			if(mShouldAutoRefresh)
				mHandler.postDelayed(mRefreshRunnable, mRefreshInterval * 1000);
		}catch (Exception exception) {
			TSUtils.handleException(exception, mStatsMapId);
		}
	}

	private void cancelRefreshTimer() {
		try {
			mHandler.removeCallbacks(mRefreshRunnable);
		}catch (Exception exception) {
			TSUtils.handleException(exception, mStatsMapId);
		}

	}

	private TSBanner buildBannerFromCustomClass(Class<?> customClass) throws InstantiationException, IllegalAccessException {
		if (customClass == null)
			throw new IllegalStateException();

		// Needs a no-argument constructor the caller can reach. A class that is not a TSBanner
		// fails the cast, and the caller's outer catch reports it as NO_VALID_AD.
		TSBanner customTSBanner = (TSBanner) customClass.newInstance();
		customTSBanner.mBannerListener = this;

		return customTSBanner;
	}

	// Send the impression pixel on receiving view for the channel
	void sendImpression() {
		try {
			TSAdUnit adUnit = mBanner.mAdInstance.getSingleAdUnit();
			if (adUnit != null && mImpressionPinger != null) {
				// Uses the single ad unit of the current banner's instance and marks it as sent
				// once the beacon has been handed to the pinger.
				mImpressionPinger.sendBeacon(adUnit.lanvaZaImpressionUrl);
				adUnit.impressionSent = true;
			}
		}catch(Exception exception) {
			TSUtils.handleException(exception, mStatsMapId);
		}
	}

	/*
	 * Tracks whether the view is in the foreground, resuming the refresh
	 * timer when it becomes visible and cancelling it when hidden.
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		try {
			boolean isVisible = (visibility == VISIBLE);
			mIsInForeground = isVisible;
			// Hiding the window cancels the refresh timer. Showing it reschedules using the
			// current interval.
			setAdVisibility(isVisible);
		}catch (Exception exception) {
			TSUtils.handleException(exception, mStatsMapId);
		}
	}
	
	private void setAdVisibility(boolean isVisible) {
		try {
			if(isVisible) {
				scheduleNextRequest();
			}else {
				cancelRefreshTimer();
			}
		}catch (Exception exception) {
			TSUtils.handleException(exception, mStatsMapId);
		}
	}
	
	public void setCampaignId(String campaignId) {
		mCampaignId = campaignId;
	}
	
	/**** TSPingerListener Methods and Ad request ****/
	@Override
	public void onPingerReceiveAdInstance(TSAdInstance adInstance) {
		try {
			// The new instance is attached to the old banner before the validity check, so
			// onBannerFailedToLoad can find its fallBackUrl.
			if (mBanner != null)
				mBanner.mAdInstance = adInstance;

			// The stats map moves to the new instance: the previous id's map is dropped and an
			// empty one is created under adInstance.id.
			TSStatsMap.remove(mStatsMapId);
			mStatsMapId = adInstance.id;
			TSStatsMap.newStatsMap(mStatsMapId);

			// if the data received from the server isn't valid, we invoke onBannerFailedToLoad()
			if (!adInstance.isValid()) {
				onBannerFailedToLoad(TSErrorCode.NO_VALID_AD);
				return;
			}

			// if the adapter class can't be loaded using forName, report the failure
			String fullCustomClassName = TSUtils.getFullClassPathFromName(adInstance.adapterClassName);
			Class<?> customClass = null;

			try {
				// The old banner is destroyed before its replacement is built, even if class
				// lookup then fails.
				if (mBanner != null)
					mBanner.destroy();

				customClass = Class.forName(fullCustomClassName);
				TSUtils.printDebugLog("adapter class to be used: " + fullCustomClassName);
				mBanner = buildBannerFromCustomClass(customClass);
				mBanner.mAdInstance = adInstance;
				mBanner.mAdUnitId = mAdUnitId;
				mBanner.requestBannerWithSize(mContext, new TSAdSize(mBanner.mAdInstance.width, mBanner.mAdInstance.height), adInstance.adapterInfo);
				// The next refresh is scheduled as soon as the request goes out, using the new
				// instance's interval, without waiting for load success.
				scheduleNextRequest();
			}catch (ClassNotFoundException classNotFound) {
				TSUtils.printDebugLog(adInstance.adapterClassName + " class not found (" + fullCustomClassName + "). Please make sure you have included the right files.");
				onBannerFailedToLoad(TSErrorCode.INVALID_CLASS);
			}
		}catch (Exception exception) {
			TSUtils.handleException(exception, mStatsMapId);
			// Any other failure, including reflection errors from buildBannerFromCustomClass, is
			// reported as NO_VALID_AD.
			onBannerFailedToLoad(TSErrorCode.NO_VALID_AD);
		}

	}
	
	@Override
	public void onPingerFailure() {
		try {
			String error = Thread.currentThread().getId() + "Connection failed! Clearing pending request";
			TSUtils.printDebugLog(error);
	
			if(mAdViewListener != null)
				mAdViewListener.onAdViewFailedToLoad(this,TSErrorCode.CONNECTION_FAILURE);
	
			// A connection failure still schedules a retry after the usual interval.
			scheduleNextRequest();
		}catch (Exception exception) {
			TSUtils.handleException(exception, mStatsMapId);
		}
	}
	
	@Override
	public void onPingerReceiveSdkConfig(TSConfigHelper.Config newConfig) {
		// Not used by LanvaZaAdView
	}

	@Override
	public void onPingerReceiveActiveApps(Map<String, String> activeApps) {
		// Not used by LanvaZaAdView
	}

	@Override
	public TSRequestParams onRequestParams() {
		try {
			TSRequestParams requestParams = new TSRequestParams();
			requestParams.adUnitId = mAdUnitId;
			requestParams.campaignId = mCampaignId;
			// A missing keyword map is sent as an empty string.
			requestParams.keywordsString = (mKeywordMap == null) ? "" : mKeywordMap.toString();
			requestParams.statsPayload = TSStatsMap.getPayload(mStatsMapId);

			return requestParams;
		}catch (Exception exception) {
			TSUtils.handleException(exception, mStatsMapId);
		}
		
		// Reached only when building the parameters threw.
		return null;
	}
	
	
	/**** AdvertisingIdTaskListener and Ad request****/
	
	@Override
	public void onFetchAdvertisingIdCompleted() {
		// mPinger is null after destroy, so a late completion does not request an ad.
		if (mPinger != null)
			mPinger.requestAd();	
	}
	/**** TSBannerListener Methods and Ad load*****/

	@Override
	public void onBannerLoaded(View bannerView) {
		try {
			removeAllViews();
			// Clearing first keeps exactly one child. An index of -1 appends the view at the end.
			addView(bannerView, -1);
			sendImpression();

			if(mAdViewListener != null)
				mAdViewListener.onAdViewLoaded(this);
		}catch (Exception exception) {
			TSUtils.handleException(exception, mStatsMapId);
		}
	}

	@Override
	public void onBannerFailedToLoad(TSErrorCode errorCode) {
		try {
			TSUtils.printDebugLog("Banner failed to load: " + errorCode.toString());
			TSStatsMap.addError(mStatsMapId, errorCode);
	
			// If a fallback url exists, a request is sent to it and nothing else happens here: no
			// view removal, no reschedule and no listener call.
			if (mBanner != null && (mBanner.mAdInstance != null) && (mBanner.mAdInstance.fallBackUrl != null)) {
				TSUtils.printDebugLog("Banner failed to load and fallback url is present. Using fallback url");
	
				if (mPinger != null)
					mPinger.sendRequest(mBanner.mAdInstance.fallBackUrl);
			}else {
				if(mBanner != null) {
					// Detaching the listener keeps late callbacks from the abandoned banner away
					// from this view.
					mBanner.mBannerListener = null;
					mBanner = null;
				}
	
				removeAllViews();
				scheduleNextRequest();
	
				if (mAdViewListener != null)
					mAdViewListener.onAdViewFailedToLoad(this, errorCode);
			}
		}catch(Exception exception) {
			TSUtils.handleException(exception, mStatsMapId);
		}
	}
	
	@Override
	public void onBannerExpanded() {
		// The timer is stopped so a refresh cannot replace an ad while it is expanded.
		mAdExpanded = true;
		cancelRefreshTimer();

		if(mAdViewListener != null)
			mAdViewListener.onAdViewExpanded(this);
	}

	@Override
	public void onBannerCollapsed() {
		// Collapsing resumes the refresh cycle. This runs both from the banner and from the close
		// broadcast.
		mAdExpanded = false;
		scheduleNextRequest();

		if(mAdViewListener != null)
			mAdViewListener.onAdViewCollapsed(this);
	}
	
}
