/*
 * Robolectric smoke tests for the main activity. The first checks that a started app answers an
 * AppLog.getStats call through the bridge with a successful reply. The second checks the
 * "OmbSplash" diagnostics log, which must cover each start phase, report every resource as OK and
 * contain no MISSING or FAIL lines.
 */
package com.privalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.privalix.app.host.AppDriver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsAndAnswersAPluginCallThroughTheBridge() {
        AppDriver app = new AppDriver(null).start();

        JSONObject reply = app.call("AppLog", "getStats", "{}");

        assertNotNull("no reply from AppLog.getStats", reply);
        assertEquals("AppLog", reply.optString("pluginId"));
        assertEquals(true, reply.optBoolean("success"));
    }

    @Test
    public void splashDiagnosticsFindEveryResourceAtEachPhaseOfTheStart() {
        AppDriver app = new AppDriver(null).start();
        app.main().onWindowFocusChanged(true);

        List<String> lines = ShadowLog.getLogsForTag("OmbSplash").stream().map(item -> item.msg)
                .collect(Collectors.toList());
        for (String phase : new String[] {"onCreate:start", "onCreate:beforeSuper", "onCreate:afterSuper",
                "onWindowFocusChanged"}) {
            // The trailing space keeps one phase name from matching a longer one that starts with
            // it; each phase must log at least one line.
            assertFalse(phase, lines.stream().noneMatch(line -> line.startsWith("phase=" + phase + " ")));
        }
        // Exactly 12 resource checks report OK across all phases together.
        assertEquals(12, lines.stream().filter(line -> line.contains(" OK ")).count());
        assertFalse(lines.stream().anyMatch(line -> line.contains("MISSING") || line.contains("FAIL")));
    }
}
