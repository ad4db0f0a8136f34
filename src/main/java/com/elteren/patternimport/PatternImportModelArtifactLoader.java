/*
 * Supplies the encrypted Android model bytes for a manifest, reading them from app-private storage
 * when a cached copy still matches the manifest's SHA-256 and downloading them otherwise.
 * loadEncryptedAndroid checks the cache through validCache, then downloads through
 * downloadWithRetry and httpGet, hashes the result and writes the cache only once the hash
 * matches. A stale cache file is deleted before the download, so a failed download leaves no cache
 * file behind.
 */
package com.elteren.patternimport;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the encrypted Android tflite from OSS and caches it by hash prefix:
 *  - 2 retries max with 300 * attempt backoff
 *  - sha256 verify against manifest.android_tflite_enc_sha256
 *  - cached blobs are validated on every load; a mismatching cache file is
 *    deleted and the blob is downloaded again.
 */
final class PatternImportModelArtifactLoader {
  private static final String TAG = "PatternImport";
  private final Context context;

  PatternImportModelArtifactLoader(Context context) {
    this.context = context;
  }

  byte[] loadEncryptedAndroid(PatternImportBeadClassifierManifest manifest) throws Exception {
    String encHash = manifest.androidTfliteEncSha256;
    // Without an expected hash nothing can be verified, so loading stops before any cache or
    // network access.
    if (encHash == null || encHash.isEmpty()) {
      throw new IllegalStateException(
        "modelManifest.android_tflite_enc_sha256 missing; publish native model to OSS first"
      );
    }
    String prefix = manifest.hashPrefix();
    // For example, with prefix "ab12" the file is
    // "bead_model_v3_ab12_pattern_import_android.tflite.enc" in getFilesDir, so each model hash
    // has its own cache file.
    String cacheName = PatternImportModelConstants.CACHE_PREFIX + prefix + "_" + PatternImportModelConstants.ANDROID_ENC_FILE;
    File file = new File(context.getFilesDir(), cacheName);
    byte[] cached = validCache(file, encHash);
    if (cached != null) {
      Log.i(TAG, "[CNN-OTA] android enc cache hit bytes=" + cached.length + " hash=" + prefix);
      return cached;
    }
    // A system property can override the download base; the URL is base + hash prefix + "/" + file
    // name, so the base must end with a slash.
    String url = System.getProperty("privalix.modelOssBase", PatternImportModelConstants.OSS_BASE) +
      prefix + "/" + PatternImportModelConstants.ANDROID_ENC_FILE;
    byte[] bytes = downloadWithRetry(url);
    String actual = PatternImportModelCrypto.sha256Hex(bytes);
    // The comparison ignores case because sha256Hex returns lowercase while the manifest value may
    // be uppercase.
    if (!encHash.equalsIgnoreCase(actual)) {
      throw new IllegalStateException(
        "android enc sha256 mismatch expected=" + encHash + " actual=" + actual
      );
    }
    // The write runs only after verification, so the cache never holds bytes that failed the hash
    // check.
    writeCache(file, bytes);
    Log.i(TAG, "[CNN-OTA] android enc ready bytes=" + bytes.length + " hash=" + prefix);
    return bytes;
  }

  /**
   * Returns the cached bytes only when their hash matches expectedHex; on a mismatch it deletes
   * the file and returns null so the caller downloads again.
   */
  private byte[] validCache(File file, String expectedHex) throws Exception {
    byte[] bytes = readCache(file);
    if (bytes == null) return null;
    String actual = PatternImportModelCrypto.sha256Hex(bytes);
    if (expectedHex.equalsIgnoreCase(actual)) {
      return bytes;
    }
    Log.w(
      TAG,
      "[CNN-OTA] android enc stale cache purged expected=" + expectedHex + " actual=" + actual
    );
    file.delete();
    return null;
  }

  private byte[] readCache(File file) throws Exception {
    // A missing, non-regular or zero-length file counts as no cache.
    if (!file.isFile() || file.length() <= 0) return null;
    int len = (int) file.length();
    byte[] bytes = new byte[len];
    try (InputStream in = new FileInputStream(file)) {
      // Expects one read to fill the whole array; a shorter read throws rather than returning
      // partial bytes.
      int read = in.read(bytes);
      if (read != len) {
        throw new IllegalStateException("cache read truncated: " + file.getName());
      }
    }
    return bytes;
  }

  private void writeCache(File file, byte[] bytes) throws Exception {
    // append=false truncates any earlier content before writing.
    try (FileOutputStream out = new FileOutputStream(file, false)) {
      out.write(bytes);
    }
  }

  /**
   * With DOWNLOAD_MAX_RETRY = 2 there are three attempts: after failure 1 it sleeps 300 ms, after
   * failure 2 it sleeps 600 ms, and after failure 3 it breaks and throws with the last cause
   * attached.
   */
  private byte[] downloadWithRetry(String url) throws Exception {
    Exception lastError = null;
    for (int attempt = 1; attempt <= PatternImportModelConstants.DOWNLOAD_MAX_RETRY + 1; attempt++) {
      try {
        return httpGet(url);
      } catch (Exception e) {
        lastError = e;
        if (attempt > PatternImportModelConstants.DOWNLOAD_MAX_RETRY) break;
        Thread.sleep((long) attempt * PatternImportModelConstants.DOWNLOAD_BACKOFF_MS);
      }
    }
    throw new IllegalStateException(
      "download failed url=" + url + " detail=" + (lastError != null ? lastError.getMessage() : "unknown"),
      lastError
    );
  }

  /**
   * Any status other than 200, redirects included, throws so that the retry loop can catch it; the
   * connection is disconnected on both paths.
   */
  private static byte[] httpGet(String url) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    conn.setConnectTimeout(30_000);
    conn.setReadTimeout(120_000);
    conn.setRequestMethod("GET");
    conn.setUseCaches(false);
    int status = conn.getResponseCode();
    if (status != HttpURLConnection.HTTP_OK) {
      conn.disconnect();
      throw new IllegalStateException("HTTP " + status + " for " + url);
    }
    try (InputStream in = conn.getInputStream()) {
      return readAll(in);
    } finally {
      conn.disconnect();
    }
  }

  /**
   * Reads until end of stream in 4 KB chunks, since the content length is not used.
   */
  private static byte[] readAll(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    int r;
    while ((r = in.read(buf)) >= 0) out.write(buf, 0, r);
    return out.toByteArray();
  }
}
