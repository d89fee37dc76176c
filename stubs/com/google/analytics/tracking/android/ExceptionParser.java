/*
 * Stand-in for Google Analytics' ExceptionParser: gives the description of a reported exception.
 */
package com.google.analytics.tracking.android;

public interface ExceptionParser {
    String getDescription(String threadName, Throwable throwable);
}
