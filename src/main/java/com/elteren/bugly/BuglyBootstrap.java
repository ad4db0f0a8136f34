/*
 * Starts the Bugly crash reporter only once the privacy agreement is stored as the string "true"
 * in shared preferences, and queues the app version and user id until then. Setters called before
 * startup keep only their latest value in pending fields, which maybeStart applies and clears
 * right after initialization and on each later call. Every method that touches this state is
 * synchronized on the class, so queuing and applying cannot interleave. A failed initialization
 * leaves initialized false, so the next maybeStart retries.
 */
package com.elteren.bugly;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;

/**
 * Conditional Bugly init after privacy agreement.
 *
 * <p>Requires {@code CapacitorStorage.beadflow_privacy_agreed_v1 == "true"}.</p>
 */
public final class BuglyBootstrap {

    /**
     * Set to true only after initCrashReport returns without throwing.
     */
    private static volatile boolean initialized;
    private static String pendingAppVersion;
    private static String pendingUserId;

    private BuglyBootstrap() {
    }

    public static boolean isPrivacyAgreed(Context context) {
        if (context == null) {
            return false;
        }
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(BuglyConfig.PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key or any value other than exactly "true" counts as not agreed.
        return "true".equals(prefs.getString(BuglyConfig.PRIVACY_KEY, ""));
    }

    public static synchronized void maybeStart(Context context) {
        if (context == null) {
            Log.e(BuglyConfig.LOG_TAG, "step=maybeStart failed: context=null");
            return;
        }

        Context appCtx = context.getApplicationContext();
        boolean agreed = isPrivacyAgreed(appCtx);
        if (!agreed) {
            Log.i(BuglyConfig.LOG_TAG, "step=maybeStart privacy=false initialized=false");
            return;
        }

        // Already running: still flushes anything queued, then returns without initializing twice.
        if (initialized) {
            Log.i(BuglyConfig.LOG_TAG, "step=maybeStart privacy=true initialized=true skip");
            applyPendingState(appCtx);
            return;
        }

        // initialized is set after initCrashReport so an exception leaves it false; pending values
        // stay queued for the retry.
        try {
            CrashReport.initCrashReport(appCtx);
            initialized = true;
            Log.i(
                    BuglyConfig.LOG_TAG,
                    "step=maybeStart privacy=true initialized=true source=manifest appId="
                            + BuglyConfig.APP_ID);
            applyPendingState(appCtx);
        } catch (Exception e) {
            Log.e(
                    BuglyConfig.LOG_TAG,
                    "step=maybeStart init failed appId=" + BuglyConfig.APP_ID,
                    e);
        }
    }

    public static synchronized void setAppVersion(Context context, String version) {
        if (version == null || version.isEmpty()) {
            Log.e(BuglyConfig.LOG_TAG, "step=setAppVersion failed: empty version");
            return;
        }
        // Only the latest value is queued; calling with 1.0 and then 1.1 applies just 1.1 when
        // startup succeeds.
        if (!initialized) {
            pendingAppVersion = version;
            Log.i(
                    BuglyConfig.LOG_TAG,
                    "step=setAppVersion queued version=" + version + " initialized=false");
            return;
        }

        // A context is only needed once the reporter runs, so null is accepted while queuing.
        Context appCtx = context != null ? context.getApplicationContext() : null;
        if (appCtx == null) {
            Log.e(
                    BuglyConfig.LOG_TAG,
                    "step=setAppVersion failed: context=null version=" + version);
            return;
        }
        CrashReport.setAppVersion(appCtx, version);
        Log.i(BuglyConfig.LOG_TAG, "step=setAppVersion version=" + version);
    }

    public static synchronized void setUserIdentifier(String uid) {
        // A null or empty id means clear, not a value to queue.
        if (uid == null || uid.isEmpty()) {
            clearUserIdentifier();
            return;
        }
        if (!initialized) {
            pendingUserId = uid;
            Log.i(
                    BuglyConfig.LOG_TAG,
                    "step=setUserIdentifier queued uid=" + uid + " initialized=false");
            return;
        }
        CrashReport.setUserId(uid);
        Log.i(BuglyConfig.LOG_TAG, "step=setUserIdentifier uid=" + uid);
    }

    public static synchronized void clearUserIdentifier() {
        // Dropping the pending id ensures a clear issued before startup is not undone when queued
        // state is applied.
        pendingUserId = null;
        if (!initialized) {
            Log.i(BuglyConfig.LOG_TAG, "step=clearUserIdentifier initialized=false");
            return;
        }
        // An empty string is what this code sends to clear the id in the running reporter.
        CrashReport.setUserId("");
        Log.i(BuglyConfig.LOG_TAG, "step=clearUserIdentifier");
    }

    /**
     * Caller holds the class lock; each value is sent once and nulled so repeated maybeStart calls
     * do not resend it.
     */
    private static void applyPendingState(Context appCtx) {
        if (pendingAppVersion != null && !pendingAppVersion.isEmpty()) {
            CrashReport.setAppVersion(appCtx, pendingAppVersion);
            Log.i(
                    BuglyConfig.LOG_TAG,
                    "step=applyPendingAppVersion version=" + pendingAppVersion);
            pendingAppVersion = null;
        }
        if (pendingUserId != null && !pendingUserId.isEmpty()) {
            CrashReport.setUserId(pendingUserId);
            Log.i(BuglyConfig.LOG_TAG, "step=applyPendingUserId uid=" + pendingUserId);
            pendingUserId = null;
        }
    }

    public static boolean isDebugBuild(Context context) {
        if (context == null) {
            return false;
        }
        // True when the application is flagged debuggable.
        return (context.getApplicationInfo().flags
                        & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE)
                != 0;
    }
}
