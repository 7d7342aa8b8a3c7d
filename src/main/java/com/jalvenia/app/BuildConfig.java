package com.jalvenia.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.jalvenia.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "member";
    public static final int VERSION_CODE = 16;
    public static final String VERSION_NAME = "4.2.0";
    public static final boolean SELF_UPDATE = true;
    public static final boolean PLAY_STORE = false;
}
