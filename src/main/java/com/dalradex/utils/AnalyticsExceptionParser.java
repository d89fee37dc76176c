/*
 * Gives the analytics library the full stack-trace text of a throwable as its exception
 * description and ignores the thread name.
 */
package com.dalradex.utils;

import android.util.Log;

import com.google.analytics.tracking.android.ExceptionParser;

public class AnalyticsExceptionParser implements ExceptionParser {
    @Override
    public String getDescription(String threadName, Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }
}
