/*
 * Keeps process-wide static state so the ad SDK is initialized once and one splash ad is preloaded
 * and cached. Two phase fields gate the work: callers that arrive while a phase is STARTING or
 * LOADING are queued, and the SDK or load callback releases them all at once through a flush. The
 * cold-start path checks the stored privacy flag, initializes the SDK, then requests a splash load
 * with no callback, only to fill splashAd for a later getSplashAd. SDK FAILED is final for the
 * process, while a splash FAILED lets the next request start a new load; clearSplashAd drops the
 * cached ad and returns the splash phase to IDLE.
 */
package com.elteren.gromore;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.mediation.init.MediationConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide GroMore SDK and splash preload state.
 */
public final class GroMoreAdState {

    private static final String TAG = "GroMoreAdState";

    public enum SdkPhase {
        IDLE,
        STARTING,
        READY,
        FAILED
    }

    public enum SplashPhase {
        IDLE,
        LOADING,
        READY,
        FAILED
    }

    public interface InitCallback {
        void onSuccess();
        void onFail(String message);
    }

    public interface SplashLoadCallback {
        void onSuccess(CSJSplashAd ad);
        void onFail(String message);
    }

    /**
     * Set only by a successful load and reset to null by clearSplashAd.
     */
    private static CSJSplashAd splashAd;

    private static SdkPhase sdkPhase = SdkPhase.IDLE;
    private static SplashPhase splashPhase = SplashPhase.IDLE;
    /**
     * Latched only after the privacy check passes, so a call made before agreement does not use up
     * the single bootstrap attempt.
     */
    private static boolean coldStartBootstrapStarted;

    /**
     * Callers waiting for the SDK start or splash load in progress; each list is emptied by its
     * flush method.
     */
    private static final List<InitCallback> sdkInitCallbacks = new ArrayList<>();
    private static final List<SplashLoadCallback> splashLoadCallbacks = new ArrayList<>();

    private GroMoreAdState() {}

    public static CSJSplashAd getSplashAd() {
        return splashAd;
    }

    public static void clearSplashAd() {
        splashAd = null;
        splashPhase = SplashPhase.IDLE;
    }

    public static boolean isSdkReady() {
        return sdkPhase == SdkPhase.READY;
    }

    public static boolean isSplashReady() {
        return splashPhase == SplashPhase.READY && splashAd != null;
    }

    /**
     * Runs at most once, and only when privacy has already been agreed.
     */
    public static void startColdStartBootstrap(Context context) {
        if (coldStartBootstrapStarted) return;
        if (!shouldAllowColdStart(context)) return;
        coldStartBootstrapStarted = true;

        Log.d(TAG, "Cold-start splash bootstrap begin");
        // The application context is passed on, so the SDK init and the splash load do not hold
        // the caller's context.
        Context appContext = context.getApplicationContext();
        ensureSdkThenLoadSplash(appContext, GroMoreColdStartConfig.ANDROID_APP_ID,
                GroMoreColdStartConfig.ANDROID_SPLASH_ID);
    }

    public static boolean shouldAllowColdStart(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences(GroMoreColdStartConfig.PREFS_NAME, Context.MODE_PRIVATE);
        // Only the exact string "true" counts; a missing key defaults to "", which gives false.
        return "true".equals(prefs.getString(GroMoreColdStartConfig.PRIVACY_KEY, ""));
    }

    public static void ensureSdkThenLoadSplash(Context appContext, String appId, String codeId) {
        ensureSdkInitialized(appContext, appId, false, new InitCallback() {
            @Override
            public void onSuccess() {
                // The null callback means a successful load is only cached in splashAd and a
                // failure is only logged.
                requestSplashLoad(appContext, codeId, null);
            }

            @Override
            public void onFail(String message) {
                Log.w(TAG, "Cold-start SDK init failed: " + message);
            }
        });
    }

