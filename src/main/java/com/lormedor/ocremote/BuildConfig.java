package com.lormedor.ocremote;

/** Build constants for this build variant. */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.lormedor.ocremote";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 81;
    public static final String VERSION_NAME = "0.41.0";
}
