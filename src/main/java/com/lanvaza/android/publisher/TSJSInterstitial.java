package com.lanvaza.android.publisher;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

public class TSJSInterstitial extends TSInterstitial {

    private WebView preRenderedWebView;

    @Override
    public void requestInterstitial(Map<String, Object> paramsMap) {
        try {
            preRenderedWebView = TSUtils.createWebView(mContext);
            // The view must be registered here before showInterstitial starts TSJSActivity, which
            // looks it up by this id.
            preLoadedWebViewsByResponseId.put(mAdInstance.id, preRenderedWebView);

            preRenderedWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                    try {
                        if (urlNewString.contains("ts://finishLoad")) {
                            if (mInterstitialListener != null) {
                                mInterstitialListener.onInterstitialLoaded();
                            }
                        } else if (urlNewString.contains("ts://failLoad")) {
                            if (mInterstitialListener != null) {
                                mInterstitialListener.onInterstitialFailedToLoad(TSErrorCode.EXTERNAL_AD_NETWORK_FAIL);
                            }
                        } else {
                            // Any other URL returns false and loads inside the WebView as usual;
                            // click handling is left to TSJSActivity.
                            return false;
                        }
                        return true;
                    } catch (Exception e) {
                        TSUtils.handleException(e, mAdInstance);
                        return false;
                    }
                }
            });
            
            preRenderedWebView.loadDataWithBaseURL(mAdInstance.getSingleAdUnit().baseUrl, mAdInstance.getSingleAdUnit
                    ().html, "text/html", "utf-8", "");

        } catch (Exception e) {
            TSUtils.handleException(e, mAdInstance);
        }
    }

    @Override
    public void showInterstitial() {
        showInterstitial(TSJSActivity.class);
    }
}
