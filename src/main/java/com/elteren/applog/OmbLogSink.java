/*
 * Collects formatted log lines in a process-wide sink where one lock guards all state. Each append
 * goes into an in-memory ring, also into a bootstrap buffer until initialize succeeds, and to a
 * file writer while the file sink is enabled. startEarly must run first so the ring exists, and
 * initialize calls it if needed. The file sink starts from the stored privacy agreement and is
 * switched off on any directory, purge or write failure, after which uploads read from the ring.
 * flushBootstrap hands the early lines over once, and the getters report counts and paths.
 */
package com.elteren.applog;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Java-side sink for app log lines (NDJSON strings).
 *
 * <p>Thread-safe.</p>
 */
public final class OmbLogSink {

    /**
     * Single monitor for every static field below; private helpers assume the caller already holds
     * it.
     */
    private static final Object lock = new Object();

    private static Context appContext;
    private static OmbLogRingBuffer ring;
    /**
     * Receives only lines appended before initialize succeeds, capped at 2000 entries, and is
     * emptied by flushBootstrap.
     */
    private static OmbLogRingBuffer bootstrap;
    private static OmbLogFileWriter fileWriter;
    /**
     * Turned off whenever a disk operation throws, so a failing disk gets no more write attempts
     * until setFileSinkEnabled(true) is called again.
     */
    private static boolean fileSinkEnabled;
    private static boolean initialized;

    private OmbLogSink() {
    }

    public static void startEarly(Context context) {
        synchronized (lock) {
            // A non-null context means the buffers already exist, so a repeat call keeps the
            // existing ring and its lines.
            if (appContext != null) {
                return;
            }
            appContext = context.getApplicationContext();
            ring = new OmbLogRingBuffer(AppLogConfig.RING_CAPACITY);
            bootstrap = new OmbLogRingBuffer(2000);
            fileSinkEnabled = AppLogBootstrap.isPrivacyAgreed(appContext);
            Log.i("OmbAppLog", "step=startEarly fileSink=" + fileSinkEnabled);
        }
    }

    public static void initialize(Context context) {
        synchronized (lock) {
            // Java monitors are reentrant, so calling startEarly while holding the lock is
            // allowed.
            if (appContext == null) {
                startEarly(context);
            }
            if (initialized) {
                return;
            }
            // The writer is created even with the file sink off so a later enable can use it;
            // directories and purging only happen when writing is on.
            try {
                File logDir = new File(appContext.getFilesDir(), "privalix_logs");
                fileWriter = new OmbLogFileWriter(logDir);
                if (fileSinkEnabled) {
                    fileWriter.ensureDirs();
                    fileWriter.purgeExpired();
                }
                // Set only on success; if anything throws, bootstrap keeps collecting and a later
                // call retries.
                initialized = true;
                Log.i("OmbAppLog", "step=initialize dir=" + logDir.getAbsolutePath());
            } catch (Exception e) {
                Log.e("OmbAppLog", "step=initialize failed", e);
                fileSinkEnabled = false;
            }
        }
    }

    public static void setFileSinkEnabled(boolean enabled) {
        synchronized (lock) {
            // A refused enable also forces the flag to false, so an earlier true is not left in
            // place.
            if (enabled && !AppLogBootstrap.isPrivacyAgreed(appContext)) {
                Log.w("OmbAppLog", "step=setFileSinkEnabled rejected privacy=false");
                fileSinkEnabled = false;
                return;
            }
            fileSinkEnabled = enabled;
            // Before initialize creates the writer only the flag changes; writing starts once the
            // writer exists.
            if (enabled && fileWriter != null) {
                try {
                    fileWriter.ensureDirs();
                    fileWriter.purgeExpired();
                } catch (Exception e) {
                    Log.e("OmbAppLog", "step=setFileSinkEnabled ensureDirs failed", e);
                    fileSinkEnabled = false;
                }
            }
        }
    }

