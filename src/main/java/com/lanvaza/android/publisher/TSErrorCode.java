package com.lanvaza.android.publisher;

/**
 * Reasons reported to the app's listeners when an ad fails to load or show.
 */
public enum TSErrorCode {
	MISSING_ANDROID_SUPPORT,
	INVALID_AD_UNIT_ID,
	NO_INTERNET,
	NO_VALID_AD,
	INVALID_CLASS,
	CONNECTION_FAILURE,
	AD_EXPIRED,
	INTERNAL_ERROR,
	AD_LOADING_TIMEOUT,
	EXTERNAL_AD_NETWORK_FAIL,
	UNSPECIFIED,
	SERVER_ERROR
}
