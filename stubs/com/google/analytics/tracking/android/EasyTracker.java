/*
 * Stand-in for Google Analytics' EasyTracker: one Tracker per process. When first made it installs
 * an ExceptionReporter as the default uncaught-exception handler, wrapping the one before it.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker extends Tracker {
    private static EasyTracker sInstance;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EasyTracker();
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(sInstance, Thread.getDefaultUncaughtExceptionHandler()));
        }
        return sInstance;
    }

    public void activityStart(Activity activity) {
        sendAppView(activity);
    }

    public void activityStop(Activity activity) {
        sendAppView(activity);
    }

    private void sendAppView(Activity activity) {
        set("&cd", activity.getClass().getCanonicalName());
        send(MapBuilder.createAppView().build());
    }
}
