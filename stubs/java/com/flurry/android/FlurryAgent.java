/*
 * Stand-in for the Flurry analytics client (not served by any registry): an outside service that is
 * not rebuilt here. It records the calls in the log and sends nothing.
 */
package com.flurry.android;

import java.util.Map;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";
	private static boolean logEnabled;

	private FlurryAgent() {
	}

	public static void setLogEnabled(boolean enabled) {
		logEnabled = enabled;
	}

	public static void init(Context context, String apiKey) {
		record("init " + apiKey);
	}

	public static void logEvent(String eventId) {
		record("event " + eventId);
	}

	public static void logEvent(String eventId, boolean timed) {
		record("event " + eventId + (timed ? " (timed)" : ""));
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		record("event " + eventId + " " + parameters);
	}

	/**
	 * Ignores the parameters, which Flurry's own method adds to the timed event as it ends.
	 */
	public static void endTimedEvent(String eventId, Map<String, String> parameters) {
		record("end " + eventId);
	}

	private static void record(String call) {
		if (logEnabled) {
			Log.d(TAG, call);
		}
	}
}
