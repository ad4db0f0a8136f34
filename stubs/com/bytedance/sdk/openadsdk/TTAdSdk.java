// Stand-in for the ads SDK (not rebuilt): SDK start-up; start succeeds for any non-blank app id.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdSdk {

    /** Code passed to {@link Callback#fail} when the config has no app id. */
    static final int ERROR_NO_APP_ID = 1000;

    private static TTAdConfig config;
    /** Set once start succeeds; ad loads fail until then. */
    static boolean started;

    public interface Callback {
        void success();
        void fail(int code, String msg);
    }

    private TTAdSdk() {}

    public static void init(Context context, TTAdConfig config) {
        TTAdSdk.config = config;
    }

    /**
     * Answers on the main thread: fail when init was not called or its app id is null or blank,
     * success otherwise.
     */
    public static void start(Callback callback) {
        String appId = config != null ? config.appId : null;
        StandInAdViews.mainHandler().post(() -> {
            if (appId == null || appId.trim().isEmpty()) {
                callback.fail(ERROR_NO_APP_ID, "app id missing");
                return;
            }
            started = true;
            callback.success();
        });
    }

    public static TTAdManager getAdManager() {
        return new TTAdManager();
    }
}
