/*
 * Central constants for the log pipeline: ring size, rotation at 2,097,152 bytes, archive limits
 * by count and by age, the per-message byte cap, and the file and folder names under the log
 * directory.
 */
package com.elteren.applog;

/** 集中日志配置。 */
public final class AppLogConfig {
  private AppLogConfig() {}

  public static final String LOG_TAG = "OmbAppLog";
  public static final String PREFS_NAME = "CapacitorStorage";
  public static final String PRIVACY_KEY = "beadflow_privacy_agreed_v1";

  public static final int RING_CAPACITY = 2000;
  public static final int MAX_FILE_BYTES = 2 * 1024 * 1024;
  public static final int RETENTION_DAYS = 7;
  public static final int MAX_FILE_COUNT = 5;
  public static final int MAX_MESSAGE_BYTES = 4096;

  public static final String LOG_DIR_NAME = "privalix_logs";
  public static final String CURRENT_FILE = "current.ndjson";
  public static final String ARCHIVE_DIR = "archive";
  public static final String ARCHIVE_PREFIX = "omb_";
}
