/*
 * Checks a stored privacy flag and starts the ring-only sink at most once per process, before the
 * Capacitor bridge loads. The volatile flag and the class-level lock make repeated or concurrent
 * calls do nothing.
 */
package com.elteren.applog;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Capacitor 尚未 load 之前的最早日志入口（仅 ring）。
 */
public final class AppLogBootstrap {
  private static volatile boolean earlyStarted = false;

  private AppLogBootstrap() {}

  public static boolean isPrivacyAgreed(Context ctx) {
    if (ctx == null) return false;
    Context app = ctx.getApplicationContext();
    SharedPreferences sp =
        app.getSharedPreferences(AppLogConfig.PREFS_NAME, Context.MODE_PRIVATE);
    // The flag is stored as a string, so only the exact text "true" counts. A missing key yields
    // "" and reads as not agreed.
    String v = sp.getString(AppLogConfig.PRIVACY_KEY, "");
    return "true".equals(v);
  }

  public static void maybeStartEarly(Context ctx) {
    if (ctx == null) {
      Log.e(AppLogConfig.LOG_TAG, "step=maybeStartEarly failed: context=null");
      return;
    }
    if (earlyStarted) return;
    synchronized (AppLogBootstrap.class) {
      if (earlyStarted) return;
      Context app = ctx.getApplicationContext();
      OmbLogSink.startEarly(app);
      earlyStarted = true;
      Log.i(AppLogConfig.LOG_TAG, "step=maybeStartEarly ring-only=true");
    }
  }
}
