/*
 * Unit tests for TSPinger.parseNonNullResponse, run on raw JSON with no ad server. They cover how
 * close-button settings merge, the defaults for missing fields, VAST parsing, star-rating
 * clamping, and responses whose status is not "ok".
 */
package com.lanvaza.android.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PingerParsingTest {

    static TSAdInstance parse(String json) {
        return TSPinger.parseNonNullResponse(JsonParser.parseString(json).getAsJsonObject());
    }

    /**
     * Lists the values in the order width, height, wait time, x, y.
     */
    static List<Integer> closeButton(TSAdUnit unit) {
        TSCloseButtonAttributes a = unit.closeButtonAttributes;
        return List.of(a.mWidth, a.mHeight, a.mWaitTime, a.mX, a.mY);
    }

    @Test
    public void aUnitsOwnCloseButtonReplacesTheTopLevelOneAndDefaultsFillTheRest() {
        TSAdInstance instance = parse("{\"status\": {\"value\": \"ok\"}, \"close_button\": {\"width\": 50, \"x\": 5}, "
                + "\"ad_units\": [{\"close_button\": {\"height\": 30}}, {}]}");
        // The first unit's own close_button, holding only height 30, replaces the top-level one
        // entirely. Width therefore falls back to 40 and x to -9999, not to 50 and 5. The second
        // unit has none, so it takes the top-level width 50 and x 5, with defaults for the rest.
        assertEquals(List.of(40, 30, 0, -9999, -9999), closeButton(instance.adUnits.get(0)));
        assertEquals(List.of(50, 40, 0, 5, -9999), closeButton(instance.adUnits.get(1)));
        assertEquals(List.of(40, 40, 0, -9999, -9999),
                closeButton(parse("{\"status\": {\"value\": \"ok\"}, \"ad_units\": [{}]}").getSingleAdUnit()));
    }

    @Test
    public void topLevelFieldsAndDefaults() {
        TSAdInstance instance = parse("{\"status\": {\"value\": \"ok\"}, \"id\": \"i\", \"adapter_name\": \"TSJSBanner\", "
                + "\"mute\": false, \"ad_units\": [{\"call_to_action\": \"Go\", \"html_vertical\": \"<p>\"}]}");
        TSAdUnit unit = instance.getSingleAdUnit();
        // With these fields absent, expireTime is Long.MAX_VALUE, the loading timeout is 10 and
        // the refresh interval is 60.
        assertEquals(List.of(Long.MAX_VALUE, 10L, 60L), List.of(instance.expireTime, (long) instance.loadingTimeOut,
                (long) instance.refreshInterval));
        // preload defaults to true, and an ok status with one unit makes the instance valid.
        assertTrue(instance.preload && instance.adapterInfo.isEmpty() && instance.isValid());
        // The call-to-action text color and the full intent action take defaults, while the HTML
        // is copied from html_vertical.
        assertEquals(List.of("Go", "#009ACD", "android.intent.action.VIEW", "<p>"),
                List.of(unit.callToActionText, unit.ctaTextColorString, unit.fullIntentAction, unit.html));
        assertEquals(false, unit.muted);
    }

    @Test
    public void aVastUnitKeepsItsVideoAndTheResponsesFields() {
        TSAdUnit unit = parse("{\"status\": {\"value\": \"ok\"}, \"ad_units\": [{\"click_url\": \"c\", \"vast\": "
                + "\"<VAST><MediaFile>m.mp4</MediaFile><Duration>00:00:20</Duration></VAST>\"}]}").getSingleAdUnit();
        // The VAST XML gives the media file, and the duration 00:00:20 parses to 20 seconds.
        // click_url is kept alongside them.
        assertEquals(List.of("m.mp4", "c"), List.of(unit.mediaFileUrl, unit.lanvaZaClickUrl));
        assertEquals(20f, unit.durationInSeconds, 0);
    }

    @Test
    public void starRatingIsClampedAndMayBeMissing() {
        String response = "{\"status\": {\"value\": \"ok\"}, \"ad_units\": [%s, %s, %s]}";
        String unit = "{\"native_config\": {\"elements\": {%s}}}";
        // Ratings are clamped, so 7 becomes 5.0 and -1 becomes 0.0. A unit without star_rating
        // keeps null.
        TSAdInstance instance = parse(String.format(response, String.format(unit, "\"star_rating\": 7"),
                String.format(unit, "\"star_rating\": -1"), String.format(unit, "\"title\": \"t\"")));
        assertEquals(5.0, instance.adUnits.get(0).nativeAdData.mStarRating, 0);
        assertEquals(0.0, instance.adUnits.get(1).nativeAdData.mStarRating, 0);
        assertNull(instance.adUnits.get(2).nativeAdData.mStarRating);
    }

    @Test
    public void aStatusOtherThanOkGivesNoUnits() {
        // A status other than ok still keeps the id but yields no units, so the instance is not
        // valid.
        TSAdInstance instance = parse("{\"status\": {\"value\": \"no_fill\"}, \"id\": \"i\", \"adapter_name\": \"TSJSBanner\", "
                + "\"ad_units\": [{}]}");
        assertEquals("i", instance.id);
        assertTrue(instance.adUnits.isEmpty());
        assertEquals(false, instance.isValid());
    }
}
