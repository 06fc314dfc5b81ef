package com.lanvaza.android.publisher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

/**
 * LanvaZa back-end communications tool for retrieving the SDK configuration.
 * This tool uses a singleton pattern and a single instance of this class will
 * be created when called from other classes.
 * 
 */
class TSConfigHelper implements TSPinger.TSPingerListener, TSUtils.AdvertisingIdTaskListener {

	// Default values to be used when server doesn't send us any
	final static int RETARGETING_INTERVAL = 300;
	/**
	 * Defaults used until the server sends values. They also cover values missing from the stored
	 * preferences.
	 */
	final static int MAX_STATS_MAP_LENGTH = 1000;
	final static int LINK_RESOLVER_TIMEOUT = 2;
	final static int STACK_TRACE_LINES = 0;
	final static boolean LOG_EXCEPTION = true;

	/**
	 * Set of parameter to be used throughout the SDK
	 * 
	 */
	static class Config {
		/**
		 * The no-arg constructor keeps these defaults. getConfig returns it when no helper exists
		 * yet.
		 */
		int retargetingInterval = RETARGETING_INTERVAL;
		int linkResolveTimeout = LINK_RESOLVER_TIMEOUT;
		int maxStatsMapLength = MAX_STATS_MAP_LENGTH;
		int stackTraceLines = STACK_TRACE_LINES;
		boolean logException = LOG_EXCEPTION;

		Config() {
		}

