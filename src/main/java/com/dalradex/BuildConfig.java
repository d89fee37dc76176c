package com.dalradex;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
