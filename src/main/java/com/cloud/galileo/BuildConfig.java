package com.cloud.galileo;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.cloud.galileo";
    public static final String BUILD_TYPE = "release";
    public static final Boolean IS_TEST_ATHENA = false;
    public static final String SDK_VERSION = "1.0.0";
}
