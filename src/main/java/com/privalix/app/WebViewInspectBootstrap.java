/*
 * Controls whether WebView contents are open to remote debugging, based on two stored preferences.
 * The two early startup entries share one AtomicBoolean, so only the first of them per process
 * reads the preferences, and it can only turn debugging on. The later entries, after the bridge is
 * ready or on a runtime toggle, set the flag to the stored or requested value, either true or
 * false, on the main thread. applyRuntime writes both preference files before applying. isEnabled
 * reads the dev file first, so that file wins whenever it holds the key.
 */
package com.privalix.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Applies {@link android.webkit.WebView#setWebContentsDebuggingEnabled(boolean)} early, from
 * {@link #applyBeforeFirstProvider} (via {@link OmbAppComponentFactory}, before the first {@code ContentProvider})
 * or from {@link WebViewInspectInitProvider} / {@link MainActivity}.
 * Runtime toggles use prefs + main-thread apply.
 */
final class WebViewInspectBootstrap {
  private static final String TAG = "OmbWebViewInspect";
  /**
   * This handler is bound to the main looper when the class initializes, so posts from any thread
   * run on the UI thread.
   */
  private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

  /**
   * Set by whichever early entry runs first and never reset, so it holds for the life of the
   * process.
   */
  private static final AtomicBoolean sEarlyApplied = new AtomicBoolean(false);

  private static final String DEV_PREFS_NAME = "privalix_dev";
  private static final String DEV_PREFS_KEY = "webview_inspect_enabled";
  private static final String PREFS_NAME = "CapacitorStorage";
  private static final String PREFS_KEY = "privalix.webviewInspectEnabled";

  private WebViewInspectBootstrap() {}

  /**
   * The component factory receives no Context, so the current Application is fetched reflectively.
   * Any reflection failure or a null result becomes an IllegalStateException.
   */
  static Application getInitialApplicationOrThrow() {
    try {
      Application app = (Application) Class.forName("android.app.AppGlobals")
        .getMethod("getInitialApplication")
        .invoke(null);
      if (app == null) {
        throw new IllegalStateException("AppGlobals.getInitialApplication() returned null");
      }
      return app;
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("AppGlobals.getInitialApplication failed", e);
    }
  }

  /**
   * Runs before any {@code ContentProvider} constructor. First caller wins; {@link #applyBeforeWebViewCreate}
   * is skipped if {@link #applyBeforeFirstProvider} ran.
   */
  static void applyBeforeFirstProvider(Context appContext, String providerClassName) {
    // compareAndSet makes this exactly-once across threads. If applyBeforeWebViewCreate already
    // won, this returns silently.
    if (!sEarlyApplied.compareAndSet(false, true)) {
      return;
    }
    long atMs = SystemClock.elapsedRealtime();
    Log.i(TAG, "applyBeforeFirstProvider begin provider=" + providerClassName + " atMs=" + atMs);
    applyIfEnabled(appContext, "AppComponentFactory:" + providerClassName, atMs);
  }

  /** Called from {@link WebViewInspectInitProvider} and {@link com.privalix.app.MainActivity} before bridge load. */
  static void applyBeforeWebViewCreate(Context appContext) {
    // This uses the same latch as applyBeforeFirstProvider. A losing call logs the skip and does
    // nothing else.
    if (!sEarlyApplied.compareAndSet(false, true)) {
      long atMs = SystemClock.elapsedRealtime();
      Log.i(TAG, "applyBeforeWebViewCreate skipped (already applied) atMs=" + atMs);
      return;
    }
    long atMs = SystemClock.elapsedRealtime();
    Log.i(TAG, "applyBeforeWebViewCreate begin atMs=" + atMs);
    applyIfEnabled(appContext, "ContentProviderOrActivity", atMs);
  }

  static void applyAfterBridgeReady(Context appContext) {
    // Unlike the early path, this applies the stored value even when it is false.
    scheduleApplyOnUiThread(isEnabled(appContext), "applyAfterBridgeReady");
  }

  static void applyRuntime(Context appContext, boolean enabled) {
    persistPrefs(appContext, enabled);
    scheduleApplyOnUiThread(enabled, "applyRuntime");
  }

  private static void applyIfEnabled(Context appContext, String source, long startMs) {
    boolean enabled = isEnabled(appContext);
    // When disabled, no call is made at all, so the early path never turns debugging off.
    if (!enabled) {
      Log.i(TAG, "applySkip enabled=false source=" + source + " atMs=" + SystemClock.elapsedRealtime());
      return;
    }
    applyDebuggingFlag(true);
    long afterMs = SystemClock.elapsedRealtime();
    Log.i(
      TAG,
      "applyDone enabled=true source="
        + source
        + " thread="
        + Thread.currentThread().getName()
        + " ms="
        + (afterMs - startMs)
        + " atMs="
        + afterMs
    );
  }

  private static void scheduleApplyOnUiThread(boolean enabled, String source) {
    Runnable apply = () -> {
      applyDebuggingFlag(enabled);
      long atMs = SystemClock.elapsedRealtime();
      Log.i(TAG, source + " enabled=" + enabled + " atMs=" + atMs);
    };
    // On the main thread the change applies immediately, before this method returns. From any
    // other thread it is posted and happens later.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      apply.run();
      return;
    }
    sMainHandler.post(apply);
  }

  static void persistPrefs(Context context, boolean enabled) {
    Context app = context.getApplicationContext();
    // Both stores receive the same value. commit writes synchronously, so an isEnabled call right
    // afterwards sees it. The boolean results of commit are ignored.
    app.getSharedPreferences(DEV_PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(DEV_PREFS_KEY, enabled).commit();
    app
      .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .edit()
      .putString(PREFS_KEY, enabled ? "true" : "false")
      .commit();
    Log.i(TAG, "persistPrefs=" + enabled);
  }

  static boolean isEnabled(Context context) {
    SharedPreferences devPrefs = context.getSharedPreferences(DEV_PREFS_NAME, Context.MODE_PRIVATE);
    // Example: if the dev file holds false and the other store holds "true", the result is false,
    // because the dev file wins.
    if (devPrefs.contains(DEV_PREFS_KEY)) {
      return devPrefs.getBoolean(DEV_PREFS_KEY, false);
    }
    // Only the exact string "true" counts. A missing key defaults to "false".
    return "true".equals(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREFS_KEY, "false"));
  }

  private static void applyDebuggingFlag(boolean enabled) {
    WebView.setWebContentsDebuggingEnabled(enabled);
  }
}
