/*
 * Follows the redirects of a click URL in a hidden WebView before the in-app browser opens, so the
 * browser receives the last URL reached. A single lazily created instance allows only one
 * resolution at a time. Intents not aimed at TSInAppBrowserActivity skip resolution and run the
 * callback at once. The shared timeout runnable ends a resolution when a page finishes with no
 * redirect pending or when the configured timeout passes, whichever comes first. It then writes
 * the final URL into the intent, resets state and runs the callback.
 */
package com.lanvaza.android.publisher;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

public class TSLinkResolver {

    private static TSLinkResolver mInstance = null;

    private Handler mHandler;
    private boolean isResolvingLink;
    private Runnable mTimeoutRunnable;

    static TSLinkResolver getInstance() {
        if (mInstance == null) {
            mInstance = new TSLinkResolver();
        }
        return mInstance;
    }

    private TSLinkResolver() {
        mHandler = new Handler(Looper.getMainLooper());
        reset();
    }

    private void reset() {
        mHandler.removeCallbacks(mTimeoutRunnable);
        isResolvingLink = false;
    }

    public void resolveUrlString(final Context context, final Intent intent, final Runnable callback) {
        // A second request made while one is pending is dropped, and its callback never runs.
        if (isResolvingLink) {
            TSUtils.printDebugLog("Already resolving a link. Skipping");
            return;
        }

        if (callback == null) {
            TSUtils.printDebugLog("Resolving link with no callback. Skipping");
            return;
        }

        if ((intent.getComponent() == null) || !intent.getComponent().getClassName().equals(TSInAppBrowserActivity.class.getName())) {
            callback.run();
            return;
        }
        isResolvingLink = true;
        final String url = intent.getStringExtra("broswerUrlParcel");
        TSUtils.printDebugLog("Resolving link: " + url);
        final WebView webView = new WebView(context);
        // A one-element array lets the anonymous classes update the final URL they share.
        final String[] finalUrl = {url};
        mTimeoutRunnable = new Runnable() {
            // Guards against running twice, since both the run posted on page finish and the
            // delayed timeout can fire.
            private boolean ran = false;

            @Override
            public void run() {
                try {
                    if (ran) {
                        return;
                    }
                    ran = true;

                    webView.destroy();
                    intent.putExtra("broswerUrlParcel", finalUrl[0]);
                    // reset removes the pending timeout, so after an early finish the delayed run
                    // is cancelled.
                    reset();
                    callback.run();
                } catch (Exception e) {
                    TSUtils.handleException(e);
                    reset();
                }
            }
        };
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            private String lastLoadedUrl = "";
            private String lastStartedPage = "";
            private List<String> urls = new ArrayList<String>();

            private void visitUrl(String url) {
                // Only a URL not seen before becomes the final URL; for example, visiting A, then
                // B, then A again leaves B as the final URL.
                if (!urls.contains(url)) {
                    urls.add(url);
                    finalUrl[0] = url;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                lastStartedPage = url;
                visitUrl(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                lastLoadedUrl = url;
                visitUrl(url);
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Equal values mean the last page started is also the last URL requested, so no
                // redirect is pending.
                if (lastLoadedUrl.equals(lastStartedPage)) {
                    view.post(mTimeoutRunnable);
                }
            }
        });

        // linkResolveTimeout is in seconds; for example, a value of 5 gives a 5000 ms delay.
        mHandler.postDelayed(mTimeoutRunnable, (TSConfigHelper.getConfig().linkResolveTimeout * 1000));
        webView.loadUrl(url);
    }
}
