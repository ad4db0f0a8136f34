// Stand-in for the short-drama SDK (not rebuilt): the screen size cached at init.
package com.bytedance.sdk.djx.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public final class UIUtil {

    private static int sScreenWidthPixels;
    private static int sScreenHeightPixels;

    private UIUtil() {}

    public static void init(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        sScreenWidthPixels = metrics.widthPixels;
        sScreenHeightPixels = metrics.heightPixels;
    }

    public static int getScreenHeight() {
        return sScreenHeightPixels;
    }
}
