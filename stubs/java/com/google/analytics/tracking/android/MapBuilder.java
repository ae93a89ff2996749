/* STAND-IN for Google Analytics v3's MapBuilder: builds an event hit's fields. */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
	static final String CATEGORY = "&ec";
	static final String ACTION = "&ea";
	static final String LABEL = "&el";
	static final String VALUE = "&ev";

	private Map<String, String> mMap = new HashMap<String, String>();

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		// Unlike the real createEvent, no hit-type field marking the hit as an event is added.
		MapBuilder builder = new MapBuilder();
		builder.mMap.put(CATEGORY, category);
		builder.mMap.put(ACTION, action);
		builder.mMap.put(LABEL, label);
		builder.mMap.put(VALUE, value == null ? null : value.toString());
		return builder;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(mMap);
	}
}
