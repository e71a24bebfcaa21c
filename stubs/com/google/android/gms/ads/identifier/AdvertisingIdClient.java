/*
 * Stand-in for Google Play services' advertising-ID client, which needs the Play services app of a
 * device: AttributionHandler.getAdvIdThread loads it by reflection. It answers plain values that a
 * test may change: an ID made once, and ad tracking not limited. Never packed into the library's jar.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
	public static String id = UUID.randomUUID().toString();
	public static boolean limitAdTracking = false;

	/**
	 * Ignores context and answers the static fields, unlike Play services' client, which queries
	 * the device.
	 */
	public static Info getAdvertisingIdInfo(Context context) {
		return new Info(id, limitAdTracking);
	}

	public static class Info {
		private final String id;
		private final boolean limitAdTracking;

		public Info(String id, boolean limitAdTracking) {
			this.id = id;
			this.limitAdTracking = limitAdTracking;
		}

		public String getId() {
			return id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTracking;
		}
	}
}