    public static void ensureSdkInitialized(
            Context context,
            String appId,
            boolean debug,
            InitCallback callback
    ) {
        // READY and FAILED are checked before queueing, and nothing resets FAILED, so after one
        // failed start every later call fails at once with a fixed message.
        if (sdkPhase == SdkPhase.READY) {
            if (callback != null) callback.onSuccess();
            return;
        }
        if (sdkPhase == SdkPhase.FAILED) {
            if (callback != null) callback.onFail("SDK init previously failed");
            return;
        }
        // The callback is queued before the STARTING check, so callers arriving during a start are
        // all notified by the single flush.
        if (callback != null) {
            sdkInitCallbacks.add(callback);
        }
        if (sdkPhase == SdkPhase.STARTING) {
            return;
        }
        // Set before the SDK calls, so any call made while the start is running only queues its
        // callback.
        sdkPhase = SdkPhase.STARTING;

        Log.i(TAG, "SDK init starting appId=" + appId + ", debug=" + debug + ", mediation=true");
        TTAdConfig.Builder configBuilder = new TTAdConfig.Builder()
                .appId(appId)
                .appName("App")
                .debug(debug)
                .supportMultiProcess(false)
                .useMediation(true);
        // The mediation config is optional; when it is null the SDK starts with mediation on but
        // without a local config.
        MediationConfig mediationConfig = GroMoreMediationLocalConfig.buildIfPresent(context);
        if (mediationConfig != null) {
            configBuilder.setMediationConfig(mediationConfig);
        }
        TTAdConfig config = configBuilder.build();
        TTAdSdk.init(context, config);
        TTAdSdk.start(new TTAdSdk.Callback() {
            @Override
            public void success() {
                Log.d(TAG, "SDK ready");
                sdkPhase = SdkPhase.READY;
                flushSdkCallbacks(true, null);
            }

            @Override
            public void fail(int code, String msg) {
                Log.e(TAG, "SDK init failed: " + msg);
                sdkPhase = SdkPhase.FAILED;
                flushSdkCallbacks(false, msg);
            }
        });
    }

    private static void flushSdkCallbacks(boolean success, String errorMessage) {
        // The list is copied and cleared before any callback runs, so a callback that registers
        // again is kept for the next flush and iteration is not disturbed.
        List<InitCallback> pending = new ArrayList<>(sdkInitCallbacks);
        sdkInitCallbacks.clear();
        for (InitCallback cb : pending) {
            if (success) {
                cb.onSuccess();
            } else {
                cb.onFail(errorMessage != null ? errorMessage : "SDK init failed");
            }
        }
    }

    public static void requestSplashLoad(
            Context context,
            String codeId,
            SplashLoadCallback callback
    ) {
        // A cached ad is handed back at once with no new load; a FAILED or IDLE phase falls
        // through to a fresh load.
        if (splashPhase == SplashPhase.READY && splashAd != null) {
            if (callback != null) callback.onSuccess(splashAd);
            return;
        }
        if (callback != null) {
            splashLoadCallbacks.add(callback);
        }
        if (splashPhase == SplashPhase.LOADING) {
            return;
        }
        splashPhase = SplashPhase.LOADING;

        TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(context);
        // Both the image size and the express view size are requested at 1080 by 1920.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setImageAcceptedSize(1080, 1920)
                .setExpressViewAcceptedSize(1080, 1920)
                .build();

        adNative.loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener() {
            @Override
            public void onSplashLoadSuccess(CSJSplashAd csjSplashAd) {
                splashAd = csjSplashAd;
                splashPhase = SplashPhase.READY;
                Log.d(TAG, "Splash preloaded");
                flushSplashCallbacks(true, null);
            }

            @Override
            public void onSplashLoadFail(CSJAdError csjAdError) {
                // Waiting callbacks get the SDK error message, or "splash load fail" when the
                // error object is null.
                splashPhase = SplashPhase.FAILED;
                String msg = csjAdError != null ? csjAdError.getMsg() : "splash load fail";
                Log.e(TAG, "Splash preload failed: " + msg);
                flushSplashCallbacks(false, msg);
            }

            @Override
            public void onSplashRenderSuccess(CSJSplashAd csjSplashAd) {
                // Not used for cache-only preload.
            }

            @Override
            public void onSplashRenderFail(CSJSplashAd csjSplashAd, CSJAdError error) {
                // A render failure also marks the splash FAILED, so isSplashReady returns false
                // even when an earlier load success set splashAd.
                splashPhase = SplashPhase.FAILED;
                String msg = error != null ? error.getMsg() : "splash render fail";
                flushSplashCallbacks(false, msg);
            }
        }, 3500);
    }

    private static void flushSplashCallbacks(boolean success, String errorMessage) {
        List<SplashLoadCallback> pending = new ArrayList<>(splashLoadCallbacks);
        splashLoadCallbacks.clear();
        for (SplashLoadCallback cb : pending) {
            // Even on success, a null splashAd sends callers to onFail with the default message.
            if (success && splashAd != null) {
                cb.onSuccess(splashAd);
            } else {
                cb.onFail(errorMessage != null ? errorMessage : "splash load failed");
            }
        }
    }
}
