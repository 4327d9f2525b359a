package com.zenbeno.unitysdk;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
