package com.lanvaza.example;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of a WebView that Robolectric lacks: its WebView loads no page and runs no
 * script. This shadow keeps each WebView given a page; finishPageLoads() finishes those loads and
 * delivers the ts://finishLoad navigation that a TSJS creative's script makes.
 */
@Implements(WebView.class)
public class PageHost extends ShadowWebView {

    private static final List<WebView> loading = new ArrayList<>();

    @RealObject
    private WebView webView;

    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
                                       String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        loading.add(webView);
    }

    /** Finishes every page given since the last call; returns their WebViews. */
    public static List<WebView> finishPageLoads() {
        List<WebView> finished = new ArrayList<>(loading);
        loading.clear();
        for (WebView view : finished) {
            ShadowWebView shadow = Shadow.extract(view);
            LoadDataWithBaseURL page = shadow.getLastLoadDataWithBaseURL();
            shadow.getWebViewClient().onPageStarted(view, page.baseUrl, null);
            shadow.getWebViewClient().onPageFinished(view, page.baseUrl);
            if (page.data.contains("ts://finishLoad")) {
                shadow.getWebViewClient().shouldOverrideUrlLoading(view, "ts://finishLoad");
            }
        }
        return finished;
    }

    @Resetter
    public static void reset() {
        loading.clear();
        ShadowWebView.reset();
    }
}
