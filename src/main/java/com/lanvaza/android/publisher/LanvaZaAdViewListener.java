package com.lanvaza.android.publisher;

/**
 * Interface to listen for ad view events from the 
 * {@link LanvaZaAdView LanvaZaAdView} class.
 */
public interface LanvaZaAdViewListener {
	/**
	 * No callback is made after destroy() clears the listener.
	 */
	public void onAdViewLoaded(LanvaZaAdView adView);
	public void onAdViewFailedToLoad(LanvaZaAdView adView, TSErrorCode errorCode);
	public void onAdViewExpanded(LanvaZaAdView adView);
	public void onAdViewCollapsed(LanvaZaAdView adView);
}
