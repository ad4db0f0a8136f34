/*
 * Constants for the cold-start splash bootstrap: the preferences file and key holding the privacy
 * flag, and the Android app and splash ids that GroMoreAdState passes to SDK init and the splash
 * load.
 */
package com.elteren.gromore;

/**
 * Cold-start splash preload configuration.
 */
public final class GroMoreColdStartConfig {

    /** Capacitor storage holding the privacy agreement flag. */
    public static final String PREFS_NAME = "CapacitorStorage";
    public static final String PRIVACY_KEY = "beadflow_privacy_agreed_v1";

    public static final String ANDROID_APP_ID = "YOUR_ANDROID_APP_ID";
    public static final String ANDROID_SPLASH_ID = "YOUR_ANDROID_SPLASH_ID";
    public static final String IOS_APP_ID = "YOUR_IOS_APP_ID";
    public static final String IOS_SPLASH_ID = "YOUR_IOS_SPLASH_ID";

    private GroMoreColdStartConfig() {}
}
