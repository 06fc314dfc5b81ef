package com.lanvaza.android.publisher;

/**
 * What a pinger listener hands TSPinger for one request; a null value is left out of the URL.
 */
class TSRequestParams {
	String adSize;
	String adUnitId;
	String campaignId;
	String keywordsString;
	String statsPayload;
}
