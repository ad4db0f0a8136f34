/*
 * Writes startup diagnostics to logcat under one tag. For a phase label it logs the SDK level,
 * whether the decor view fits system windows, and the class and intrinsic size of the decor and
 * content backgrounds. It then checks that the splash drawables and splash background color
 * resolve. Resources are looked up by name in the activity's own package, so a missing one is
 * logged as MISSING instead of throwing. It only reads and logs; nothing here changes the window.
 */
package com.privalix.app;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.Window;

/**
 * Startup logging of window/content backgrounds and splash resource lookups.
 */
public final class SplashDiagnostics {

    private static final String TAG = "OmbSplash";

    private SplashDiagnostics() {
    }

    public static void logPhase(Activity activity, String phase) {
        if (activity == null) {
            Log.e(TAG, "phase=" + phase + " activity=null");
            return;
        }

        // Each lookup below is null-guarded, so a missing window or view still yields a log line,
        // with the background shown as "null".
        Window window = activity.getWindow();
        View decor = window != null ? window.getDecorView() : null;
        View content = decor != null ? decor.findViewById(android.R.id.content) : null;

        StringBuilder line = new StringBuilder();
        line.append("phase=").append(phase);
        line.append(" sdk=").append(Build.VERSION.SDK_INT);
        line.append(" decorFits=").append(decorFits(window, decor));
        line.append(" decorBg=").append(describe(decor != null ? decor.getBackground() : null));
        line.append(" contentBg=").append(describe(content != null ? content.getBackground() : null));
        Log.i(TAG, line.toString());

        logResource(activity, "drawable/splash", "splash", "drawable");
        logResource(activity, "drawable/ic_app_logo", "ic_app_logo", "drawable");
        logColor(activity, "splash_background");
    }

    private static boolean decorFits(Window window, View decor) {
        if (window == null || decor == null) {
            // This reports true when the window or decor is missing, so decorFits=true alone does
            // not prove a decor view existed.
            return true;
        }
        return decor.getFitsSystemWindows();
    }

    private static void logResource(Activity activity, String label, String resourceName, String resourceType) {
        Resources resources = activity.getResources();
        // getIdentifier returns 0 for an unknown name, which is logged as MISSING before any load
        // is attempted.
        int id = resources.getIdentifier(resourceName, resourceType, activity.getPackageName());
        if (id == 0) {
            Log.e(TAG, "resource MISSING label=" + label + " name=" + resourceName);
            return;
        }

        // Loading the drawable can throw, for example on a malformed resource. The failure is
        // logged with its stack trace, and the remaining checks still run.
        try {
            Drawable drawable = resources.getDrawable(id, activity.getTheme());
            Log.i(
                TAG,
                "resource OK label="
                    + label
                    + " id=0x"
                    + Integer.toHexString(id)
                    + " "
                    + describe(drawable)
            );
        } catch (Exception e) {
            Log.e(TAG, "resource FAIL label=" + label + " id=0x" + Integer.toHexString(id), e);
        }
    }

    private static void logColor(Activity activity, String resourceName) {
        Resources resources = activity.getResources();
        int id = resources.getIdentifier(resourceName, "color", activity.getPackageName());
        if (id == 0) {
            Log.e(TAG, "color MISSING name=" + resourceName);
            return;
        }
        int color = resources.getColor(id, activity.getTheme());
        // The value is ARGB hex without leading zeros: opaque white logs as #ffffffff, and fully
        // transparent black logs as #0.
        Log.i(TAG, "color OK name=" + resourceName + " value=#" + Integer.toHexString(color));
    }

    private static String describe(Drawable drawable) {
        if (drawable == null) {
            return "null";
        }
        // Example output: "BitmapDrawable{intrinsic=192x192}". A drawable with no intrinsic size,
        // such as a ColorDrawable, reports -1x-1.
        return drawable.getClass().getSimpleName()
            + "{intrinsic="
            + drawable.getIntrinsicWidth()
            + "x"
            + drawable.getIntrinsicHeight()
            + "}";
    }
}
