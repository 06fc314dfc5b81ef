package com.lanvaza.android.publisher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the interstitial adapters, and the custom-HTML interstitial itself: it preloads the ad
 * unit's HTML in a WebView that TSCustomHtmlActivity then shows.
 */
public class TSInterstitial {

	/**
	 * Used to return callbacks from an interstitial adapter to LanvaZaInterstitial.
	 */
	public interface TSInterstitialListener {
		void onInterstitialLoaded();

		void onInterstitialFailedToLoad(TSErrorCode errorCode);

		void onInterstitialShown();

		void onInterstitialDismissed();

		void onInterstitialCompletedVideo();

		void onInterstitialSkippedVideo();
	}

	// Preloaded WebViews and the shown ad instances, by ad instance id, for the interstitial screens
	static Map<String, WebView> preLoadedWebViewsByResponseId = new HashMap<String, WebView>();
	static Map<String, TSAdInstance> adInstancesById = new HashMap<String, TSAdInstance>();

	TSInterstitialListener mInterstitialListener;
	TSAdInstance mAdInstance;
	String mAdUnitId;
	Context mContext;

	static WebView getPreLoadedWebView(String id) {
		return preLoadedWebViewsByResponseId.get(id);
	}

	public void requestInterstitial(Map<String, Object> extras) {
		try {
			WebView webView = TSUtils.createWebView(mContext);
			preLoadedWebViewsByResponseId.put(mAdInstance.id, webView);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					if (mInterstitialListener != null) {
						mInterstitialListener.onInterstitialLoaded();
					}
				}
			});
			webView.loadDataWithBaseURL(mAdInstance.getSingleAdUnit().baseUrl, mAdInstance.getSingleAdUnit().html,
					"text/html", "utf-8", "");
		} catch (Exception e) {
			TSUtils.handleException(e, mAdInstance);
		}
	}

	public void showInterstitial() {
		showInterstitial(TSCustomHtmlActivity.class);
	}

	/**
	 * Starts the ad's screen, which finds its ad instance by id, then reports it shown.
	 */
	void showInterstitial(Class<? extends Activity> activityClass) {
		adInstancesById.put(mAdInstance.id, mAdInstance);
		Intent intent = new Intent(mContext, activityClass);
		intent.putExtra("adInstanceIdParcel", mAdInstance.id);
		intent.putExtra("adUnitIdParcel", mAdUnitId);
		mContext.startActivity(intent);
		if (mInterstitialListener != null) {
			mInterstitialListener.onInterstitialShown();
		}
	}

	void destroy() {
		mInterstitialListener = null;
		if (mAdInstance != null) {
			preLoadedWebViewsByResponseId.remove(mAdInstance.id);
			adInstancesById.remove(mAdInstance.id);
		}
	}
}
