package com.cyrarex.kaka;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
