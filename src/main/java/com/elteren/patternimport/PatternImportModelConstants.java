package com.elteren.patternimport;

/** OSS base + API base + retry budget + cache prefix for the model download. */
final class PatternImportModelConstants {
  static final String OSS_BASE =
    "https://models.patternimport.example/assets/model/";
  static final String API_BASE = "https://api.patternimport.example";
  static final String CACHE_PREFIX = "bead_model_v3_";
  static final String ANDROID_ENC_FILE = "pattern_import_android.tflite.enc";
  /**
   * Counts retries after the first attempt, so 2 means 3 requests in total.
   */
  static final int DOWNLOAD_MAX_RETRY = 2;
  static final int DOWNLOAD_BACKOFF_MS = 300;
  /** Tolerance for client clock skew when checking the envelope expiry. */
  static final long CLOCK_SKEW_TOLERANCE_MS = 5 * 60 * 1000L;

  private PatternImportModelConstants() {}
}
