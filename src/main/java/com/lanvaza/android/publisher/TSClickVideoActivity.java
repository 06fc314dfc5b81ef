package com.lanvaza.android.publisher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

/**
 * Full-screen interstitial that shows the ad HTML in a WebView with a close button over it.
 */
public class TSClickVideoActivity extends TSInterstitialActivity {

	private RelativeLayout mLayout;
	private Button mCloseButton;
	private WebView mWebView;
	private TSAdUnit mAdUnit;

	private boolean mAdBeingClosed = false;
	private boolean mIsShowingAnotherActivity = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			TSUtils.printDebugLog("New Frame Created");

			// Get the ad unit with the necessary parameters
			mAdUnit = mAdInstance.getSingleAdUnit();

			// loadAd must run first, because displayAd adds mWebView to the layout.
			loadAd();
			displayAd();
		} catch (Exception e) {
			TSUtils.handleException(e, mAdInstance);
		}
	}

	private void loadAd() {
		try {
			final Context context = this;
			// Web view client that handles clicks inside the ad
			WebViewClient webViewClient = new WebViewClient() {
				// overriding shouldOverrideUrlLoading is necessary to allow our
				// web browser to load and handle the new urls
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
					// Every navigation inside the ad counts as a click. It sends the beacon, shows
					// the loading dialog, then opens the resolved URL in another activity.
					// Returning true keeps the WebView from loading the URL itself.
					try {
						// Send a beacon to LanvaZa
						new TSPinger(context).sendBeacon(mAdUnit.lanvaZaClickUrl);

						showProgressDialog();
						Intent intent = TSUtils.getIntentForClick(context,
								mAdInstance, urlNewString, false, mAdUnitId);
						// Set before resolving, so closeAd is ignored while the click-through is
						// pending or open. It is cleared in onActivityResult for request code 2.
						mIsShowingAnotherActivity = true;
						TSLinkResolver.getInstance().resolveUrlString(context,
								intent, new OnClickActivityRunnable(intent, 2));
						return true;
					} catch (Exception e) {
						TSUtils.handleException(e, mAdInstance);
						return false;
					}
				}
			};

			mWebView = TSUtils.createWebView(context);
			mWebView.setWebViewClient(webViewClient);
			mWebView.setOnTouchListener(onTouchListener);
			mWebView.loadDataWithBaseURL(mAdUnit.baseUrl, mAdUnit.html, "text/html", "utf-8", "");
		} catch (Exception e) {
			TSUtils.handleException(e, mAdInstance);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 2 matches the request code passed to OnClickActivityRunnable.
		if (2 == requestCode) {
			mIsShowingAnotherActivity = false;
		}
	}

	private void displayAd() {
		try {
			mLayout = new RelativeLayout(this);

			mCloseButton = new Button(this);
			setCloseButton(mCloseButton);
			mWebView.setLayoutParams(getRelativeLayoutParams());

			mLayout.addView(mWebView);
			mLayout.addView(mCloseButton);
			mWebView.setVisibility(View.VISIBLE);
			setContentView(mLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
		} catch (Exception e) {
			TSUtils.handleException(e, mAdInstance);
		}
	}

	/*
	 * Method that is used to close the ad, clean up internal data
	 */
	@Override
	void closeAd() {
		try {
			// These flags make closing run only once, and never while the click-through activity
			// is open.
			if (!mAdBeingClosed && !mIsShowingAnotherActivity) {
				mAdBeingClosed = true;
				// Send a broadcast message to notify the interstitial that the
				// ad presentation has ended for this ad unit.
				TSUtils.sendActivityDismissIntent(getApplicationContext(), mAdUnitId);
				setResult(RESULT_OK, new Intent());

				// Destroy all the views properly, to avoid leaking window
				// error
				mLayout.removeAllViews();
				mWebView.destroy();
				this.finish();
			}
		} catch (Exception e) {
			TSUtils.handleException(e, mAdInstance);
		}
	}

	// Returns the relative params for views inside our layout
	static RelativeLayout.LayoutParams getRelativeLayoutParams() {
		// The view fills the whole parent. The close button is added after the WebView, so it is
		// drawn on top.
		RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		return relativeParams;
	}
}
