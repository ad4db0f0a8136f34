package com.elteren.bugly;

/**
 * Bugly constants.
 */
public final class BuglyConfig {

    public static final String LOG_TAG = "OmbBugly";

    /** Bugly App ID. */
    public static final String APP_ID = "YOUR_BUGLY_APP_ID";

    /** Bugly App Key. */
    public static final String APP_KEY = "YOUR_BUGLY_APP_KEY";

    /**
     * Shared-preferences file read for the privacy flag; it must match where that flag is stored.
     */
    public static final String PREFS_NAME = "CapacitorStorage";
    /** Privacy agreement key that gates Bugly startup. */
    public static final String PRIVACY_KEY = "beadflow_privacy_agreed_v1";

    private BuglyConfig() {
    }
}
