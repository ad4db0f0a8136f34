/*
 * Manages a per-session scratch folder under the app cache. beginSession purges folders older than
 * a day, then creates a fresh randomly named folder and remembers it. sessionFile,
 * ensureSessionReady and the clear methods all act on that remembered folder. Until beginSession
 * succeeds, or after clearSession, there is no session: sessionFile returns null and
 * ensureSessionReady throws.
 */
package com.elteren.patternimport;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.UUID;

/** App-private cache staging directory for one pattern import session. */
class PatternImportWorkDirectory {
  private static final String TAG = "PatternImport";

  /** Purge session directories older than this on each new {@link #beginSession()}. */
  private static final long STALE_MS = 24L * 60 * 60 * 1000;

  private final File root;

  private File sessionDir;

  PatternImportWorkDirectory(@NonNull Context context) {
    this.root = new File(context.getCacheDir(), "privalix-pattern-import");
  }

  @Nullable
  File beginSession() {
    purgeStaleSessions();
    // The field is cleared before any failure return, so a failed call leaves no session instead
    // of the previous one.
    sessionDir = null;
    if (!ensureRootDir()) {
      Log.e(TAG, "workDirectory.beginSession failed: root unavailable path=" + root.getAbsolutePath());
      return null;
    }
    File dir = new File(root, UUID.randomUUID().toString());
    // mkdirs returns false when the folder already exists, so isDirectory is checked before
    // treating the result as a failure.
    if (!dir.mkdirs() && !dir.isDirectory()) {
      Log.e(TAG, "workDirectory.beginSession failed: session mkdir path=" + dir.getAbsolutePath());
      return null;
    }
    sessionDir = dir;
    return sessionDir;
  }

  @Nullable
  File sessionFile(@NonNull String name) {
    if (sessionDir == null) {
      return null;
    }
    return new File(sessionDir, name);
  }

  void ensureSessionReady() throws PatternImportRecognitionException {
    if (sessionDir == null) {
      throw new PatternImportRecognitionException(
          "store_unavailable: pattern import session directory is missing"
      );
    }
    // Recreates the folder at the same path if it no longer exists. Since && binds tighter than
    // ||, this throws when the root cannot be made, or when mkdirs fails and the path still is not
    // a directory.
    if (!sessionDir.isDirectory() && (!ensureRootDir() || !sessionDir.mkdirs() && !sessionDir.isDirectory())) {
      throw new PatternImportRecognitionException(
          "store_unavailable: cannot create session directory " + sessionDir.getAbsolutePath()
      );
    }
  }

  static void ensureParentDir(@NonNull File file) throws PatternImportRecognitionException {
    File parent = file.getParentFile();
    if (parent == null || parent.isDirectory()) {
      return;
    }
    if (!parent.mkdirs() && !parent.isDirectory()) {
      throw new PatternImportRecognitionException(
          "store_unavailable: cannot create directory " + parent.getAbsolutePath()
      );
    }
  }

  void clearSession() {
    deleteRecursive(sessionDir);
    sessionDir = null;
  }

  /** Drop recognition staging artifacts only (checkpoint, cells, groups) from the current session. */
  void clearRecognitionArtifacts() {
    if (sessionDir == null) {
      return;
    }
    deleteIfExists(sessionFile("recognition_checkpoint.json"));
    deleteIfExists(sessionFile("recognition_cells.jsonl"));
    deleteIfExists(sessionFile("recognition_groups.json"));
  }

  private void deleteIfExists(@Nullable File file) {
    if (file == null || !file.exists()) {
      return;
    }
    file.delete();
  }

  private boolean ensureRootDir() {
    if (root.isDirectory()) {
      return true;
    }
    if (root.exists() && !root.isDirectory()) {
      Log.e(TAG, "workDirectory root is not a directory path=" + root.getAbsolutePath());
      return false;
    }
    return root.mkdirs() || root.isDirectory();
  }

  private void purgeStaleSessions() {
    if (!ensureRootDir()) {
      return;
    }
    File[] children = root.listFiles();
    if (children == null) {
      return;
    }
    long cutoff = System.currentTimeMillis() - STALE_MS;
    for (File child : children) {
      // File.lastModified returns 0 for an entry it cannot read, so such entries also count as
      // stale; the new session is created after this purge, so the purge never removes it.
      if (child.lastModified() < cutoff) {
        deleteRecursive(child);
      }
    }
  }

  /**
   * Deletion is depth-first because File.delete removes only empty directories; listFiles returns
   * null for a plain file, which is then deleted directly.
   */
  private void deleteRecursive(@Nullable File target) {
    if (target == null || !target.exists()) {
      return;
    }
    File[] children = target.listFiles();
    if (children != null) {
      for (File child : children) {
        deleteRecursive(child);
      }
    }
    target.delete();
  }
}
