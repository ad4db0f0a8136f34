/*
 * Exposes crash reporting to the web layer as a Capacitor plugin whose methods forward to the
 * bootstrap and then resolve or reject the call. Only ensureStarted starts the reporter, and only
 * with privacy consent; the setters may run earlier and their values wait for startup. Empty
 * arguments are rejected here, so clearing the user id must go through clearUserIdentifier. A test
 * crash is offered only in debuggable builds.
 */
package com.elteren.bugly;

import android.app.Activity;
import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor bridge for Bugly crash SDK.
 */
@CapacitorPlugin(name = "BuglyCrashReporting")
public class BuglyPlugin extends Plugin {

    @PluginMethod
    public void ensureStarted(PluginCall call) {
        try {
            BuglyBootstrap.maybeStart(getContext());
            // Resolves even when consent is missing and nothing started; only an exception
            // rejects.
            call.resolve();
        } catch (Exception e) {
            Log.e(BuglyConfig.LOG_TAG, "ensureStarted plugin failed", e);
            call.reject("BuglyCrashReporting.ensureStarted failed: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void setAppVersion(PluginCall call) {
        String version = call.getString("version");
        if (version == null || version.isEmpty()) {
            call.reject("BuglyCrashReporting.setAppVersion failed: version required");
            return;
        }
        BuglyBootstrap.setAppVersion(getContext(), version);
        call.resolve();
    }

    @PluginMethod
    public void setUserIdentifier(PluginCall call) {
        String uid = call.getString("uid");
        if (uid == null || uid.isEmpty()) {
            call.reject("BuglyCrashReporting.setUserIdentifier failed: uid required");
            return;
        }
        BuglyBootstrap.setUserIdentifier(uid);
        call.resolve();
    }

    @PluginMethod
    public void clearUserIdentifier(PluginCall call) {
        BuglyBootstrap.clearUserIdentifier();
        call.resolve();
    }

    @PluginMethod
    public void triggerTestCrash(PluginCall call) {
        // Non-debuggable builds are always refused here.
        if (!BuglyBootstrap.isDebugBuild(getContext())) {
            call.reject("BuglyCrashReporting.triggerTestCrash failed: debug builds only");
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("BuglyCrashReporting.triggerTestCrash failed: no activity");
            return;
        }

        // Resolves first so the web caller gets its reply, then throws on the UI thread, where the
        // uncaught exception ends the process.
        activity.runOnUiThread(
                () -> {
                    call.resolve();
                    // Intentional crash for testing crash reporting.
                    throw new RuntimeException("OmbBugly test crash (dev menu)");
                });
    }
}
