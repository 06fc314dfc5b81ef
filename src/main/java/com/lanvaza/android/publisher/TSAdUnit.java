package com.lanvaza.android.publisher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One ad of an ad instance: its creative, beacons and, for VAST, its video and tracking events.
 */
class TSAdUnit {
	int origIndex;
	String html;
	String baseUrl;
	String lanvaZaImpressionUrl;
	String lanvaZaClickUrl;
	boolean impressionSent;
	String ctaTextColorString;
	boolean showToolBar;
	String advertiserApp;
	String finalUrl;
	String fullIntentAction;
	String callToActionText;
	boolean muted;
	String packageName;
	String targetingExpr;
	TSCloseButtonAttributes closeButtonAttributes;
	TSNativeAdData nativeAdData;

	List<String> impressionUrls = new ArrayList<String>();
	List<String> clickTrackingUrls = new ArrayList<String>();
	Map<String, List<String>> trackingEvents = new HashMap<String, List<String>>();
	float durationInSeconds;
	String clickThroughUrl;
	String mediaFileUrl;
}
