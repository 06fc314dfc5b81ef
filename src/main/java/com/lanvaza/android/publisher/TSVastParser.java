/*
 * Turns a VAST XML string into a TSAdUnit with a pull parser, reading impression, tracking,
 * click-through and media URLs and the duration. The name of the most recently opened tag decides
 * where each text event goes. Closing any tag clears that name, so whitespace between elements is
 * dropped. Parsing errors end the loop quietly, and whatever was filled in so far is returned.
 */
package com.lanvaza.android.publisher;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TSVastParser {

    static TSAdUnit parseVast(String xml) {
        TSAdUnit adUnit = new TSAdUnit();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xml));

            int eventType = xpp.getEventType();
            // Last opened tag and its Tracking event attribute; eventValue stays set until the
            // next Tracking start tag.
            String tagName = null;
            String eventValue = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tagName = xpp.getName();
                    if ("Tracking".equals(tagName)) {
                        // only interested in 'event' attribute, wherever it stands
                        eventValue = xpp.getAttributeValue(null, "event");
                    }
                }
                else if (eventType == XmlPullParser.TEXT) {
                    if (tagName != null) {
                        if ("Impression".equals(tagName)) {
                            adUnit.impressionUrls.add(xpp.getText());
                        }
                        else if ("Duration".equals(tagName)) {
                            adUnit.durationInSeconds = getDurationInSeconds(xpp.getText());
                        }
                        else if ("Tracking".equals(tagName)) {
                            // Text from repeated Tracking elements with the same event goes into
                            // one list, e.g. two start events give a list of two URLs.
                            List<String> list = adUnit.trackingEvents.get(eventValue);
                            if (list == null) {
                                list = new ArrayList<>();
                            }
                            list.add(xpp.getText());
                            adUnit.trackingEvents.put(eventValue, list);
                        }
                        else if ("ClickThrough".equals(tagName)) {
                            adUnit.clickThroughUrl = xpp.getText();
                        }
                        else if ("ClickTracking".equals(tagName)) {
                            adUnit.clickTrackingUrls.add(xpp.getText());
                        }
                        else if ("MediaFile".equals(tagName)) {
                            // A later MediaFile overwrites an earlier one, so the last one wins;
                            // the same holds for ClickThrough and Duration.
                            adUnit.mediaFileUrl = xpp.getText();
                        }
                    }
                }
                else if (eventType == XmlPullParser.END_TAG) {
                    tagName = null;
                }
                eventType = xpp.next();
            }
        }
        catch (XmlPullParserException e) {}
        catch (IOException | NullPointerException | ArrayIndexOutOfBoundsException e) {}
        return adUnit;
    }

    private static float getDurationInSeconds(String timeText) {
        try {
            String[] split = timeText.split(":");
            // Expects hours:minutes:seconds, e.g. 00:01:30.5 gives 0*3600 + 1*60 + 30.5 = 90.5;
            // fewer than three parts or non-numeric text goes to handleException and yields 0.
            return Float.parseFloat(split[0]) * 60 * 60 + Float.parseFloat(split[1]) * 60
                    + Float.parseFloat(split[2]);
        }
        catch (Exception e) {
            TSUtils.handleException(e);
            return 0;
        }
    }
}
