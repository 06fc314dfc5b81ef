package com.lanvaza.android.publisher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One ad server response, as TSPinger.parseNonNullResponse reads it.
 */
class TSAdInstance {
	String id;
	String fallBackUrl;
	long expireTime;
	String adapterClassName;
	Map<String, Object> adapterInfo;
	boolean preload;
	int loadingTimeOut;
	int refreshInterval;
	int width;
	int height;
	List<TSAdUnit> adUnits = new ArrayList<TSAdUnit>();

	TSAdUnit getSingleAdUnit() {
		return adUnits.isEmpty() ? null : adUnits.get(0);
	}

	/**
	 * An adapter can be built only when the server named one and sent at least one ad unit.
	 */
	boolean isValid() {
		return adapterClassName != null && !adUnits.isEmpty();
	}
}
