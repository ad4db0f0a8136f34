/*
 * Measures the activity's window size and writes it into the screen-size statics cached by the
 * SDK's UIUtil and MeasureHelper, so their layout code measures against the current window. sync
 * takes the WindowMetrics bounds on API 30 and above, and falls back to the display's real metrics
 * when that gives no positive size. apply then re-runs UIUtil.init for the activity before it
 * overwrites the cached widths and heights, so values set by init cannot replace the measured ones
 * afterwards.
 */
package com.elteren.djx;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.bytedance.sdk.djx.core.vod.render.MeasureHelper;
import com.bytedance.sdk.djx.utils.UIUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 用当前窗口的真实尺寸（API 30+ 取 WindowMetrics，否则取 getRealMetrics）
 * 重新写入 {@link UIUtil} 与 {@link MeasureHelper} 缓存的屏幕尺寸静态字段。
 */
final class DjxDisplayMetricsSync {

    private static final String TAG = "DjxDisplayMetricsSync";

    private DjxDisplayMetricsSync() {
    }

    static void sync(Activity activity) {
        if (activity == null || activity.isFinishing()) return;

        // The zero start values make devices below API 30 fall through to the getRealMetrics
        // branch below.
        int w = 0, h = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Rect bounds = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
            w = bounds.width();
            h = bounds.height();
        }
        if (w <= 0 || h <= 0) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            w = dm.widthPixels;
            h = dm.heightPixels;
        }
        // Returns without writing anything rather than storing a zero or negative size into the
        // SDK statics.
        if (w <= 0 || h <= 0) return;

        apply(activity, w, h);
        Log.d(TAG, "synced screen=" + w + "x" + h + " activity="
                + activity.getClass().getSimpleName());
    }

    private static void apply(Activity activity, int screenW, int screenH) {
        // 先让 UIUtil 按 activity 重新初始化，再覆盖为真实窗口尺寸
        invokeUiUtilInit(activity);

        // MeasureHelper's fields are assigned directly, while UIUtil's are written by reflection
        // through setIntField.
        MeasureHelper.sRealScreenWidthPixels = screenW;
        MeasureHelper.sRealScreenHeightPixels = screenH;
        setIntField(UIUtil.class, "sScreenWidthPixels", screenW);
        setIntField(UIUtil.class, "sScreenHeightPixels", screenH);
    }

    private static void invokeUiUtilInit(Activity activity) {
        try {
            // Looked up by reflection with access forced; if this fails, the error is only logged
            // and apply still goes on with the field writes.
            Method m = UIUtil.class.getDeclaredMethod("init", Context.class);
            m.setAccessible(true);
            m.invoke(null, activity);
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "UIUtil.init failed", e);
        }
    }

    /**
     * The fields are static, so null is passed as the target object; a missing or non-int field
     * only logs a warning.
     */
    private static void setIntField(Class<?> clazz, String name, int value) {
        try {
            Field f = clazz.getDeclaredField(name);
            f.setAccessible(true);
            f.setInt(null, value);
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "set " + name + " failed", e);
        }
    }
}
