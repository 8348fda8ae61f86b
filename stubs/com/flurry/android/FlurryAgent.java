/*
 * Stand-in for Flurry analytics (not served by any registry): the calls the app makes, doing
 * nothing.
 */
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {
	/**
	 * Records and sends nothing, unlike Flurry's agent.
	 */
	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void logEvent(String eventId) {
	}
}
