/*
 * Loads the URL from the broswerUrlParcel extra into a WebView with a plain WebViewClient, so
 * followed links load in the same view. A 40 dp close button overlays it at the top right. The
 * button and the back key both go through close, which sets RESULT_OK and broadcasts a dismiss for
 * the ad unit only when shouldBroadcastDismissParcel is true, then finishes.
 */
package com.lanvaza.android.publisher;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

/**
 * Shows a clicked web link in a WebView with a close button. Closing ends it with RESULT_OK and,
 * for a banner, tells the banner to collapse.
 */
public class TSInAppBrowserActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = TSUtils.createWebView(this);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("broswerUrlParcel"));

		Button closeButton = new Button(this);
		TSUtils.setButtonBackground(this, closeButton, 1);
		// 40 dp in pixels: at density 2.0 the button is 80 by 80 pixels.
		int size = (int) (40 * TSUtils.getDensity(this));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeButton.setLayoutParams(params);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});

		RelativeLayout layout = new RelativeLayout(this);
		// The WebView is added first, so the close button, added after it, draws on top.
		layout.addView(webView, TSCustomHtmlActivity.getRelativeLayoutParams());
		layout.addView(closeButton);
		setContentView(layout);
	}

	@Override
	public void onBackPressed() {
		// Back uses the same close path, so the result and the dismiss broadcast are never
		// skipped.
		close();
	}

	private void close() {
		setResult(RESULT_OK);
		if (getIntent().getBooleanExtra("shouldBroadcastDismissParcel", false))
			TSUtils.sendActivityDismissIntent(getApplicationContext(), getIntent().getStringExtra("adUnitIdParcel"));
		finish();
	}
}
