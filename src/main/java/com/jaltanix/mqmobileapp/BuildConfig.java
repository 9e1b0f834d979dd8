package com.jaltanix.mqmobileapp;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
