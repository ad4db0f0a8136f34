/*
 * Shows a one-button dialog on an activity, turning an internal failure reason into a user-facing
 * message by substring matching.
 */
package com.elteren.djx;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * DJX 解锁失败时在当前 Activity 上弹窗提示。
 */
final class DjxUnlockErrorUi {

    private static final String TITLE = "无法播放广告";

    private DjxUnlockErrorUi() {
    }

    static void show(Activity activity, String reason) {
        // Checked before posting and again inside the runnable, because the activity may begin
        // finishing between the two.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final String message = toUserMessage(reason);
        // Lets callers on any thread use this, since the dialog is built on the UI thread.
        activity.runOnUiThread(() -> {
            if (activity.isFinishing()) {
                return;
            }
            new AlertDialog.Builder(activity)
                    .setTitle(TITLE)
                    .setMessage(message)
                    .setPositiveButton("知道了", null)
                    .setCancelable(true)
                    .show();
        });
    }

    /**
     * The checks run in order and the first match wins. For example, a reason containing both
     * "skipped" and "no fill" gets the skipped message. Null, empty and unmatched reasons get the
     * generic load-failure text.
     */
    private static String toUserMessage(String reason) {
        if (reason == null || reason.isEmpty()) {
            return "广告加载失败，请稍后再试。";
        }
        if (reason.contains("drama-prepare")) {
            return "获取解锁票据失败，请检查网络后重试。";
        }
        if (reason.contains("GroMore SDK not ready")) {
            return "广告服务尚未就绪，请返回后重新进入短剧再试。";
        }
        if (reason.contains("invalid unlock uid") || reason.contains("invalid activity or uid")) {
            return "账号信息异常，请退出短剧后重新进入再试。";
        }
        if (reason.contains("no drama activity")) {
            return "页面状态异常，请关闭短剧后重新打开。";
        }
        if (reason.contains("skipped")) {
            return "需要完整观看广告才能解锁，请重试。";
        }
        if (reason.contains("play error")) {
            return "广告播放出错，请稍后再试。";
        }
        if (isNoFillReason(reason)) {
            return "当前暂无可用广告，请稍后再试。";
        }
        if (reason.contains("all drama reward ad units failed")) {
            return "广告加载失败，请稍后再试。";
        }
        return "广告加载失败，请稍后再试。";
    }

    /** 判断失败原因是否属于无可用广告一类 */
    private static boolean isNoFillReason(String reason) {
        // These are plain substring tests, so a reason that merely contains one of these strings
        // anywhere also counts as no fill.
        return reason.contains("20001")
                || reason.contains("20005")
                || reason.contains("reason: 112")
                || reason.contains("无填充")
                || reason.contains("no fill");
    }
}
