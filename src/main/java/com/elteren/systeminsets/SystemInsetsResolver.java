/*
 * Computes the window's top, bottom, left, right and keyboard insets for an activity and returns
 * them as a SystemInsetsSnapshot in CSS pixels. For each edge it takes the larger of two values:
 * one from the insets passed in and one from the decor view's current root insets, so either
 * source alone is enough. The top edge and the navigation bottom can fall back to the platform's
 * status-bar or navigation-bar height dimens. Every physical value is divided by the display
 * density and rounded before it is stored.
 */
package com.elteren.systeminsets;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Reads status / navigation / IME insets from the given insets and the window root and converts them to
 * CSS pixels. Throws {@link IllegalStateException} when the activity is null or the density is invalid.
 */
public final class SystemInsetsResolver {

    private static final String TAG = "SystemInsets";

    private SystemInsetsResolver() {
    }

    public static SystemInsetsSnapshot resolve(Activity activity, @Nullable WindowInsetsCompat listenedInsets) {
        if (activity == null) {
            throw new IllegalStateException("SystemInsetsResolver.resolve: activity is null");
        }
        // The density is the device pixel ratio. If it is 0 or negative, the first toCssPx call
        // throws before any snapshot is built.
        float density = activity.getResources().getDisplayMetrics().density;

        int top = toCssPx(resolveTop(activity, listenedInsets), density);
        int bottom = toCssPx(resolveNavigationBottom(activity, listenedInsets), density);
        int left = toCssPx(resolveHorizontal(activity, listenedInsets, true), density);
        int right = toCssPx(resolveHorizontal(activity, listenedInsets, false), density);
        int imeBottom = toCssPx(resolveImeBottom(activity, listenedInsets), density);

        // The top here is already in CSS px, so a 0 covers two cases: every source and the dimen
        // fallback gave 0, or a small raw top (under half the density) rounded down.
        logZeroTopDiagnostic(top);

        return new SystemInsetsSnapshot(top, bottom, left, right, imeBottom);
    }

    private static void logZeroTopDiagnostic(int top) {
        if (top > 0) {
            return;
        }
        Log.w(TAG, "resolveTop=0 after fallbacks sdk=" + Build.VERSION.SDK_INT
            + " manufacturer=" + Build.MANUFACTURER + " model=" + Build.MODEL);
    }

    private static int toCssPx(float physicalPx, float dpr) {
        if (dpr <= 0f) {
            throw new IllegalStateException("SystemInsetsResolver.toCssPx: invalid density=" + dpr);
        }
        // Example: 63 physical px at density 2.625 gives exactly 24, and 64 px gives 24.38, which
        // rounds to 24.
        return Math.round(physicalPx / dpr);
    }

    private static int resolveTop(Activity activity, @Nullable WindowInsetsCompat listenedInsets) {
        // The top is the largest of the status bar, system bars and display cutout values across
        // both sources. The dimen lookup runs only when all of them are 0, and it also returns 0
        // if the dimen is not defined.
        int fromInsets = Math.max(readInsetTop(listenedInsets), readInsetTop(rootDecorInsets(activity)));
        if (fromInsets == 0) {
            return dimenFallback(activity, "status_bar_height");
        }
        return fromInsets;
    }

    private static int resolveHorizontal(Activity activity, @Nullable WindowInsetsCompat listenedInsets, boolean left) {
        return Math.max(
            readInsetHorizontal(listenedInsets, left),
            readInsetHorizontal(rootDecorInsets(activity), left)
        );
    }

    private static int resolveNavigationBottom(Activity activity, @Nullable WindowInsetsCompat listenedInsets) {
        // The root insets are read once into a local so the null check below tests the same object
        // the maximum was taken from.
        WindowInsetsCompat rootInsets = rootDecorInsets(activity);
        int fromInsets = Math.max(readInsetBottom(listenedInsets), readInsetBottom(rootInsets));
        // Unlike resolveTop, this uses the dimen fallback only when both inset objects are null. A
        // reported bottom of 0 from a non-null source is kept rather than replaced by the bar
        // height.
        if (listenedInsets == null && rootInsets == null) {
            return dimenFallback(activity, "navigation_bar_height");
        }
        return fromInsets;
    }

    private static int resolveImeBottom(Activity activity, @Nullable WindowInsetsCompat listenedInsets) {
        // The keyboard bottom has no fallback, so it is 0 when the IME is hidden or when both
        // sources are null.
        return Math.max(readImeBottom(listenedInsets), readImeBottom(rootDecorInsets(activity)));
    }

    private static WindowInsetsCompat rootDecorInsets(Activity activity) {
        // The result can be null, for example when the decor view is not attached yet. Every
        // reader below treats null as 0.
        return ViewCompat.getRootWindowInsets(activity.getWindow().getDecorView());
    }

    private static int readInsetTop(@Nullable WindowInsetsCompat insets) {
        if (insets == null) {
            return 0;
        }
        // Example: a status bar of 80 px, system bars of 80 px and a cutout of 96 px give a top of
        // 96.
        return Math.max(
            insets.getInsets(WindowInsetsCompat.Type.statusBars()).top,
            Math.max(
                insets.getInsets(WindowInsetsCompat.Type.systemBars()).top,
                insets.getInsets(WindowInsetsCompat.Type.displayCutout()).top
            )
        );
    }

    private static int readInsetBottom(@Nullable WindowInsetsCompat insets) {
        if (insets == null) {
            return 0;
        }
        return Math.max(
            insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom,
            insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
        );
    }

    private static int readImeBottom(@Nullable WindowInsetsCompat insets) {
        if (insets == null) {
            return 0;
        }
        return insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
    }

    private static int readInsetHorizontal(@Nullable WindowInsetsCompat insets, boolean left) {
        if (insets == null) {
            return 0;
        }
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
        int fromSystem = left ? systemBars.left : systemBars.right;
        int fromCutout = left ? cutout.left : cutout.right;
        // Each side is taken separately, so a cutout on the left in landscape widens only left and
        // leaves right at the system-bar value.
        return Math.max(fromSystem, fromCutout);
    }

    private static int dimenFallback(Context context, String dimenName) {
        // The name is looked up in the "android" package. getIdentifier returns 0 when no such
        // dimen exists, which makes this method return 0.
        int resId = context.getResources().getIdentifier(dimenName, "dimen", "android");
        if (resId > 0) {
            return context.getResources().getDimensionPixelSize(resId);
        }
        return 0;
    }
}
