/*
 * Static helpers that send an app-view hit or an event hit through the context's EasyTracker, and
 * swallow any exception so that analytics failures never reach the caller.
 */
package com.dalradex.utils;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class AnalyticsUtils {
	public static void TrackView(Context context, String contentId) {
		try {
			Tracker tracker = EasyTracker.getInstance(context);
			// "&cd" is the screen-name field, set on the tracker before the app-view hit is built.
			tracker.set("&cd", contentId);
			tracker.send(MapBuilder.createAppView().build());
		} catch(Exception ex) {
		}
	}
	
	public static void TrackEvent(Context context, String category, String action, String label, long value) {
		try {
			Tracker tracker = EasyTracker.getInstance(context);
			tracker.send(MapBuilder.createEvent(category, action, label, value).build());
		} catch(Exception ex) {
		}
	}
}
