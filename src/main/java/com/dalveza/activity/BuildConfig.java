package com.dalveza.activity;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
