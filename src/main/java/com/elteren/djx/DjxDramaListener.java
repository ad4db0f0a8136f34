/*
 * Turns four player callbacks (page change, play, continue and drama switch) into a video layout
 * refresh on the tracked top drama screen. Nothing happens when no such screen is alive, and the
 * extra info maps are ignored.
 */
package com.elteren.djx;

import android.app.Activity;

import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaListener;

import java.util.Map;

/**
 * 播放器状态监听,仅用于在翻页、播放、续播、切剧回调时触发 {@link DjxVideoLayoutFix#refresh(Activity)}。
 */
final class DjxDramaListener extends IDJXDramaListener {

    @Override
    public void onDJXPageChange(int pos, Map<String, Object> extraInfo) {
        scheduleRefresh();
    }

    @Override
    public void onDJXVideoPlay(Map<String, Object> extraInfo) {
        scheduleRefresh();
    }

    @Override
    public void onDJXVideoContinue(Map<String, Object> extraInfo) {
        scheduleRefresh();
    }

    @Override
    public void onDramaSwitch(Map<String, Object> extraInfo) {
        scheduleRefresh();
    }

    private static void scheduleRefresh() {
        // The screen is looked up at callback time because the listener holds no activity of its
        // own.
        Activity top = DjxActivityTracker.getTopActivity();
        if (top == null) return;
        DjxVideoLayoutFix.refresh(top);
    }
}
