/*
 * Tests native ads loaded from a unit's native_config elements: the getters, the impression
 * beacon, and two failures. nativeAd() records the listener callbacks into events and starts
 * loading at once, so each test only serves a response and waits.
 */
package com.lanvaza.android.publisher;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

public class NativeAdTest extends SdkTestBase {

    LanvaZaNativeAd nativeAd(String adUnitId) {
        LanvaZaNativeAd ad = new LanvaZaNativeAd(activity, adUnitId);
        ad.setListener(new LanvaZaNativeAd.LanvaZaNativeAdListener() {
            public void onNativeAdLoaded(LanvaZaNativeAd n) { events.add("loaded"); }
            public void onNaitveAdFailedToLoad(LanvaZaNativeAd n, TSErrorCode e) { events.add("failed " + e); }
        });
        ad.loadAd();
        return ad;
    }

    @Test
    public void nativeAdLoadsItsElementsAndSendsItsImpression() throws Exception {
        serve("n", ad("TSNative", "", ", \"native_config\": {\"elements\": {\"title\": \"Title\", \"text\": \"Text\", "
                + "\"cta_text\": \"Install\", \"sponsor_name\": \"Sponsor\", \"icon_image_url\": \"icon.png\", "
                + "\"image_url\": \"image.png\", \"star_rating\": 4.5}}"));
        LanvaZaNativeAd ad = nativeAd("n");
        idleUntil(() -> !events.isEmpty());
        assertEquals(List.of("loaded"), events);
        // The click URL is the unit's click_url with ${server} expanded to the server root.
        assertEquals(List.of("Title", "Text", "Install", "Sponsor", "icon.png", "image.png", server.root() + "/beacon/click"),
                List.of(ad.getTitle(), ad.getText(), ad.getCtaText(), ad.getSponsorName(), ad.getIcon(), ad.getImage(),
                        ad.getClickUrl()));
        assertEquals(4.5, ad.getStarRating(), 0);
        ad.sendImpression();
        requests("/beacon/impression", 1);
        ad.destroy();
        // A second sendImpression after destroy must not throw; the test ends without checking the
        // requests.
        ad.sendImpression();
    }

    @Test
    public void reportsAnAdWithoutNativeDataAndAnUnreachableServer() throws Exception {
        // A banner response without native_config is reported as NO_VALID_AD. A stopped server
        // here gives SERVER_ERROR, unlike a banner, which reports CONNECTION_FAILURE.
        serve("plain", ad("TSJSBanner", "", BannerTest.JS));
        nativeAd("plain");
        idleUntil(() -> events.size() == 1);
        server.stop();
        nativeAd("plain");
        idleUntil(() -> events.size() == 2);
        assertEquals(List.of("failed NO_VALID_AD", "failed SERVER_ERROR"), events);
    }
}
