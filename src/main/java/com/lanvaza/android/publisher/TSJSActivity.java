/*
 * Shows a JavaScript interstitial in full screen by taking the WebView that TSJSInterstitial
 * preloaded under the ad instance id and placing it in a RelativeLayout with a close button. Link
 * taps in the page are intercepted: a click beacon is sent, an intent is built for the URL, and
 * TSLinkResolver runs it with request code 2, which marks that another activity is on top. The
 * flags mAdBeingClosed and mIsShowingAnotherActivity gate closeAd. Together they make sure the
 * page is told of the close and the view is destroyed only once, and never while the
 * clicked-through activity is open.
 */
package com.lanvaza.android.publisher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

public class TSJSActivity extends TSInterstitialActivity {
    private WebView mWebView;
    private TSAdUnit mAdUnit;
    private RelativeLayout mLayout;
    private Button mCloseButton;
    private Context context = this;
    /**
     * Set on the first accepted close so that any later closeAd call does nothing.
     */
    private boolean mAdBeingClosed = false;
    /**
     * True from a click until onActivityResult receives request code 2; while it is true, closeAd
     * is ignored.
     */
    private boolean mIsShowingAnotherActivity = false;

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            mAdUnit = mAdInstance.getSingleAdUnit();

            // This WebView was loaded by TSJSInterstitial.requestInterstitial; setting a new
            // WebViewClient here replaces the one that handled the load signals, so from now on
            // every navigation counts as a click.
            mWebView = TSInterstitial.getPreLoadedWebView(mAdInstance.id);
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                    try {
                        new TSPinger(context).sendBeacon(mAdUnit.lanvaZaClickUrl);

                        showProgressDialog();
                        Intent intent = TSUtils.getIntentForClick(context, mAdInstance, urlNewString,
                                false, mAdUnitId);
                        mIsShowingAnotherActivity = true;
                        TSLinkResolver.getInstance().resolveUrlString(context, intent, new
                                OnClickActivityRunnable(intent, 2));
                        // Returning true keeps the WebView on the ad page; the click target opens
                        // through the intent instead.
                        return true;
                    } catch (Exception e) {
                        TSUtils.handleException(e, mAdInstance);
                        return false;
                    }
                }
            });
            mWebView.setOnTouchListener(onTouchListener);
            // Calls a JavaScript function defined by the page to signal that the ad is now
            // visible.
            mWebView.loadUrl("javascript:webviewDidAppear();");
            setupFrame();
        } catch (Exception e) {
            TSUtils.handleException(e, mAdInstance);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2 matches the request code given to OnClickActivityRunnable when a link is clicked.
        if (2 == requestCode) {
            mIsShowingAnotherActivity = false;
        }
    }

    @SuppressWarnings("deprecation")
    private void setupFrame() {
        try {
            mLayout = new RelativeLayout(this);
            mCloseButton = new Button(this);
            setCloseButton(mCloseButton);

            mWebView.setLayoutParams(TSCustomHtmlActivity.getRelativeLayoutParams());
            mLayout.addView(mWebView);
            mLayout.addView(mCloseButton);

            setContentView(mLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                    .FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        } catch (Exception e) {
            TSUtils.handleException(e, mAdInstance);
        }
    }

    @Override
    void closeAd() {
        try {
            if (!mAdBeingClosed && !mIsShowingAnotherActivity) {
                mAdBeingClosed = true;
                mWebView.loadUrl("javascript:webviewDidClose();");

                TSUtils.sendActivityDismissIntent(getApplicationContext(), mAdUnitId);
                setResult(RESULT_OK, new Intent());
                // The WebView is detached from the layout before destroy, so the layout no longer
                // holds a destroyed view when the activity finishes.
                mLayout.removeView(mWebView);
                mWebView.destroy();
                finish();
            }
        } catch (Exception e) {
            TSUtils.handleException(e, mAdInstance);
        }
    }
}
