// Stand-in for the MRAID kit, which can't be had here: a WebView that loads the creative and hands
// its MRAID requests (mraid://command?params, tel: and sms: links) to the listeners.
package com.lanvaza.sourcekit.mraid;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MRAIDView extends WebView {

    private final MRAIDViewListener listener;
    private final MRAIDNativeFeatureListener nativeFeatureListener;
    private boolean loaded = false;

    public MRAIDView(Context context, String baseUrl, String data, String[] supportedNativeFeatures,
                     MRAIDViewListener listener, MRAIDNativeFeatureListener nativeFeatureListener,
                     boolean isInterstitial, boolean useExtension) {
        super(context);
        this.listener = listener;
        this.nativeFeatureListener = nativeFeatureListener;
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!loaded) {
                    loaded = true;
                    MRAIDView.this.listener.mraidViewLoaded(MRAIDView.this);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                MRAIDView.this.listener.mraidViewFailed(MRAIDView.this);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleRequest(url);
            }
        });
        loadDataWithBaseURL(baseUrl, data, "text/html", "utf-8", null);
    }

    private boolean handleRequest(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if ("tel".equals(scheme)) {
            nativeFeatureListener.mraidNativeFeatureCallTel(url);
        } else if ("sms".equals(scheme)) {
            nativeFeatureListener.mraidNativeFeatureSendSms(url);
        } else if (!"mraid".equals(scheme)) {
            return false;
        } else if ("expand".equals(uri.getHost())) {
            listener.mraidViewExpand(this);
        } else if ("close".equals(uri.getHost())) {
            listener.mraidViewClose(this);
        } else if ("resize".equals(uri.getHost())) {
            listener.mraidViewResize(this, intParameter(uri, "width"), intParameter(uri, "height"),
                    intParameter(uri, "offsetX"), intParameter(uri, "offsetY"));
        } else if ("open".equals(uri.getHost())) {
            nativeFeatureListener.mraidNativeFeatureOpenBrowser(uri.getQueryParameter("url"));
        } else if ("playVideo".equals(uri.getHost())) {
            nativeFeatureListener.mraidNativeFeaturePlayVideo(uri.getQueryParameter("url"));
        } else if ("storePicture".equals(uri.getHost())) {
            nativeFeatureListener.mraidNativeFeatureStorePicture(uri.getQueryParameter("url"));
        } else if ("createCalendarEvent".equals(uri.getHost())) {
            nativeFeatureListener.mraidNativeFeatureCreateCalendarEvent(uri.getQueryParameter("eventJSON"));
        }
        return true;
    }

    private static int intParameter(Uri uri, String name) {
        String value = uri.getQueryParameter(name);
        return value == null ? 0 : Integer.parseInt(value);
    }
}