		/**
		 * Reads the values last stored by onPingerReceiveSdkConfig. The keys must match the ones
		 * written there.
		 */
		private Config(Context context) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			this.retargetingInterval = prefs.getInt("retargeting_interval", RETARGETING_INTERVAL);
			this.stackTraceLines = prefs.getInt("show_stack_trace", STACK_TRACE_LINES);
			this.maxStatsMapLength = prefs.getInt("max_stats_map", MAX_STATS_MAP_LENGTH);
			this.linkResolveTimeout = prefs.getInt("link_resolve_timeout", LINK_RESOLVER_TIMEOUT);
			this.logException = prefs.getBoolean("log_exception", LOG_EXCEPTION);
		}

	}

	private static TSConfigHelper mInstance = null;
	private Config mConfig;
	private TSPinger mPinger;
	private Context mContext;
	private BroadcastReceiver mScreenStateReceiver;

	/**
	 * Get or create the single instance of <code>TSConfigHelper</code> class
	 * 
	 * @param context
	 *            Context to be used by <code>TSConfigHelper</code> class
	 * @return returns the <code>TSConfigHelper</code> instance to be used
	 */
	static TSConfigHelper getInstance(Context context) {
		// The first call keeps its context and sends a config request at once. Later calls reuse
		// that instance and ignore their context.
		if (mInstance == null) {
			mInstance = new TSConfigHelper(context);
			mInstance.sendConfigRequest();
		}
		return mInstance;
	}

	/**
	 * Get the current configuration.
	 * NOTE: This method does not create an instance.
	 * 
	 * @return returns the <code>Config</code> to be used
	 */
	static Config getConfig() {
		if (mInstance == null) {
			// This is returning a default config instance
			// in case no one has initialized the TSConfigHelper instance
			return new Config();
		}
		return mInstance.mConfig;
	}

	/*
	 * Constructor for the <code>TSConfigHelper</code> class
	 */
	protected TSConfigHelper(Context context) {
		mContext = context;
		mPinger = new TSPinger(context);
		mPinger.setPingerListener(this);
		mConfig = new Config(context);
	}

	static void startHelper(Context context) {
		// Also re-fetches the config each time the user unlocks the device.
		getInstance(context).registerScreenStateBroadcastReceiver();
	}

	static void destroy(Context context) {
		if (mInstance != null) {
			mInstance.unregisterScreenStateBroadcastReceiver();
			// After this, getConfig falls back to defaults until getInstance runs again.
			mInstance = null;
		}
	}

	private void registerScreenStateBroadcastReceiver() {
		try {
			// The guard keeps the receiver from being registered twice.
			if (mScreenStateReceiver == null) {
				// Receiver to listen for the user unlocking the device
				mScreenStateReceiver = new BroadcastReceiver() {

					public void onReceive(Context context, Intent intent) {
						String action = intent.getAction();
						if (Intent.ACTION_USER_PRESENT.equals(action)) {
							sendConfigRequest();
						}
					}
				};
				IntentFilter intentListener = new IntentFilter(Intent.ACTION_USER_PRESENT);
				mContext.registerReceiver(mScreenStateReceiver, intentListener);
			}
		} catch (Exception e) {
			TSUtils.handleException(e);
		}
	}

	private void unregisterScreenStateBroadcastReceiver() {
		try {
			if (mContext != null && mScreenStateReceiver != null) {
				try {
					mContext.unregisterReceiver(mScreenStateReceiver);
					// Cleared only after a successful unregister.
					this.mScreenStateReceiver = null;
				} catch (Exception e) {
					TSUtils.printDebugLog("Failed to unregister screen state receiver (never registered).");
				}
			}
		} catch (Exception e) {
			TSUtils.handleException(e);
		}
	}

	/*
	 * Generate a LanvaZa ping call to fetch configuration variables
	 */
	private void sendConfigRequest() {
		try {
			// Offline, nothing is fetched. Online, the advertising id is updated first, and
			// onFetchAdvertisingIdCompleted sends the actual request.
			if (TSUtils.internetIsActive(mContext)) {
				TSUtils.updateAdvertisingId(this.mContext, this);
			}
		} catch (Exception e) {
			TSUtils.handleException(e);
		}
	}

	// TSPingerListener method
	@Override
	public void onPingerReceiveAdInstance(TSAdInstance adInstance) {
		// no-op
	}

	// TSPingerListener method
	@Override
	public void onPingerReceiveActiveApps(Map<String, String> applications) {
		// no-op
	}

	// TSPingerListener method
	@Override
	public void onPingerReceiveSdkConfig(Config newConfig) {
		// Make sure that we don't let our devices become unresponsive in case
		// server spawns configuration with short delay
		if (newConfig.retargetingInterval < RETARGETING_INTERVAL) {
			// Floor on the interval: a server value of 60 becomes 300.
			newConfig.retargetingInterval = RETARGETING_INTERVAL;
		}

		// Check if at least one value changed
		boolean commitRequired = mConfig.linkResolveTimeout != newConfig.linkResolveTimeout
				|| mConfig.maxStatsMapLength != newConfig.maxStatsMapLength
				|| mConfig.retargetingInterval != newConfig.retargetingInterval
				|| mConfig.stackTraceLines != newConfig.stackTraceLines
				|| mConfig.logException != newConfig.logException;

		// The new config takes effect even when nothing changed. Preferences are written only when
		// some field differs.
		mConfig = newConfig;
		if (commitRequired) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
			pref.edit().putInt("retargeting_interval", mConfig.retargetingInterval)
					.putInt("show_stack_trace", mConfig.stackTraceLines)
					.putInt("max_stats_map", mConfig.maxStatsMapLength)
					.putInt("link_resolve_timeout", mConfig.linkResolveTimeout)
					.putBoolean("log_exception", mConfig.logException).commit();
		}
	}

	// TSPingerListener method
	@Override
	public void onPingerFailure() {
		TSUtils.printDebugLog("Pinger Failure");
	}

	@Override
	public TSRequestParams onRequestParams() {
		try {
			TSRequestParams params = new TSRequestParams();
			// Config requests belong to no ad unit, so a fixed id is sent.
			params.adUnitId = "DONTCARE";
			return params;
		} catch (Exception e) {
			TSUtils.handleException(e);
			return null;
		}
	}

	// AdvertisingIdTaskListener method
	@Override
	public void onFetchAdvertisingIdCompleted() {
		mPinger.requestConfiguration();
	}

}
