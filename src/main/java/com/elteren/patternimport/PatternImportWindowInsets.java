/*
 * Pads views so their content clears the system bars, the navigation bar and the on-screen
 * keyboard, on top of fixed base padding supplied by the caller. Each public entry point installs
 * a window-insets listener that recomputes padding on every dispatch. Through requestWhenAttached,
 * each entry point also asks for an inset pass and posts one recomputation without dispatched
 * insets once the view is attached. Each inset is the largest value reported by the dispatched
 * insets, the view's root insets and, for vertical insets, the activity decor view's root insets,
 * with platform dimens as fallback for the top and bottom bars. Listeners return the insets
 * unchanged, so children still receive them.
 */
package com.elteren.patternimport;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/** Window-inset padding helpers for pattern-import views (system bars, navigation bar, IME). */
final class PatternImportWindowInsets {
  private PatternImportWindowInsets() {
  }

  /**
   * Adds the navigation bar height to the bottom padding only; left, top and right stay at the
   * given values, the keyboard is ignored, and padding is set on every dispatch even when nothing
   * changed.
   */
  static void applyNavigationBarPadding(
      @NonNull View view,
      int paddingLeftPx,
      int paddingTopPx,
      int paddingRightPx,
      int paddingBottomPx
  ) {
    ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
      applyPadding(v, paddingLeftPx, paddingTopPx, paddingRightPx, paddingBottomPx, insets, false);
      return insets;
    });
    requestWhenAttached(view, () -> applyPadding(
        view,
        paddingLeftPx,
        paddingTopPx,
        paddingRightPx,
        paddingBottomPx,
        null,
        false
    ));
  }

  /**
   * Adds insets on all four sides: left and right from systemBars, top from the status or system
   * bars, and bottom from the navigation bar.
   */
  static void applySystemBarsPadding(
      @NonNull View view,
      int paddingLeftPx,
      int paddingTopPx,
      int paddingRightPx,
      int paddingBottomPx
  ) {
    ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
      applySystemBarsPaddingOnce(v, paddingLeftPx, paddingTopPx, paddingRightPx, paddingBottomPx, insets);
      return insets;
    });
    requestWhenAttached(view, () -> applySystemBarsPaddingOnce(
        view,
        paddingLeftPx,
        paddingTopPx,
        paddingRightPx,
        paddingBottomPx,
        null
    ));
  }

  /**
   * Same as the system-bars variant except that no inset is added to the bottom, which keeps its
   * base value.
   */
  static void applyOverlayRootPadding(
      @NonNull View view,
      int paddingLeftPx,
      int paddingTopPx,
      int paddingRightPx,
      int paddingBottomPx
  ) {
    ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
      applyOverlayRootPaddingOnce(v, paddingLeftPx, paddingTopPx, paddingRightPx, paddingBottomPx, insets);
      return insets;
    });
    requestWhenAttached(view, () -> applyOverlayRootPaddingOnce(
        view,
        paddingLeftPx,
        paddingTopPx,
        paddingRightPx,
        paddingBottomPx,
        null
    ));
  }

  /**
   * For scrolling sheets, the bottom padding clears whichever is taller, the navigation bar or the
   * keyboard, and onImeOpened is posted when the keyboard goes from hidden to shown.
   */
  static void applySheetScrollInsets(
      @NonNull View view,
      int paddingLeftPx,
      int paddingTopPx,
      int paddingRightPx,
      int paddingBottomPx,
      @Nullable Runnable onImeOpened
  ) {
    // A single-element array lets the lambda keep the keyboard height from the previous dispatch;
    // -1 means no dispatch yet, which the check below treats as closed.
    final int[] lastImeBottom = new int[] { -1 };
    ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
      int imeBottom = resolveImeBottom(v, insets);
      applyPaddingIfChanged(v, paddingLeftPx, paddingTopPx, paddingRightPx, paddingBottomPx, insets, true);
      // Fires only on a transition from hidden to shown: heights 0 then 850 post once, while a
      // following 850 then 900 does not, because the previous value is already above zero.
      if (onImeOpened != null && lastImeBottom[0] <= 0 && imeBottom > 0) {
        v.post(onImeOpened);
      }
      lastImeBottom[0] = imeBottom;
      return insets;
    });
    requestWhenAttached(view, () -> applyPaddingIfChanged(
        view,
        paddingLeftPx,
        paddingTopPx,
        paddingRightPx,
        paddingBottomPx,
        null,
        true
    ));
  }

  private static void applyPaddingIfChanged(
      @NonNull View view,
      int paddingLeftPx,
      int paddingTopPx,
      int paddingRightPx,
      int paddingBottomPx,
      @Nullable WindowInsetsCompat cachedInsets,
      boolean includeIme
  ) {
    int bottomPx = paddingBottomPx + resolveBottomInset(view, cachedInsets, includeIme);
    // Left, top and right are compared with the base values directly, because this path never adds
    // insets to them.
    if (view.getPaddingLeft() == paddingLeftPx
        && view.getPaddingTop() == paddingTopPx
        && view.getPaddingRight() == paddingRightPx
        && view.getPaddingBottom() == bottomPx) {
      return;
    }
    view.setPadding(paddingLeftPx, paddingTopPx, paddingRightPx, bottomPx);
  }

  private static void applyPadding(
      @NonNull View view,
      int paddingLeftPx,
      int paddingTopPx,
      int paddingRightPx,
      int paddingBottomPx,
      @Nullable WindowInsetsCompat cachedInsets,
      boolean includeIme
  ) {
    int bottomPx = paddingBottomPx + resolveBottomInset(view, cachedInsets, includeIme);
    view.setPadding(paddingLeftPx, paddingTopPx, paddingRightPx, bottomPx);
  }

  /**
   * The two bottom sources are not added together: with a 126 px navigation bar and a 900 px
   * keyboard, the result is 900.
   */
  private static int resolveBottomInset(
      @NonNull View view,
      @Nullable WindowInsetsCompat cachedInsets,
      boolean includeIme
  ) {
    int navigationBottom = resolveNavigationBottom(view, cachedInsets);
    if (!includeIme) {
      return navigationBottom;
    }
    int imeBottom = resolveImeBottom(view, cachedInsets);
    return Math.max(navigationBottom, imeBottom);
  }

  /**
   * Keyboard height is the maximum across the three sources and is 0 when none is available;
   * unlike the bars, it has no dimen fallback.
   */
  private static int resolveImeBottom(
      @NonNull View view,
      @Nullable WindowInsetsCompat cachedInsets
  ) {
    int imeBottom = 0;
    if (cachedInsets != null) {
      imeBottom = Math.max(0, cachedInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom);
    }
    WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(view);
    if (rootInsets != null) {
      imeBottom = Math.max(
          imeBottom,
          rootInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom
      );
    }
    Context context = view.getContext();
    if (context instanceof Activity) {
      View decor = ((Activity) context).getWindow().getDecorView();
      WindowInsetsCompat decorInsets = ViewCompat.getRootWindowInsets(decor);
      if (decorInsets != null) {
        imeBottom = Math.max(
            imeBottom,
            decorInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom
        );
      }
    }
    return imeBottom;
  }

  /**
   * Navigation bar height is the maximum across the same three sources that resolveImeBottom
   * reads.
   */
  private static int resolveNavigationBottom(
      @NonNull View view,
      @Nullable WindowInsetsCompat cachedInsets
  ) {
    int bottomPx = 0;
    boolean anySource = cachedInsets != null;
    if (cachedInsets != null) {
      bottomPx = Math.max(0, cachedInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
    }
    WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(view);
    if (rootInsets != null) {
      anySource = true;
      bottomPx = Math.max(
          bottomPx,
          rootInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
      );
    }
    Context context = view.getContext();
    if (context instanceof Activity) {
      View decor = ((Activity) context).getWindow().getDecorView();
      WindowInsetsCompat decorInsets = ViewCompat.getRootWindowInsets(decor);
      if (decorInsets != null) {
        anySource = true;
        bottomPx = Math.max(
            bottomPx,
            decorInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
        );
      }
    }
    // Only when no inset source is available is the platform navigation_bar_height dimen used; a
    // 0 reported by an available source stays 0.
    if (!anySource) {
      bottomPx = navigationBarHeightFallback(context);
    }
    return bottomPx;
  }

  private static void applySystemBarsPaddingOnce(
      @NonNull View view,
      int paddingLeftPx,
      int paddingTopPx,
      int paddingRightPx,
      int paddingBottomPx,
      @Nullable WindowInsetsCompat cachedInsets
  ) {
    int leftInset = resolveHorizontalInset(view, cachedInsets, true);
    int rightInset = resolveHorizontalInset(view, cachedInsets, false);
    int topPx = resolveStatusBarTop(view, cachedInsets);
    int bottomPx = resolveNavigationBottom(view, cachedInsets);
    view.setPadding(
        paddingLeftPx + leftInset,
        paddingTopPx + topPx,
        paddingRightPx + rightInset,
        paddingBottomPx + bottomPx
    );
  }

  private static void applyOverlayRootPaddingOnce(
      @NonNull View view,
      int paddingLeftPx,
      int paddingTopPx,
      int paddingRightPx,
      int paddingBottomPx,
      @Nullable WindowInsetsCompat cachedInsets
  ) {
    int leftInset = resolveHorizontalInset(view, cachedInsets, true);
    int rightInset = resolveHorizontalInset(view, cachedInsets, false);
    int topPx = resolveStatusBarTop(view, cachedInsets);
    view.setPadding(
        paddingLeftPx + leftInset,
        paddingTopPx + topPx,
        paddingRightPx + rightInset,
        paddingBottomPx
    );
  }

  /**
   * Top inset is the maximum across the three sources, each read through readInsetTop.
   */
  private static int resolveStatusBarTop(
      @NonNull View view,
      @Nullable WindowInsetsCompat cachedInsets
  ) {
    int topPx = readInsetTop(cachedInsets);
    WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(view);
    if (rootInsets != null) {
      topPx = Math.max(topPx, readInsetTop(rootInsets));
    }
    Context context = view.getContext();
    if (context instanceof Activity) {
      View decor = ((Activity) context).getWindow().getDecorView();
      WindowInsetsCompat decorInsets = ViewCompat.getRootWindowInsets(decor);
      if (decorInsets != null) {
        topPx = Math.max(topPx, readInsetTop(decorInsets));
      }
    }
    // Unlike the navigation bar, a 0 here falls back to the status_bar_height dimen even when a
    // source was available and actually reported 0.
    if (topPx == 0) {
      topPx = statusBarHeightFallback(context);
    }
    return topPx;
  }

  /**
   * The larger of the statusBars top and the systemBars top is taken, so a top inset from any bar
   * type included in systemBars also counts.
   */
  private static int readInsetTop(@Nullable WindowInsetsCompat insets) {
    if (insets == null) {
      return 0;
    }
    int statusTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
    int systemBarsTop = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
    return Math.max(statusTop, systemBarsTop);
  }

  /**
   * Only the dispatched and root insets are consulted, with no decor lookup and no fallback, so
   * the inset is 0 when neither source is available.
   */
  private static int resolveHorizontalInset(
      @NonNull View view,
      @Nullable WindowInsetsCompat cachedInsets,
      boolean useLeft
  ) {
    int inset = readInsetHorizontal(cachedInsets, useLeft);
    WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(view);
    if (rootInsets != null) {
      inset = Math.max(inset, readInsetHorizontal(rootInsets, useLeft));
    }
    return inset;
  }

  private static int readInsetHorizontal(@Nullable WindowInsetsCompat insets, boolean useLeft) {
    if (insets == null) {
      return 0;
    }
    Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
    return useLeft ? systemBars.left : systemBars.right;
  }

  /**
   * The platform dimen is looked up by name at runtime; an id of 0 means it does not exist, and
   * the result is then 0.
   */
  private static int statusBarHeightFallback(@NonNull Context context) {
    int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resId > 0) {
      return context.getResources().getDimensionPixelSize(resId);
    }
    return 0;
  }

  private static int navigationBarHeightFallback(@NonNull Context context) {
    int resId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
    if (resId > 0) {
      return context.getResources().getDimensionPixelSize(resId);
    }
    return 0;
  }

  /**
   * Once the view is attached, this requests a fresh inset dispatch and posts onReady, so padding
   * is also computed from root and decor insets without dispatched insets. If the view is already
   * attached this happens at once; otherwise a one-shot attach listener does it.
   */
  private static void requestWhenAttached(@NonNull View view, @Nullable Runnable onReady) {
    Runnable run = () -> {
      ViewCompat.requestApplyInsets(view);
      if (onReady != null) {
        view.post(onReady);
      }
    };
    if (ViewCompat.isAttachedToWindow(view)) {
      run.run();
      return;
    }
    view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override
      public void onViewAttachedToWindow(@NonNull View attachedView) {
        // The listener removes itself first, so later re-attachments do not repeat the request;
        // any further updates come only from the inset listener.
        attachedView.removeOnAttachStateChangeListener(this);
        run.run();
      }

      @Override
      public void onViewDetachedFromWindow(@NonNull View detachedView) {
      }
    });
  }
}
