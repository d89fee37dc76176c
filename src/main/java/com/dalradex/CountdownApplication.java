/*
 * Application subclass whose startup does nothing beyond the platform's default initialization.
 */
package com.dalradex;

import android.app.Application;

public class CountdownApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
