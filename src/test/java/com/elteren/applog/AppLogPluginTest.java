/*
 * Drives the AppLog plugin through the host driver's call(plugin, method, json) and checks four
 * things: its in-memory ring, the NDJSON file sink under files/privalix_logs, the bootstrap
 * buffer, and the upload text. Before each test, state held in static fields of OmbLogSink and
 * AppLogBootstrap is reset, so no test sees lines or counts left by another. The file sink only
 * writes when AppDriver.agreePrivacy() is called before the app starts. Without that call,
 * appended lines stay in memory. Each reply is unwrapped by data(), which fails the test on any
 * rejected call.
 */
package com.elteren.applog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.privalix.app.host.AppDriver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppLogPluginTest {

    /**
     * Directory the sink writes current.ndjson into; rotated and older files live in its archive
     * subfolder. It is only computed here, not created, so the purge test makes the archive folder
     * itself.
     */
    private File logDir;

    @Before
    public void freshProcess() throws Exception {
        // The sink and the bootstrap keep their state for the whole process: start each test anew.
        for (String name : new String[] {"appContext", "ring", "bootstrap", "fileWriter"}) {
            // Nulling these fields and clearing the flags below makes the next initialize set the
            // sink and bootstrap up again; without it, lines or a file writer left by an earlier
            // test would leak into this one's counts.
            AppDriver.setStatic(OmbLogSink.class, name, null);
        }
        AppDriver.setStatic(OmbLogSink.class, "fileSinkEnabled", false);
        AppDriver.setStatic(OmbLogSink.class, "initialized", false);
        AppDriver.setStatic(AppLogBootstrap.class, "earlyStarted", false);
        Context app = RuntimeEnvironment.getApplication();
        logDir = new File(app.getFilesDir(), "privalix_logs");
    }

    /**
     * Unwraps a reply to its data object. A reply without success true fails the test, and the
     * message shows the whole reply.
     */
    private static JSONObject data(JSONObject reply) {
        assertTrue("rejected: " + reply, reply.optBoolean("success"));
        return reply.optJSONObject("data");
    }

    @Test
    public void writesPageLogLinesToTheFileSinkAndCountsThem() throws Exception {
        AppDriver.agreePrivacy();
        AppDriver app = new AppDriver(null).start();

        // initialize comes before the sink is enabled, and both come before the appends, so both
        // lines reach current.ndjson.
        data(app.call("AppLog", "initialize", "{}"));
        data(app.call("AppLog", "setFileSinkEnabled", "{\"enabled\":true}"));
        data(app.call("AppLog", "appendLog", "{\"level\":\"info\",\"tag\":\"Home\",\"message\":\"opened\"}"));
        data(app.call("AppLog", "appendLog",
                "{\"level\":\"warn\",\"tag\":\"Sync\",\"message\":\"slow\",\"source\":\"worker\",\"ctx\":{\"ms\":900}}"));

        // ringCount counts the two appended lines, while fileCount counts files: here only
        // current.ndjson, whereas in the rotation test it also counts the archive files.
        JSONObject stats = data(app.call("AppLog", "getStats", "{}"));
        assertEquals(2, stats.getInt("ringCount"));
        assertEquals(1, stats.getInt("fileCount"));
        assertTrue(stats.getBoolean("fileSinkEnabled"));
        String[] lines = new String(Files.readAllBytes(new File(logDir, "current.ndjson").toPath()),
                StandardCharsets.UTF_8).split("\n");
        assertEquals(2, lines.length);
        JSONObject second = new JSONObject(lines[1]);
        assertEquals("worker", second.getString("source"));
        assertEquals(900, second.getJSONObject("ctx").getInt("ms"));
        // The first line was appended without a source, and the sink stored it as webview.
        assertEquals("webview", new JSONObject(lines[0]).getString("source"));
        JSONObject upload = data(app.call("AppLog", "readLogsForUpload", "{}"));
        // The upload text is the file's lines in order, each followed by a newline.
        assertEquals(lines[0] + "\n" + lines[1] + "\n", upload.getString("text"));
    }

    @Test
    public void keepsLinesInMemoryOnlyWithoutThePrivacyAgreement() throws Exception {
        // No agreePrivacy() here. The enable request is still accepted, yet getStats reports the
        // sink off with no files, and the upload text still holds the line from memory under the
        // key msg.
        AppDriver app = new AppDriver(null).start();
        data(app.call("AppLog", "initialize", "{}"));
        data(app.call("AppLog", "setFileSinkEnabled", "{\"enabled\":true}"));
        data(app.call("AppLog", "appendLog", "{\"level\":\"info\",\"tag\":\"T\",\"message\":\"m\"}"));

        JSONObject stats = data(app.call("AppLog", "getStats", "{}"));
        assertFalse(stats.getBoolean("fileSinkEnabled"));
        assertEquals(0, stats.getInt("fileCount"));
        assertTrue(data(app.call("AppLog", "readLogsForUpload", "{}")).getString("text").contains("\"msg\":\"m\""));
    }

    @Test
    public void handsBootstrapLinesOverOnceAndNotAfterInitialize() throws Exception {
        AppDriver app = new AppDriver(null).start();
        // Appended before initialize, so the line lands in the bootstrap buffer.
        data(app.call("AppLog", "appendLog", "{\"level\":\"info\",\"tag\":\"Boot\",\"message\":\"early\"}"));

        // Flushing hands the buffered lines over and empties the buffer: one line the first time,
        // none the second.
        assertEquals(1, data(app.call("AppLog", "flushBootstrapLogs", "{}")).getJSONArray("lines").length());
        assertEquals(0, data(app.call("AppLog", "flushBootstrapLogs", "{}")).getJSONArray("lines").length());
        data(app.call("AppLog", "initialize", "{}"));
        data(app.call("AppLog", "appendLog", "{\"level\":\"info\",\"tag\":\"Boot\",\"message\":\"late\"}"));
        // After initialize, new lines go to the sink rather than the buffer, so bootstrapBuffered
        // stays 0.
        assertEquals(0, data(app.call("AppLog", "getStats", "{}")).getInt("bootstrapBuffered"));
    }

    @Test
    public void rejectsCallsWithoutTheirRequiredValues() {
        AppDriver app = new AppDriver(null).start();

        JSONObject noFlag = app.call("AppLog", "setFileSinkEnabled", "{}");
        JSONObject noMessage = app.call("AppLog", "appendLog", "{\"level\":\"info\",\"tag\":\"T\"}");

        // Errors read "plugin.method failed: reason", and appendLog is refused unless level, tag
        // and message are all present.
        assertEquals("AppLog.setFileSinkEnabled failed: enabled required",
                noFlag.optJSONObject("error").optString("message"));
        assertEquals("AppLog.appendLog failed: level, tag, message required",
                noMessage.optJSONObject("error").optString("message"));
    }

    @Test
    public void purgesExpiredArchivesAndRotatesAFullFileKeepingTheNewestFive() throws Exception {
        AppDriver.agreePrivacy();
        File archive = new File(logDir, "archive");
        archive.mkdirs();
        long now = System.currentTimeMillis();
        // This file is eight days old, so the purge in initialize deletes it. The five others are
        // 5 down to 1 minute old, with omb_0 the oldest.
        File expired = archiveFile(archive, "omb_expired", now - 8L * 24 * 60 * 60 * 1000);
        for (int i = 0; i < 5; i++) {
            archiveFile(archive, "omb_" + i, now - (5 - i) * 60_000L);
        }
        AppDriver app = new AppDriver(null).start();
        data(app.call("AppLog", "initialize", "{}"));
        assertFalse(expired.exists());
        try (RandomAccessFile full = new RandomAccessFile(new File(logDir, "current.ndjson"), "rw")) {
            // Grows current.ndjson to exactly MAX_FILE_BYTES, so the next append finds it full and
            // rotates it.
            full.setLength(AppLogConfig.MAX_FILE_BYTES);
        }

        data(app.call("AppLog", "appendLog", "{\"level\":\"info\",\"tag\":\"T\",\"message\":\"after\"}"));

        // Rotation moves the full file into the archive, making six, and the oldest, omb_0, is
        // removed, leaving five. fileCount 6 is those five plus a new current file that begins
        // with the appended JSON line.
        assertEquals(5, archive.listFiles().length);
        assertFalse(new File(archive, "omb_0.ndjson").exists());
        assertTrue(new File(archive, "omb_4.ndjson").exists());
        assertEquals(6, data(app.call("AppLog", "getStats", "{}")).getInt("fileCount"));
        assertTrue(new String(Files.readAllBytes(new File(logDir, "current.ndjson").toPath()),
                StandardCharsets.UTF_8).startsWith("{"));
    }

    /**
     * Writes a single {} line and backdates the file's modified time; the expected purge and trim
     * outcomes depend on the sink judging age and order by this time.
     */
    private static File archiveFile(File dir, String name, long modified) throws Exception {
        File file = new File(dir, name + ".ndjson");
        Files.write(file.toPath(), "{}\n".getBytes(StandardCharsets.UTF_8));
        file.setLastModified(modified);
        return file;
    }
}
