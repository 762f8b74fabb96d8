package com.taldevio.v;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
