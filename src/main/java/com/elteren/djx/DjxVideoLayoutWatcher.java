/*
 * Calls DjxVideoLayoutFix.apply on every global layout of an activity's decor view until three
 * calls in a row report stable, then removes itself. attach creates at most one watcher per
 * activity, tracked in a weak-keyed map, and also posts one apply right away. detach removes the
 * map entry and then the listener. onGlobalLayout uninstalls the listener itself when the activity
 * or decor view is gone or the activity is finishing.
 */
package com.elteren.djx;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 在短剧详情页 ViewTree 挂载/更新时持续纠正视频层，直到布局稳定为止。
 */
final class DjxVideoLayoutWatcher implements ViewTreeObserver.OnGlobalLayoutListener {

    private static final String TAG = "DjxVideoLayoutWatcher";

    /** 连续稳定达到该次数后停止监听 */
    private static final int STABLE_PASSES_TO_DETACH = 3;

    /**
     * Weak keys let an activity that is no longer referenced elsewhere drop out of the map without
     * an explicit detach.
     */
    private static final Map<Activity, DjxVideoLayoutWatcher> ACTIVE = new WeakHashMap<>();

    private final WeakReference<Activity> activityRef;
    /** Held weakly so the ACTIVE value does not keep the activity's view tree alive. */
    private WeakReference<View> decorRef;
    /**
     * Counts consecutive stable passes. Any unstable pass resets it to zero.
     */
    private int stablePasses;

    private DjxVideoLayoutWatcher(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    static void attach(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // A repeated attach for the same activity does nothing, so refresh may call attach on
        // every run.
        if (ACTIVE.containsKey(activity)) {
            return;
        }
        DjxVideoLayoutWatcher watcher = new DjxVideoLayoutWatcher(activity);
        watcher.install(activity);
        ACTIVE.put(activity, watcher);
    }

    static void detach(Activity activity) {
        if (activity == null) {
            return;
        }
        DjxVideoLayoutWatcher watcher = ACTIVE.remove(activity);
        if (watcher != null) {
            watcher.uninstall();
        }
    }

    private void install(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        decorRef = new WeakReference<>(decorView);
        ViewTreeObserver vto = decorView.getViewTreeObserver();
        // The listener is added only when the observer is alive, but the posted apply runs either
        // way.
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(this);
        }
        // The first correction happens even if no further layout occurs after attach.
        decorView.post(() -> DjxVideoLayoutFix.apply(activity, decorView));
        Log.d(TAG, "attach activity=" + activity.getClass().getSimpleName());
    }

    private void uninstall() {
        if (decorRef == null) {
            return;
        }
        View decorView = decorRef.get();
        if (decorView != null) {
            ViewTreeObserver vto = decorView.getViewTreeObserver();
            if (vto.isAlive()) {
                vto.removeOnGlobalLayoutListener(this);
            }
        }
        // A null decorRef marks the watcher as uninstalled. Later callbacks see it and do nothing
        // more.
        decorRef = null;
        stablePasses = 0;
    }

    @Override
    public void onGlobalLayout() {
        Activity activity = activityRef.get();
        View decorView = decorRef == null ? null : decorRef.get();
        if (activity == null || activity.isFinishing() || decorView == null) {
            uninstall();
            return;
        }
        // Debounced or not-ready passes return false and reset the count, so detaching needs three
        // stable passes with no other pass between them.
        boolean stable = DjxVideoLayoutFix.apply(activity, decorView);
        if (stable) {
            stablePasses++;
            if (stablePasses >= STABLE_PASSES_TO_DETACH) {
                Log.d(TAG, "layout stable, detach activity=" + activity.getClass().getSimpleName());
                // For example, stable, stable, unstable, stable, stable, stable gives counts 1, 2,
                // 0, 1, 2, 3, and the watcher detaches on the last.
                detach(activity);
            }
        } else {
            stablePasses = 0;
        }
    }
}
