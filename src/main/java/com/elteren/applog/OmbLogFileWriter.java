/*
 * Writes NDJSON log lines to current.ndjson inside a log directory and rotates that file into an
 * archive subdirectory. Before each append, the directories are created if needed. Once the
 * current file has reached the size cap, it is renamed to a timestamped archive, and old archives
 * are then trimmed by count and then by age. Public mutators are synchronized on the instance, so
 * appends and rotation do not interleave.
 */
package com.elteren.applog;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;

final class OmbLogFileWriter {
  private final File logDir;
  private final File currentFile;
  private final File archiveDir;

  OmbLogFileWriter(File logDir) {
    this.logDir = logDir;
    this.currentFile = new File(logDir, AppLogConfig.CURRENT_FILE);
    this.archiveDir = new File(logDir, AppLogConfig.ARCHIVE_DIR);
  }

  synchronized void ensureDirs() throws IOException {
    if (!logDir.exists() && !logDir.mkdirs()) {
      throw new IOException("mkdir failed: " + logDir.getAbsolutePath());
    }
    if (!archiveDir.exists() && !archiveDir.mkdirs()) {
      throw new IOException("mkdir failed: " + archiveDir.getAbsolutePath());
    }
  }

  synchronized void appendLine(String jsonLine) throws IOException {
    ensureDirs();
    // Rotation is checked before writing, so a file can grow past the cap by the one line that
    // crossed it. The next append then moves the file to the archive.
    rotateIfNeeded();
    byte[] data = (jsonLine + "\n").getBytes(StandardCharsets.UTF_8);
    try (FileOutputStream fos = new FileOutputStream(currentFile, true)) {
      fos.write(data);
    }
  }

  private void rotateIfNeeded() throws IOException {
    if (!currentFile.exists() || currentFile.length() < AppLogConfig.MAX_FILE_BYTES) {
      return;
    }
    String archiveName =
        AppLogConfig.ARCHIVE_PREFIX + System.currentTimeMillis() + ".ndjson";
    File dest = new File(archiveDir, archiveName);
    if (!currentFile.renameTo(dest)) {
      throw new IOException("rotate rename failed: " + currentFile.getAbsolutePath());
    }
    enforceFileCount();
    purgeExpired();
  }

  void purgeExpired() {
    // Seven days is 604,800,000 ms. The long literals keep the product in long arithmetic.
    long cutoff =
        System.currentTimeMillis() - (AppLogConfig.RETENTION_DAYS * 24L * 60L * 60L * 1000L);
    File[] files = archiveDir.listFiles();
    if (files == null) return;
    for (File f : files) {
      if (f.lastModified() < cutoff) {
        if (!f.delete()) {
          Log.w(AppLogConfig.LOG_TAG, "step=purgeExpired delete failed path=" + f.getName());
        }
      }
    }
  }

  private void enforceFileCount() {
    File[] files = archiveDir.listFiles();
    if (files == null || files.length <= AppLogConfig.MAX_FILE_COUNT) return;
    // Sorting oldest first by modification time puts the files to remove at the front. With 7
    // archives and a limit of 5, the two oldest are deleted.
    java.util.Arrays.sort(files, Comparator.comparingLong(File::lastModified));
    int excess = files.length - AppLogConfig.MAX_FILE_COUNT;
    for (int i = 0; i < excess; i++) {
      if (!files[i].delete()) {
        Log.w(
            AppLogConfig.LOG_TAG,
            "step=enforceFileCount delete failed path=" + files[i].getName());
      }
    }
  }

  File getLogDir() {
    return logDir;
  }

  int countFiles() {
    int n = currentFile.exists() ? 1 : 0;
    File[] files = archiveDir.listFiles();
    if (files != null) n += files.length;
    return n;
  }

  long totalBytes() {
    long sum = 0;
    if (currentFile.exists()) sum += currentFile.length();
    File[] files = archiveDir.listFiles();
    if (files != null) {
      for (File f : files) {
        sum += f.length();
      }
    }
    return sum;
  }
}
