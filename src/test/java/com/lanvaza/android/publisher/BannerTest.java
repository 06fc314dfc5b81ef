/*
 * Exercises the banner view against the ad server that SdkTestBase starts for each test: loading
 * through a named adapter, each kind of load failure, the fall-back URL, timed refresh and its
 * pauses, clicks and MRAID calls. Each test builds a view with banner(), whose listener appends
 * callbacks to the shared events list. It then drives the main looper with idleFor or idleUntil
 * and checks both events and the request lines the server logged. load() always serves its
 * response under unit "b", so any banner passed to it must use that id.
 */
package com.lanvaza.android.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;

import com.lanvaza.example.PageHost;

import org.junit.Test;

import java.util.List;

public class BannerTest extends SdkTestBase {

    static final String JS = ", \"html_vertical\": \"<script>location.href = 'ts://finishLoad'</script>\"";

    /**
     * Setting the view as the activity's content gives it a window, which the visibility and
     * refresh tests rely on. Callbacks are recorded in the order the view fires them.
     */
    LanvaZaAdView banner(String adUnitId) {
        LanvaZaAdView adView = new LanvaZaAdView(activity, adUnitId);
        adView.setAdViewListener(new LanvaZaAdViewListener() {
            public void onAdViewLoaded(LanvaZaAdView v) { events.add("loaded"); }
            public void onAdViewFailedToLoad(LanvaZaAdView v, TSErrorCode e) { events.add("failed " + e); }
            public void onAdViewExpanded(LanvaZaAdView v) { events.add("expanded"); }
            public void onAdViewCollapsed(LanvaZaAdView v) { events.add("collapsed"); }
        });
        activity.setContentView(adView);
        return adView;
    }

    @Test
    public void bannerShowsTheNamedAdapterAndSendsItsImpression() throws Exception {
        LanvaZaAdView adView = banner("b");
        adView.setCampaignId("spring");
        WebView page = load(adView, ad("TSJSBanner", "", JS));
        assertEquals(List.of("loaded"), events);
        // The loaded page becomes the banner's first child.
        assertEquals(page, adView.getChildAt(0));
        // The ampersands on both sides check that the whole value is a parameter of its own, not
        // the prefix of a longer one.
        assertTrue(requestsTo("/ads/ad").get(0).contains("&ad_unit_id=b&") );
        assertTrue(requestsTo("/ads/ad").get(0).contains("&campaign_id=spring&"));
        requests("/beacon/impression", 1);
    }

    @Test
    public void reportsEachLoadFailure() throws Exception {
        // Failures arrive in this order: empty id, an adapter name with no class, a unit with no
        // served file, no active network, and a stopped server. Waiting after each load keeps
        // events in the asserted order.
        serve("unknown", ad("NoSuchBanner", "", JS));
        banner("").loadAd();
        banner("unknown").loadAd();
        idleUntil(() -> events.size() == 2);
        // "unserved" has no JSON file in the inventory, so the server returns no ad and the banner
        // reports NO_VALID_AD.
        banner("unserved").loadAd();
        idleUntil(() -> events.size() == 3);

        // The network info is saved so it can be restored straight after, which means only the
        // next load sees no connection.
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        banner("b").loadAd();
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // With the server stopped, the request cannot connect, and the banner reports
        // CONNECTION_FAILURE rather than NO_INTERNET.
        server.stop();
        banner("b").loadAd();
        idleUntil(() -> events.size() == 5);
        assertEquals(List.of("failed INVALID_AD_UNIT_ID", "failed INVALID_CLASS", "failed NO_VALID_AD",
                "failed NO_INTERNET", "failed CONNECTION_FAILURE"), events);
    }

    @Test
    public void failedCreativeAsksTheFallBackUrlInstead() throws Exception {
        serve("fallback", ad("TSJSBanner", "", JS));
        WebView page = load(banner("b"), ad("TSJSBanner",
                ", \"fall_back_url\": \"${server}/ads/ad?ad_unit_id=fallback\"", ", \"html_vertical\": \"<p>\""));
        client(page).shouldOverrideUrlLoading(page, "ts://failLoad");
        requests("/ads/ad?ad_unit_id=fallback", 1);
        idleUntil(() -> !PageHost.finishPageLoads().isEmpty());
        assertEquals(List.of("loaded"), events);
    }

    /** Waits for the count-th ad request and for the ad it brings. */
    void refreshed(int count) throws Exception {
        requests("/ads/ad", count);
        idleUntil(() -> !PageHost.finishPageLoads().isEmpty());
    }

