package com.lanvaza.android.publisher;

class TSConstants {

	// The MRAID native features the SDK offers to creatives
	static final String[] supportedNativeFeatures = {"calendar", "inlineVideo", "sms", "storePicture", "tel"};

	static final double MIN_STAR_RATING = 0;
	static final double MAX_STAR_RATING = 5;

	/**
	 * The system property lanvaza.server, when set, replaces the root of the SDK's servers.
	 */
	static String serverRoot(String root) {
		return System.getProperty("lanvaza.server", root);
	}
}
