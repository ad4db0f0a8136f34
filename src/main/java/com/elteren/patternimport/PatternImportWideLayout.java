package com.elteren.patternimport;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Wide-screen pattern import layout policy: breakpoint, sidebar sizing, and responsive preview
 * placement.
 */
final class PatternImportWideLayout {
  /**
   * dp width threshold for dual-column pattern import.
   */
  static final int BREAKPOINT_WIDTH_DP = 768;

  /**
   * Landscape wide-mode fallback: the wide layout also applies when the screen is wider than tall
   * and screenWidthDp is at least this value.
   */
  static final int LANDSCAPE_MIN_WIDTH_DP = 600;

  static final float REFINE_SIDEBAR_WIDTH_FRACTION = 1f / 3f;

  private PatternImportWideLayout() {
  }

  static boolean isWide(@NonNull Context context) {
    // The configuration is read on every call, so the answer follows rotation and window resizing.
    Configuration configuration = context.getResources().getConfiguration();
    int widthDp = configuration.screenWidthDp;
    int heightDp = configuration.screenHeightDp;
    if (widthDp >= BREAKPOINT_WIDTH_DP) {
      return true;
    }
    // Below 768dp, a landscape window still counts as wide from 600dp. For example, 700x400 is
    // wide and 700x800 is not.
    return widthDp > heightDp && widthDp >= LANDSCAPE_MIN_WIDTH_DP;
  }

  static int sideRailWidthPx(@NonNull Context context) {
    return context.getResources().getDimensionPixelSize(R.dimen.pattern_import_wide_side_rail_width);
  }

  static int previewOverlayMaxWidthPx(@NonNull Context context, int availableWidthPx) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // The result is 45% of the available width, clamped to 220–420dp. At density 2, 600px
    // available gives 270px, which is raised to the 440px minimum even though that exceeds the
    // available width.
    int capPx = Math.round(420f * metrics.density);
    int minPx = Math.round(220f * metrics.density);
    return Math.min(capPx, Math.max(minPx, Math.round(availableWidthPx * 0.45f)));
  }

  static void logTransition(
      @NonNull Context context,
      boolean wide,
      @NonNull String screen
  ) {
    Configuration configuration = context.getResources().getConfiguration();
    Log.i(
        "PatternImportWideLayout",
        "step=wide-layout mode="
            + (wide ? "wide" : "narrow")
            + " widthDp="
            + configuration.screenWidthDp
            + " heightDp="
            + configuration.screenHeightDp
            + " screen="
            + screen
    );
  }
}
