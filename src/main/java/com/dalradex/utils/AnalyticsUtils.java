package com.dalradex.utils;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class AnalyticsUtils {
	public static void TrackView(Context context, String contentId) {
		// Any exception from the tracker is caught here and never reaches the caller.
		try {
			Tracker tracker = EasyTracker.getInstance(context);
			tracker.set("&cd", contentId);
			tracker.send(MapBuilder.createAppView().build());
		} catch(Exception ex) {
		}
	}
	
	public static void TrackEvent(Context context, String category, String action, String label, long value) {
		try {
			Tracker tracker = EasyTracker.getInstance(context);
			tracker.set("&ec", category);
			tracker.set("&ea", action);
			tracker.set("&el", label);
			// The value is sent as text, and the hit is built as an app view carrying these event
			// fields.
			tracker.set("&ev", String.valueOf(value));
			tracker.send(MapBuilder.createAppView().build());
		} catch(Exception ex) {
		}
	}
}
