/*
 * Lets native code ask the WebView for a fresh billing session and get the answer as a callback on
 * the main thread. requestRefresh files the callback under a random request id, arms a 30-second
 * timeout and emits a refresh-request event carrying that id. The WebView side answers through
 * resolveRefresh. Whichever of resolveRefresh or the timeout removes the id first delivers the
 * result, and the other finds nothing to do. attach must run first, or the request fails at once.
 */
package com.elteren.patternimport;

import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** WebView ↔ native 桥接：向 WebView 发出刷新请求，并在主线程上回调结果。 */
final class PatternImportBillingBridge {

    /**
     * On success accessToken is non-empty and message is null; on every failure accessToken is
     * null, points 0, the card flag false, and message says why.
     */
    interface RefreshCallback {
        void onResult(String accessToken, int points, boolean monthlyCardActive, String message);
    }

    private static final long REFRESH_TIMEOUT_MS = 30_000;

    private static final PatternImportBillingBridge INSTANCE = new PatternImportBillingBridge();

    /**
     * Callbacks awaiting an answer, keyed by request id; each entry leaves when its answer or its
     * timeout arrives.
     */
    private final Map<String, RefreshCallback> pending = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PatternImportPlugin plugin;

    static PatternImportBillingBridge getInstance() {
        return INSTANCE;
    }

    void attach(PatternImportPlugin plugin) {
        this.plugin = plugin;
    }

    void requestRefresh(RefreshCallback callback) {
        if (plugin == null) {
            deliverRefresh(callback, null, 0, false, "billing bridge unavailable");
            return;
        }
        String requestId = UUID.randomUUID().toString();
        pending.put(requestId, callback);
        // The timeout is not cancelled when an answer arrives; when it fires later, the id is
        // already gone and nothing is delivered.
        mainHandler.postDelayed(() -> timeout(requestId), REFRESH_TIMEOUT_MS);
        JSObject detail = new JSObject();
        detail.put("requestId", requestId);
        plugin.emitBridgeEvent("billingSessionRefreshRequest", detail);
    }

    void resolveRefresh(PluginCall call) {
        String requestId = call.getString("requestId", "");
        // Removing rather than reading makes a repeated answer, a late answer, or an unknown id
        // (an absent one defaults to "") a no-op.
        RefreshCallback callback = pending.remove(requestId);
        if (callback == null) {
            return;
        }
        // A missing ok flag counts as failure; the WebView's message is passed on, or a default
        // text.
        if (!Boolean.TRUE.equals(call.getBoolean("ok", false))) {
            deliverRefresh(
                    callback,
                    null,
                    0,
                    false,
                    call.getString("message", "billing refresh failed"));
            return;
        }
        String accessToken = call.getString("accessToken", "");
        // A success without a token is reported as "login required".
        if (accessToken.isEmpty()) {
            deliverRefresh(callback, null, 0, false, "login required");
            return;
        }
        // Updates the process-wide session before the callback is posted, so the callback sees the
        // new token through the holder.
        PatternImportBillingSessionHolder.updateAccessToken(accessToken);
        deliverRefresh(
                callback,
                accessToken,
                call.getInt("points", 0),
                Boolean.TRUE.equals(call.getBoolean("xhsAiLegendMonthlyCardActive", false)),
                null);
    }

    private void timeout(String requestId) {
        RefreshCallback callback = pending.remove(requestId);
        if (callback != null) {
            deliverRefresh(callback, null, 0, false, "billing refresh timeout");
        }
    }

    private void deliverRefresh(
            RefreshCallback callback,
            String accessToken,
            int points,
            boolean monthlyCardActive,
            String message) {
        // Always posts, even from the main thread, so callbacks never run inside the caller's
        // stack.
        mainHandler.post(() ->
                callback.onResult(accessToken, points, monthlyCardActive, message));
    }
}
