/*
 * ContentProvider used only as a startup hook. Its onCreate runs the early inspect-flag apply with
 * the provider's context, and each of its five data methods does nothing and returns null or 0.
 */
package com.privalix.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

/**
 * Applies the WebView debugging flag from {@link #onCreate()}, once {@link android.content.Context}
 * is available via {@link #getContext()}.
 *
 * <p><b>Diagnostics:</b> {@code adb logcat -s OmbWebViewInspect} for {@code InitProvider.onCreate begin}
 * and {@code applyDone}.
 */
public class WebViewInspectInitProvider extends ContentProvider {
  private static final String TAG = "OmbWebViewInspect";

  @Override
  public boolean onCreate() {
    Context context = getContext();
    // A null context throws instead of returning false, so the process fails with an explicit
    // message rather than continuing without the flag.
    if (context == null) {
      Log.e(TAG, "WebViewInspectInitProvider.onCreate: getContext() is null");
      throw new IllegalStateException("WebViewInspectInitProvider: context is null");
    }
    long atMs = SystemClock.elapsedRealtime();
    Log.i(TAG, "InitProvider.onCreate begin atMs=" + atMs);
    // If the component factory already applied the flag, this call only logs a skip.
    WebViewInspectBootstrap.applyBeforeWebViewCreate(context);
    // Returning true reports that the provider loaded successfully.
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return null;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