    @Test
    public void refreshesEveryIntervalOfAtLeastFiveSecondsWhileVisible() throws Exception {
        LanvaZaAdView adView = banner("b");
        load(adView, ad("TSJSBanner", ", \"next_request_in_seconds\": 2", JS));
        idleFor(4.9);
        assertEquals(1, requestsTo("/ads/ad").size());
        idleFor(0.1);
        refreshed(2);

        // While the window is GONE, no refresh fires even across 10 seconds. Once it is VISIBLE
        // again, the next request comes five seconds later.
        adView.dispatchWindowVisibilityChanged(View.GONE);
        idleFor(10);
        assertEquals(2, requestsTo("/ads/ad").size());
        adView.dispatchWindowVisibilityChanged(View.VISIBLE);
        idleFor(5);
        refreshed(3);

        // Screen-off pauses refresh in the same way, and the user-present broadcast resumes it.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idleFor(10);
        assertEquals(3, requestsTo("/ads/ad").size());
        activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idleFor(5);
        requests("/ads/ad", 4);
    }

    @Test
    public void autoRefreshOffOrDestroyStopsRequests() throws Exception {
        LanvaZaAdView adView = banner("b");
        load(adView, ad("TSJSBanner", "", JS));
        // With auto refresh off, scheduleNextRequest sets nothing going. The 61 seconds idled here
        // outlast the 60-second default refresh interval that PingerParsingTest expects.
        adView.setAutoRefresh(false);
        adView.scheduleNextRequest();
        idleFor(61);
        adView.setAutoRefresh(true);
        adView.scheduleNextRequest();
        // destroy cancels the request just scheduled and removes the page, and a later loadAd
        // sends nothing. The first load therefore stays the only request.
        adView.destroy();
        idleFor(61);
        adView.loadAd();
        settle();
        assertEquals(1, requestsTo("/ads/ad").size());
        assertEquals(0, adView.getChildCount());
    }

    @Test
    public void clickExpandsOpensTheLinkAndClosingTheBrowserCollapses() throws Exception {
        LanvaZaAdView adView = banner("b");
        WebView page = load(adView, ad("TSJSBanner", ", \"next_request_in_seconds\": 5", JS));
        // A web link expands the banner at once. The browser opens only after
        // LINK_RESOLVER_TIMEOUT, with the URL in the "broswerUrlParcel" extra.
        client(page).shouldOverrideUrlLoading(page, "https://advertiser.example/offer");
        assertEquals(List.of("loaded", "expanded"), events);

        idleFor(TSConfigHelper.LINK_RESOLVER_TIMEOUT);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://advertiser.example/offer", browser.getStringExtra("broswerUrlParcel"));
        // While the banner is expanded, no refresh happens, even 10 seconds past the five-second
        // interval.
        idleFor(10);
        assertEquals(1, requestsTo("/ads/ad").size());

        // Pressing back in the in-app browser collapses the banner. idleFor(0) runs the pending
        // tasks without moving the clock, and refresh resumes five seconds later.
        open(TSInAppBrowserActivity.class, browser).onBackPressed();
        idleFor(0);
        assertEquals(List.of("loaded", "expanded", "collapsed"), events);
        idleFor(5);
        requests("/ads/ad", 2);
    }

    @Test
    public void afterANonWebLinkTheRefreshGoesOnOnceTheWindowShowsAgain() throws Exception {
        LanvaZaAdView adView = banner("b");
        WebView page = load(adView, ad("TSJSBanner", ", \"next_request_in_seconds\": 5", JS));
        // A market: link goes out as an ACTION_VIEW intent. Hiding the window and showing it again
        // restarts the refresh, and the second request follows five seconds after VISIBLE.
        client(page).shouldOverrideUrlLoading(page, "market://details?id=com.nova.game");
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        adView.dispatchWindowVisibilityChanged(View.GONE);
        adView.dispatchWindowVisibilityChanged(View.VISIBLE);
        idleFor(5);
        requests("/ads/ad", 2);
    }

    @Test
    public void mraidBannerExpandsResizesAndCloses() throws Exception {
        WebView page = load(banner("b"), ad("TSMRAIDBanner", "", ", \"html_vertical\": \"<p>mraid</p>\""));
        // Expand and resize each report "expanded", and close reports "collapsed", which gives two
        // expanded events in a row.
        client(page).shouldOverrideUrlLoading(page, "mraid://expand");
        client(page).shouldOverrideUrlLoading(page, "mraid://resize?width=300&height=250&offsetX=0&offsetY=0");
        client(page).shouldOverrideUrlLoading(page, "mraid://close");
        assertEquals(List.of("loaded", "expanded", "expanded", "collapsed"), events);
    }
}
