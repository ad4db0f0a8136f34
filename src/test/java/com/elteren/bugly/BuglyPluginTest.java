/*
 * Checks three behaviours of the BuglyCrashReporting plugin. It holds an app version and user id
 * until crash reporting may start. It starts reporting only after the privacy agreement. It
 * refuses a test crash outside debuggable builds. What actually reached CrashReport is read back
 * through getAppID, getAppVer and getUserId. Before each test, static fields of CrashReport and
 * the pending values in BuglyBootstrap are cleared, so each test behaves as a new process.
 */
package com.elteren.bugly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.pm.ApplicationInfo;

import com.privalix.app.host.AppDriver;
import com.tencent.bugly.crashreport.CrashReport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuglyPluginTest {

    @Before
    public void freshProcess() throws Exception {
        // Crash reporting and its queue are process-wide: start each test as a new process.
        AppDriver.setStatic(BuglyBootstrap.class, "initialized", false);
        // Clearing the pending values as well keeps a version or uid queued in one test from being
        // applied by the next test's start.
        AppDriver.setStatic(BuglyBootstrap.class, "pendingAppVersion", null);
        AppDriver.setStatic(BuglyBootstrap.class, "pendingUserId", null);
        for (String name : new String[] {"appId", "appVersion", "userId"}) {
            AppDriver.setStatic(CrashReport.class, name, null);
        }
    }

    /**
     * Asserts that the call was rejected and returns its error message for comparison.
     */
    private static String error(JSONObject reply) {
        assertFalse(reply.optBoolean("success"));
        return reply.optJSONObject("error").optString("message");
    }

    @Test
    public void startsAfterThePrivacyAgreementAndAppliesWhatWasQueued() {
        AppDriver app = new AppDriver(null).start();
        app.call("BuglyCrashReporting", "setAppVersion", "{\"version\":\"1.4.0\"}");
        app.call("BuglyCrashReporting", "setUserIdentifier", "{\"uid\":\"u-17\"}");
        // Without the agreement, ensureStarted leaves reporting off, but the queued version and
        // uid are kept for the later start.
        app.call("BuglyCrashReporting", "ensureStarted", "{}");
        assertNull("started without the privacy agreement", CrashReport.getAppID());

        AppDriver.agreePrivacy();
        assertTrue(app.call("BuglyCrashReporting", "ensureStarted", "{}").optBoolean("success"));

        // The start applies both queued values. A clear afterwards sets an empty id rather than
        // null.
        assertEquals("YOUR_BUGLY_APP_ID", CrashReport.getAppID());
        assertEquals("1.4.0", CrashReport.getAppVer());
        assertEquals("u-17", CrashReport.getUserId());
        app.call("BuglyCrashReporting", "clearUserIdentifier", "{}");
        assertEquals("", CrashReport.getUserId());
    }

    @Test
    public void mainActivityStartsItWhenPrivacyIsAgreed() {
        AppDriver.agreePrivacy();
        // With the agreement given before launch, the main activity starts reporting by itself,
        // and a version set later goes straight to CrashReport.
        AppDriver app = new AppDriver(null).start();
        assertEquals("YOUR_BUGLY_APP_ID", CrashReport.getAppID());
        app.call("BuglyCrashReporting", "setAppVersion", "{\"version\":\"2.0.1\"}");
        assertEquals("2.0.1", CrashReport.getAppVer());
    }

    @Test
    public void aClearBeforeTheStartDropsTheQueuedUid() {
        AppDriver app = new AppDriver(null).start();
        app.call("BuglyCrashReporting", "setUserIdentifier", "{\"uid\":\"u-9\"}");
        // Clearing before the start drops the queued uid, so the id stays null instead of becoming
        // an empty string.
        app.call("BuglyCrashReporting", "clearUserIdentifier", "{}");
        AppDriver.agreePrivacy();
        app.call("BuglyCrashReporting", "ensureStarted", "{}");
        assertNull(CrashReport.getUserId());
    }

    @Test
    public void rejectsMissingValuesAndATestCrashOutsideDebugBuilds() {
        AppDriver app = new AppDriver(null).start();
        assertEquals("BuglyCrashReporting.setAppVersion failed: version required",
                error(app.call("BuglyCrashReporting", "setAppVersion", "{}")));
        // An empty uid counts as missing. triggerTestCrash is refused because the application is
        // not flagged debuggable.
        assertEquals("BuglyCrashReporting.setUserIdentifier failed: uid required",
                error(app.call("BuglyCrashReporting", "setUserIdentifier", "{\"uid\":\"\"}")));
        assertEquals("BuglyCrashReporting.triggerTestCrash failed: debug builds only",
                error(app.call("BuglyCrashReporting", "triggerTestCrash", "{}")));
    }

    @Test
    public void aDebugBuildCrashesOnTheUiThreadAfterAnswering() {
        AppDriver app = new AppDriver(null).start();
        // Setting FLAG_DEBUGGABLE makes the build count as debuggable. post sends the call without
        // waiting, and the crash thrown on the UI thread is expected to surface while the test
        // awaits the reply.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        String id = app.post("BuglyCrashReporting", "triggerTestCrash", null);
        try {
            app.awaitReply(id, 5_000);
            fail("no crash");
        } catch (RuntimeException crash) {
            assertEquals("OmbBugly test crash (dev menu)", crash.getMessage());
        }
    }
}