    /**
     * Append a log line to memory and, when enabled, to disk.
     */
    public static void append(String level, String tag, String message, String source, JSONObject ctx) {
        synchronized (lock) {
            // Before startEarly there is nowhere to buffer, so the line is discarded.
            if (ring == null) {
                return;
            }
            String line = OmbLogNdjson.formatLine(level, tag, message, source, ctx);
            ring.append(line);
            if (!initialized) {
                bootstrap.append(line);
            }
            writeFileIfEnabled(line);
        }
    }

    /**
     * Runs with append's lock held; one failed write disables the file sink instead of throwing to
     * the logger.
     */
    private static void writeFileIfEnabled(String line) {
        if (!fileSinkEnabled || fileWriter == null) {
            return;
        }
        try {
            fileWriter.appendLine(line);
        } catch (Exception e) {
            Log.e("OmbAppLog", "step=writeFile failed", e);
            fileSinkEnabled = false;
        }
    }

    public static List<String> flushBootstrap() {
        synchronized (lock) {
            if (bootstrap == null) {
                return new ArrayList<>();
            }
            // Snapshot and clear under one lock so no concurrent append is lost between them; each
            // line is returned at most once.
            List<String> lines = bootstrap.snapshot();
            bootstrap.clear();
            return lines;
        }
    }

    /**
     * Read logs for upload: the memory ring, or the current file followed by
     * archived files ordered by modification time.
     */
    public static String readLogsForUpload() {
        synchronized (lock) {
            StringBuilder sb = new StringBuilder();
            // Reads either memory or disk, never both.
            if (!fileSinkEnabled || fileWriter == null) {
                appendRingLines(sb);
            } else {
                appendFileLines(sb);
            }
            return sb.toString();
        }
    }

    private static void appendRingLines(StringBuilder sb) {
        for (String line : ring.snapshot()) {
            sb.append(line).append('\n');
        }
    }

    private static void appendFileLines(StringBuilder sb) {
        if (fileWriter == null) {
            return;
        }
        // The current file comes first, then archives oldest first; archives modified at 100 and
        // 50 are read as 50, then 100.
        File current = new File(fileWriter.getLogDir(), "current.ndjson");
        readFileInto(sb, current);

        File archive = new File(fileWriter.getLogDir(), "archive");
        File[] archives = archive.listFiles();
        // listFiles gives null when the archive directory is missing or unreadable, which just
        // means no archives.
        if (archives == null) {
            return;
        }
        Arrays.sort(archives, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (File f : archives) {
            readFileInto(sb, f);
        }
    }

    private static void readFileInto(StringBuilder sb, File file) {
        if (!file.exists()) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are dropped so every record ends with exactly one newline.
                if (!line.isEmpty()) {
                    sb.append(line).append('\n');
                }
            }
        } catch (Exception e) {
            // A read error skips the rest of that file but keeps lines already appended.
            Log.e("OmbAppLog", "step=readFile failed path=" + file.getName(), e);
        }
    }

    public static int getRingCount() {
        synchronized (lock) {
            return ring == null ? 0 : ring.size();
        }
    }

    public static int getBootstrapCount() {
        synchronized (lock) {
            return bootstrap == null ? 0 : bootstrap.size();
        }
    }

    public static boolean isFileSinkEnabled() {
        synchronized (lock) {
            return fileSinkEnabled;
        }
    }

    public static int getFileCount() {
        synchronized (lock) {
            return fileWriter == null ? 0 : fileWriter.countFiles();
        }
    }

    public static long getTotalFileBytes() {
        synchronized (lock) {
            return fileWriter == null ? 0L : fileWriter.totalBytes();
        }
    }

    public static String getLogDirPath() {
        synchronized (lock) {
            // Before the writer exists the path is derived from the context; with neither, an
            // empty string is returned.
            if (fileWriter == null && appContext != null) {
                return new File(appContext.getFilesDir(), "privalix_logs").getAbsolutePath();
            }
            return fileWriter == null ? "" : fileWriter.getLogDir().getAbsolutePath();
        }
    }
}
