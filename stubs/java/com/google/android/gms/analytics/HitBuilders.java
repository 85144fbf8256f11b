// Stand-in for Google Analytics (play-services-analytics) HitBuilders: builds the map of a screen-view hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class ScreenViewBuilder {

		private final Map<String, String> fields = new HashMap<String, String>();

		public ScreenViewBuilder() {
			fields.put("&t", "screenview");
		}

		public ScreenViewBuilder set(String name, String value) {
			fields.put(name, value);
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(fields);
		}
	}
}
