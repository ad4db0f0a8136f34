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
     * Weak keys let a destroyed activity drop its entry. There is at most one watcher per
     * activity, so repeated refresh calls attach nothing new.
     */
    private static final Map<Activity, DjxVideoLayoutWatcher> ACTIVE = new WeakHashMap<>();

    private final WeakReference<Activity> activityRef;
    private View decor;
    private int stablePasses;

    private DjxVideoLayoutWatcher(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    static void attach(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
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
        decor = activity.getWindow().getDecorView();
        ViewTreeObserver vto = decor.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(this);
        }
        // One pass runs right away instead of waiting for the next layout.
        decor.post(() -> DjxVideoLayoutFix.apply(activity, decor));
        Log.d(TAG, "attach activity=" + activity.getClass().getSimpleName());
    }

    private void uninstall() {
        if (decor == null) {
            return;
        }
        ViewTreeObserver vto = decor.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.removeOnGlobalLayoutListener(this);
        }
        // A null decor marks the watcher as uninstalled. Later callbacks see it and do nothing
        // more.
        decor = null;
        stablePasses = 0;
    }

    @Override
    public void onGlobalLayout() {
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || decor == null) {
            uninstall();
            return;
        }
        // Three true results in a row detach the watcher. Any false result, whether a correction,
        // a debounce or no players yet, starts the count again.
        boolean stable = DjxVideoLayoutFix.apply(activity, decor);
        if (stable) {
            stablePasses++;
            if (stablePasses >= STABLE_PASSES_TO_DETACH) {
                Log.d(TAG, "layout stable, detach activity=" + activity.getClass().getSimpleName());
                // This removes the entry from ACTIVE, so a later refresh can attach a new watcher.
                detach(activity);
            }
        } else {
            stablePasses = 0;
        }
    }
}
