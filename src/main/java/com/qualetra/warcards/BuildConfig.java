package com.qualetra.warcards;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
