/*
 * Robolectric tests of the WebViewInspect flag, read through the debuggingEnabled value recorded
 * by RecordingWebViewShadow. setEnabled stores the flag in two preference files, and a recreated
 * activity applies it again. At process start the flag is applied through the init provider before
 * the bridge, and the later hook skips. The early start reads the dev preference first and
 * otherwise turns on debugging only when the stored string is exactly "true".
 */
package com.privalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.privalix.app.host.AppDriver;
import com.privalix.app.host.RecordingWebViewShadow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class WebViewInspectTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void noFlagApplied() {
        // null means the debugging flag was never set, which is distinct from set to false.
        RecordingWebViewShadow.debuggingEnabled = null;
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("OmbWebViewInspect").stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void storesTheFlagAndAppliesItAgainAtTheNextStart() {
        AppDriver app = new AppDriver(null).start();

        assertTrue(app.call("WebViewInspect", "setEnabled", "{\"enabled\":true}").optBoolean("success"));
        assertEquals(Boolean.TRUE, RecordingWebViewShadow.debuggingEnabled);
        // The flag is kept as a boolean in privalix_dev and as the string "true" in
        // CapacitorStorage.
        assertTrue(context.getSharedPreferences("privalix_dev", Context.MODE_PRIVATE)
                .getBoolean("webview_inspect_enabled", false));
        assertEquals("true", context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)
                .getString("privalix.webviewInspectEnabled", null));

        // Clearing the recorded value shows that the recreate itself applies the stored flag
        // again.
        RecordingWebViewShadow.debuggingEnabled = null;
        app.recreate();
        assertEquals(Boolean.TRUE, RecordingWebViewShadow.debuggingEnabled);
    }

    @Test
    public void theSystemAppliesItThroughTheManifestsFactoryAndProviderBeforeTheBridge() throws Exception {
        // Resetting the early flag makes this start go through the provider path, as a fresh
        // process would.
        earlyApplied().set(false);
        new AppDriver(null).start();
        assertTrue(logged("applyBeforeFirstProvider begin provider=com.privalix.app.WebViewInspectInitProvider"));
        assertTrue(logged("InitProvider.onCreate begin"));
        // Once the provider has applied the flag, the hook before WebView creation logs a skip and
        // does nothing.
        assertTrue(logged("applyBeforeWebViewCreate skipped (already applied)"));
    }

    @Test
    public void anEarlyStartReadsTheDevFlagFirstAndElseOnlyAnExactTrue() throws Exception {
        context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit()
                .putString("privalix.webviewInspectEnabled", "true").commit();
        startEarlyAgain();
        assertEquals(Boolean.TRUE, RecordingWebViewShadow.debuggingEnabled);

        // An explicit false in the dev preference wins over the stored "true", and the early start
        // then sets nothing at all.
        context.getSharedPreferences("privalix_dev", Context.MODE_PRIVATE).edit()
                .putBoolean("webview_inspect_enabled", false).commit();
        RecordingWebViewShadow.debuggingEnabled = null;
        startEarlyAgain();
        assertEquals(null, RecordingWebViewShadow.debuggingEnabled);
    }

    private void startEarlyAgain() throws Exception {
        // The once-only guard is reset so attachInfo runs the early path again in this process.
        earlyApplied().set(false);
        new WebViewInspectInitProvider().attachInfo(context, null);
    }

    private static AtomicBoolean earlyApplied() throws Exception {
        Field early = WebViewInspectBootstrap.class.getDeclaredField("sEarlyApplied");
        early.setAccessible(true);
        return (AtomicBoolean) early.get(null);
    }
}
