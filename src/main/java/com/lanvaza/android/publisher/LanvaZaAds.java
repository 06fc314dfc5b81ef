package com.lanvaza.android.publisher;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.WebView;

import java.util.List;

/**
 * <code>LanvaZaAds</code> is a global property class
 * used to set parameters that are global to the LanvaZa SDK 
 * (debug mode, test mode, etc.)
 */
public class LanvaZaAds {

	/**
	 * Can only be switched on; nothing here clears it during the process lifetime.
	 */
	private static boolean mTestMode = false;
	/**
	 * Sets the SDK test mode
	 */
	public static void setTestMode(){
		mTestMode = true;
	}

	/**
	 * Returns the SDK test mode. Package protected.
	 */
	static boolean getTestMode(){
		return mTestMode;
	}
	
	/**
	 * Sets the SDK to show debug log and enables WebView contents debugging.
	 */
	public static void setShowDebugLog(){
		// The flag is global to all ad views and cannot be switched off here.
		TSUtils.showDebugLog = true;
		setWebContentsDebugging();
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static void setWebContentsDebugging() {
		// setWebContentsDebuggingEnabled exists from KitKat on; the check avoids calling it on
		// older devices.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			WebView.setWebContentsDebuggingEnabled(true);
	}
	
	/**
	 * Sets the SDK to save debug log. 
	 * To access the saved messages, use the <code>getDebugLog()</code> method.
	 * 
	 * @see LanvaZaAds#getDebugLog()
	 */
	public static void setSaveDebugLog(){
		TSUtils.saveDebugLog = true;
	}

	/**
	 * Gets the debugs log messages that are saved in case 
	 * <code>setSaveDebugLog()</code> was called.
	 * 
	 * @see LanvaZaAds#setSaveDebugLog()
	 * 
	 * @return a List of LanvaZaLogEntry with the saved log entries.
	 */
	public static List<LanvaZaLogEntry> getDebugLog(){
		return TSUtils.getDebugLog();
	}

	/**
	 * Clears the SDK cache.
	 * 
	 * @param context	application context
	 */

	public static void clearCache(Context context){
		// A null context is ignored.
		if(context != null) TSCacheManager.clearEntireCache(context);
	}
	
	/**
	 * Returns the SDK's version string
	 */
	public static String getSDKVersion() {
		return "2.5.4";
	}
	
	/**
	 * Sends a tracking notification to LanvaZa for the specified ad unit,
	 * unless one has already been sent.
	 * @param context
	 *            for shared preferences
	 * @param adUnitId
	 *            the ad unit id you want to notify LanvaZa for
	 */

	public static void trackForAdUnitId(Context context, String adUnitId) {
		
	    SharedPreferences sharedPref = TSUtils.getTSSharedPreferences(context);
	    boolean didSendTracking = sharedPref.getBoolean("TSAdsTrackingSent", false);
	    
	    // This method reads the flag but never sets it, so repeat calls send again until something
	    // else stores true.
	    if (!didSendTracking) {
			TSTrackingPinger pinger = new TSTrackingPinger(context);	
			pinger.sendTrackingLink(adUnitId);
	    }
	}
}
