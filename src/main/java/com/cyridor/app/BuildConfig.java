package com.cyridor.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.cyridor.unicab.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "unicab";
    public static final int VERSION_CODE = 1703001;
    public static final String VERSION_NAME = "17.3.1";
}
