/*
 * Tests the interstitial lifecycle against the per-test ad server: load, show, dismiss and fetch
 * the next ad, the MRAID dialog, several kinds of failure, refusal after rotation, the fall-back
 * URL, and link handling while the ad is showing. interstitial() from SdkTestBase records listener
 * and video callbacks into events. loaded() serves a response, requests it and waits for the load.
 * show() opens whatever activity the SDK started, so each test can drive the ad's screen directly.
 */
package com.lanvaza.android.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.lanvaza.example.PageHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class InterstitialTest extends SdkTestBase {

    @Test
    public void interstitialLoadsShowsClosesAndGetsTheNextAd() throws Exception {
        serve("i", ad("TSJSInterstitial", "", BannerTest.JS));
        // Built with shouldGetNextAd true, the ad requests on its own without requestAd. After it
        // is dismissed it asks for the next ad, which is the second /ads/ad request below.
        LanvaZaInterstitial ad = interstitial(activity, "i", true);
        idleUntil(() -> PageHost.finishPageLoads() != null && events.contains("loaded"));
        assertTrue(ad.isReady());

        // The TSJSInterstitial adapter shows in TSJSActivity, and showing it reports "shown" and
        // sends the impression beacon.
        Activity screen = show(ad);
        assertTrue(screen instanceof TSJSActivity);
        assertEquals(List.of("loaded", "shown"), events);
        requests("/beacon/impression", 1);

        button(screen, "Close").performClick();
        idleUntil(() -> events.contains("dismissed"));
        assertTrue(screen.isFinishing());
        requests("/ads/ad", 2);
        ad.destroy();
    }

    @Test
    public void mraidInterstitialShowsFullScreenAndHidesOnBack() throws Exception {
        // The MRAID interstitial shows as a dialog rather than as a started activity. Back hides
        // it and reports "dismissed".
        LanvaZaInterstitial ad = loaded("m", ad("TSMRAIDInterstitial", "", ", \"html_vertical\": \"<p>\""));
        assertTrue(ad.showAd());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.onBackPressed();
        idleFor(0);
        assertEquals(List.of("loaded", "shown", "dismissed"), events);
        ad.destroy();
    }

    @Test
    public void reportsShowBeforeLoadExpiredAdPendingRequestAndTimeout() throws Exception {
        // This unit is built with shouldGetNextAd true, so it already requests once by itself, and
        // the explicit requestAd makes the second request. Both loads report, and no timeout
        // follows once the 3-second loading_timeout has passed.
        serve("twice", ad("TSJSInterstitial", ", \"loading_timeout\": 3", BannerTest.JS));
        LanvaZaInterstitial twice = interstitial(activity, "twice", true);
        twice.requestAd();
        requests("/ads/ad", 2);
        settle();
        idleUntil(() -> PageHost.finishPageLoads() != null && events.size() == 2);
        idleFor(3);
        assertEquals(List.of("loaded", "loaded"), events);
        assertTrue(twice.isReady());
        events.clear();

        // Showing an ad that never loaded returns false and reports NO_VALID_AD.
        assertFalse(interstitial(activity, "none", false).showAd());
        assertEquals("failed NO_VALID_AD", events.get(0));

        // With expire_time 1000, the loaded ad counts as expired, so isReady is false and showAd
        // reports AD_EXPIRED.
        LanvaZaInterstitial expired = loaded("e", ad("TSJSInterstitial", ", \"expire_time\": 1000", BannerTest.JS));
        assertFalse(expired.isReady());
        assertFalse(expired.showAd());
        assertTrue(events.contains("failed AD_EXPIRED"));

        // The TSInterstitial page with "<p>" never signals a finished load. While that request is
        // pending, a second requestAd returns false. AD_LOADING_TIMEOUT fires at exactly 3 s and
        // not at 2.9 s, and after it a new request is accepted again.
        serve("t", ad("TSInterstitial", ", \"loading_timeout\": 3", ", \"html_vertical\": \"<p>\""));
        LanvaZaInterstitial slow = interstitial(activity, "t", false);
        assertTrue(slow.requestAd());
        // "TSInterstitial-1" is the instance id that ad() gives this response.
        idleUntil(() -> TSInterstitial.getPreLoadedWebView("TSInterstitial-1") != null);
        assertFalse(slow.requestAd());
        idleFor(2.9);
        assertFalse(events.contains("failed AD_LOADING_TIMEOUT"));
        idleFor(0.1);
        assertTrue(events.contains("failed AD_LOADING_TIMEOUT"));
        assertTrue(slow.requestAd());
    }

    @Test
    public void refusesAnAdFlowAfterRotation() throws Exception {
        // The ad is built on the application context instead of the activity. Switching to
        // landscape after the load makes showAd refuse with NO_VALID_AD.
        serve("f", ad("TSAdFlowInterstitial", "", ", \"html_vertical\": \"<p>\""));
        LanvaZaInterstitial ad = interstitial(RuntimeEnvironment.getApplication(), "f", false);
        ad.requestAd();
        idleUntil(() -> PageHost.finishPageLoads() != null && events.contains("loaded"));
        RuntimeEnvironment.setQualifiers("+land");
        assertFalse(ad.showAd());
        assertEquals(List.of("loaded", "failed NO_VALID_AD"), events);
    }

    @Test
    public void failedAdAsksTheFallBackUrlInstead() throws Exception {
        serve("good", ad("TSJSInterstitial", "", BannerTest.JS));
        // An adapter name with no class makes the ad use fall_back_url to unit "good". Only that
        // load reaches the listener.
        loaded("fb", ad("NoSuchInterstitial", ", \"fall_back_url\": \"${server}/ads/ad?ad_unit_id=good\"", ""));
        assertEquals(List.of("loaded"), events);
    }

    @Test
    public void clickOpensTheLinkAndTheAdClosesOnlyAfterItReturns() throws Exception {
        LanvaZaInterstitial ad = loaded("c", ad("TSInterstitial", "",
                ", \"html_vertical\": \"<a href=https://advertiser.example/offer>offer</a>\""));
        Activity screen = show(ad);
        // The plain TSInterstitial adapter renders custom HTML in TSCustomHtmlActivity.
        assertTrue(screen instanceof TSCustomHtmlActivity);
        WebView page = find(screen.getWindow().getDecorView(), WebView.class, null);

        // A click sends the click beacon. After LINK_RESOLVER_TIMEOUT the in-app browser starts
        // for a result, with request code 2.
        client(page).shouldOverrideUrlLoading(page, "https://advertiser.example/offer");
        requests("/beacon/click", 1);
        idleFor(TSConfigHelper.LINK_RESOLVER_TIMEOUT);
        IntentForResult link = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(2, link.requestCode);
        assertEquals(TSInAppBrowserActivity.class.getName(), link.intent.getComponent().getClassName());
        assertEquals("https://advertiser.example/offer", link.intent.getStringExtra("broswerUrlParcel"));

        // Close is ignored while a started link has not returned, and the screen finishes only
        // after its result arrives.
        button(screen, "Close").performClick();
        assertFalse(screen.isFinishing());
        shadowOf(screen).receiveResult(link.intent, Activity.RESULT_OK, null);

        // A non-web link is also started for a result, as an ACTION_VIEW intent carrying the link
        // as its data.
        client(page).shouldOverrideUrlLoading(page, "market://details?id=com.example");
        link = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, link.intent.getAction());
        assertEquals(Uri.parse("market://details?id=com.example"), link.intent.getData());
        shadowOf(screen).receiveResult(link.intent, Activity.RESULT_OK, null);

        button(screen, "Close").performClick();
        assertTrue(screen.isFinishing());
        idleUntil(() -> events.contains("dismissed"));
        ad.destroy();
    }
}
