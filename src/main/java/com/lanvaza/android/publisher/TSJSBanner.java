package com.lanvaza.android.publisher;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

public class TSJSBanner extends TSBanner {

    private WebView mAdView;

    @Override
    @SuppressWarnings("deprecation")
    protected void requestBannerWithSize(Context context, TSAdSize size, Map<String, Object>
            paramsMap) {
        try {

            mContext = context;

            mAdView = TSUtils.createWebView(context);
            mAdView.setOnTouchListener(onTouchListener);

            mAdView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                    try {
                        // Matching uses contains, so the signal string may appear anywhere in the
                        // URL.
                        if (urlNewString.contains("ts://finishLoad")) {
                            if (mBannerListener != null) {
                                mBannerListener.onBannerLoaded(view);
                            }
                        } else if (urlNewString.contains("ts://failLoad")) {
                            if (mBannerListener != null) {
                                mBannerListener.onBannerFailedToLoad(TSErrorCode
                                        .EXTERNAL_AD_NETWORK_FAIL);
                            }
                        } else {
                            if (mBannerListener != null) {
                                mBannerListener.onBannerExpanded();
                            }

                            showProgressDialog();
                            Intent intent = TSUtils.getIntentForClick(mContext, mAdInstance,
                                    urlNewString, true, mAdUnitId);
                            TSLinkResolver.getInstance().resolveUrlString(mContext, intent, new
                                    OnClickActivityRunnable(intent));
                        }
                        // Every handled case returns true, so the WebView never navigates away
                        // from the ad HTML; false is returned only when handling threw.
                        return true;
                    } catch (Exception e) {
                        TSUtils.handleException(e, mAdInstance);
                        return false;
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode,
                                            String description, String failingUrl) {

                    // The finishLoad signal URL is not a real load error
                    if (failingUrl.contains("ts://finishLoad")) {
                        return;
                    }

                    TSUtils.printDebugLog("~!!!! " + description + ", " + failingUrl);
                    if (mBannerListener != null) {
                        mBannerListener.onBannerFailedToLoad(TSErrorCode.UNSPECIFIED);
                    }
                }
            });
            // baseUrl resolves relative links in the HTML; the final empty string is the history
            // URL.
            mAdView.loadDataWithBaseURL(mAdInstance.getSingleAdUnit().baseUrl, mAdInstance
                    .getSingleAdUnit().html, "text/html", "utf-8", "");

        } catch (Exception e) {
            TSUtils.handleException(e, mAdInstance);
        }
    }
}
