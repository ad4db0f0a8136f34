/*
 * Keeps weak references to the most recently resumed drama screen, either DjxDramaActivity or the
 * SDK detail activity matched by class name, so other code can find and close it without holding
 * it in memory. Once installed on the Application, each resume of such a screen sets both
 * references and re-syncs display metrics and video layout. Each destroy detaches the layout
 * watcher and clears whichever reference still points to that screen. getTopActivity prefers the
 * top reference and falls back to the last one, skipping any that has been collected or is
 * finishing.
 */
package com.elteren.djx;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * 追踪抽屏页（DjxDramaActivity 与穿山甲 DJXDramaDetailActivity）的生命周期，
 * 在 onResumed 时记录为顶层抽屏页，在 onDestroyed 时清除对应引用。
 */
final class DjxActivityTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Compared by class name through string equality, so only this exact class counts; a subclass
     * of it would not be tracked.
     */
    private static final String DJX_DETAIL = "com.bytedance.sdk.djx.core.act.DJXDramaDetailActivity";

    /**
     * Volatile so that writes from the lifecycle callbacks are visible to readers on other threads
     * without locking.
     */
    private static volatile WeakReference<Activity> sTopDrama;
    private static volatile WeakReference<Activity> sLastDrama;

    private DjxActivityTracker() {
    }

    static void install(Application app) {
        app.registerActivityLifecycleCallbacks(new DjxActivityTracker());
    }

    /**
     * Returns null when both references are empty, collected or finishing, so every caller must
     * check the result.
     */
    static Activity getTopActivity() {
        Activity top = refActivity(sTopDrama);
        if (top != null) return top;
        return refActivity(sLastDrama);
    }

    private static Activity refActivity(WeakReference<Activity> ref) {
        Activity a = ref != null ? ref.get() : null;
        return (a == null || a.isFinishing()) ? null : a;
    }

    /** 结束当前顶层抽屏页（小说抽屏或穿山甲详情） */
    static void finishTopDrama() {
        Activity top = getTopActivity();
        if (top != null && !top.isFinishing()) {
            top.finish();
            return;
        }
        // Falls back to the static current instance when no tracked screen is alive; that instance
        // is set in onCreate, before the first resume.
        DjxDramaActivity.finishCurrent();
    }

    @Override
    public void onActivityResumed(Activity act) {
        if (!isDramaActivity(act)) return;
        sTopDrama = sLastDrama = new WeakReference<>(act);
        DjxDisplayMetricsSync.sync(act);
        // 页面恢复时同步刷新一次视频布局
        DjxVideoLayoutFix.refresh(act);
    }

    @Override
    public void onActivityDestroyed(Activity act) {
        if (!isDramaActivity(act)) return;
        DjxVideoLayoutWatcher.detach(act);
        // 只在引用仍指向自己时清除,避免误清已被其他页面占住的引用
        if (sTopDrama != null && sTopDrama.get() == act) sTopDrama = null;
        if (sLastDrama != null && sLastDrama.get() == act) sLastDrama = null;
    }

    @Override public void onActivityCreated(Activity act, Bundle state) {}
    @Override public void onActivityStarted(Activity act) {}
    @Override public void onActivityPaused(Activity act) {}
    @Override public void onActivityStopped(Activity act) {}
    @Override public void onActivitySaveInstanceState(Activity act, Bundle out) {}

    private static boolean isDramaActivity(Activity act) {
        if (act instanceof DjxDramaActivity) return true;
        return DJX_DETAIL.equals(act.getClass().getName());
    }
}
