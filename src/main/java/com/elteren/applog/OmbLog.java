/*
 * Native logging front end: each call writes to Android logcat and also appends the same entry to
 * OmbLogSink with source "native", so native and JS logs end up in one stream.
 */
package com.elteren.applog;

import android.util.Log;

import org.json.JSONObject;

/** Android 原生侧统一写入。 */
public final class OmbLog {
  private OmbLog() {}

  public static void i(String tag, String message) {
    Log.i(tag, message);
    OmbLogSink.append("info", tag, message, "native", null);
  }

  public static void w(String tag, String message) {
    Log.w(tag, message);
    OmbLogSink.append("warn", tag, message, "native", null);
  }

  public static void e(String tag, String message) {
    Log.e(tag, message);
    OmbLogSink.append("error", tag, message, "native", null);
  }

  public static void e(String tag, String message, Throwable tr) {
    StringBuilder sb = new StringBuilder().append(message);
    if (tr != null) {
      // The stack trace is folded into the message text because the sink entry has no separate
      // field for a throwable.
      sb.append(" | ").append(Log.getStackTraceString(tr));
    }
    String line = sb.toString();
    Log.e(tag, line, tr);
    OmbLogSink.append("error", tag, line, "native", null);
  }

  public static void append(String level, String tag, String message, JSONObject ctx) {
    OmbLogSink.append(level, tag, message, "native", ctx);
  }
}
