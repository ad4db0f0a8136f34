package com.elteren.djx;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

/**
 * 抽屏页崩溃兜底：短剧 SDK 在后台线程抛出的未捕获异常只结束顶层抽屏页，应用继续运行；
 * 其余异常交给原来的处理器。主线程的异常也交出去，因为那时它的消息循环已经结束。
 */
final class DjxCrashGuard implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "DjxCrashGuard";
    private static final String DJX_PACKAGE = "com.bytedance.sdk.djx.";

    private final Thread.UncaughtExceptionHandler previous;

    private DjxCrashGuard(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    /** Wraps the current default handler once; while the guard is in place, later calls do nothing. */
    static synchronized void install() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current instanceof DjxCrashGuard) return;
        Thread.setDefaultUncaughtExceptionHandler(new DjxCrashGuard(current));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        Activity top = DjxActivityTracker.getTopActivity();
        if (top != null && thread != Looper.getMainLooper().getThread() && fromDjx(error)) {
            Log.e(TAG, "drama SDK crash on " + thread.getName() + ", finish drama page", error);
            top.runOnUiThread(DjxActivityTracker::finishTopDrama);
            return;
        }
        if (previous != null) {
            previous.uncaughtException(thread, error);
        } else {
            error.printStackTrace();
        }
    }

    /** True when a frame of the error or of one of its causes is in the drama SDK. */
    private static boolean fromDjx(Throwable error) {
        for (Throwable t = error; t != null; t = t.getCause()) {
            for (StackTraceElement frame : t.getStackTrace()) {
                if (frame.getClassName().startsWith(DJX_PACKAGE)) return true;
            }
        }
        return false;
    }
}
