/*
 * Sets the SDK to test mode with shown and saved debug logs, then in onCreate starts requests for
 * three ads: a keyword-targeted banner placed in the layout, a video interstitial that shows
 * itself as soon as it has loaded, and a native ad whose loaded fields are printed before its
 * impression is sent. Every listener callback only prints through print, so the console shows the
 * order in which the SDK reports each event.
 */
package com.lanvaza.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.lanvaza.android.publisher.LanvaZaAdView;
import com.lanvaza.android.publisher.LanvaZaAdViewListener;
import com.lanvaza.android.publisher.LanvaZaAds;
import com.lanvaza.android.publisher.LanvaZaInterstitial;
import com.lanvaza.android.publisher.LanvaZaInterstitialListener;
import com.lanvaza.android.publisher.LanvaZaNativeAd;
import com.lanvaza.android.publisher.LanvaZaVideoListener;
import com.lanvaza.android.publisher.TSErrorCode;
import com.lanvaza.android.publisher.TSKeywordMap;

/**
 * An app's screen using the SDK's public API: a banner, a video interstitial and a native ad.
 */
public class ExampleActivity extends Activity {

    /**
     * Every app line carries the [app] prefix so it can be told apart from the launcher's [host]
     * lines in the same output.
     */
    static void print(String line) {
        System.out.println("[app] " + line);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These switches are set before any ad object is created, so they are already in place
        // when the requests below are made.
        LanvaZaAds.setTestMode();
        LanvaZaAds.setShowDebugLog();
        LanvaZaAds.setSaveDebugLog();
        LanvaZaAds.trackForAdUnitId(this, "banner");
        print("SDK " + LanvaZaAds.getSDKVersion());

        LinearLayout layout = new LinearLayout(this);
        // The layout becomes the content view first, so the banner is attached to a live window
        // when it is added below.
        setContentView(layout);

        LanvaZaAdView banner = new LanvaZaAdView(this, "banner");
        // The keyword map is set before loadAd so it exists when the banner's request is built; it
        // holds gender FEMALE and the pair sports and interest.
        banner.setKeywordMap(new TSKeywordMap.Builder()
                .setGender(TSKeywordMap.Gender.FEMALE)
                .setValueForKey("sports", "interest")
                .build());
        // The listener is attached before loadAd, so the first load result always has a receiver.
        banner.setAdViewListener(new LanvaZaAdViewListener() {
            public void onAdViewLoaded(LanvaZaAdView adView) { print("banner loaded"); }
            public void onAdViewFailedToLoad(LanvaZaAdView adView, TSErrorCode errorCode) { print("banner failed: " + errorCode); }
            public void onAdViewExpanded(LanvaZaAdView adView) { print("banner expanded"); }
            public void onAdViewCollapsed(LanvaZaAdView adView) { print("banner collapsed"); }
        });
        layout.addView(banner);
        // The banner is in the view tree before it loads.
        banner.loadAd();

        LanvaZaInterstitial interstitial = new LanvaZaInterstitial(this, "video", false);
        interstitial.setListener(new LanvaZaInterstitialListener() {
            public void onInterstitialLoaded(LanvaZaInterstitial ad) {
                print("interstitial loaded");
                // showAd is called from inside the loaded callback, so the interstitial appears as
                // soon as it is ready rather than at a later moment the app chooses.
                ad.showAd();
            }
            public void onInterstitialFailedToLoad(LanvaZaInterstitial ad, TSErrorCode errorCode) { print("interstitial failed: " + errorCode); }
            public void onInterstitialShown(LanvaZaInterstitial ad) { print("interstitial shown"); }
            public void onInterstitialDismissed(LanvaZaInterstitial ad) { print("interstitial dismissed"); }
        });
        // Video completion and skipping arrive on their own listener, separate from load, show and
        // dismiss.
        interstitial.setVideoListener(new LanvaZaVideoListener() {
            public void onInterstitialCompletedVideo(LanvaZaInterstitial ad) { print("video completed"); }
            public void onInterstitialSkippedVideo(LanvaZaInterstitial ad) { print("video skipped"); }
        });
        // Both listeners are set before requestAd, so no callback of this request can be missed.
        interstitial.requestAd();

        LanvaZaNativeAd nativeAd = new LanvaZaNativeAd(this, "native");
        nativeAd.setListener(new LanvaZaNativeAd.LanvaZaNativeAdListener() {
            public void onNativeAdLoaded(LanvaZaNativeAd ad) {
                print("native ad: " + ad.getTitle() + " | " + ad.getText() + " | " + ad.getCtaText()
                        + " | " + ad.getStarRating() + " stars");
                // The app reports the impression itself, after it has read the ad's fields.
                ad.sendImpression();
            }
            public void onNaitveAdFailedToLoad(LanvaZaNativeAd ad, TSErrorCode errorCode) { print("native ad failed: " + errorCode); }
        });
        nativeAd.loadAd();
    }
}
