/*
 * Pairs native requests for a legend payment check or a legend analysis with the replies that come
 * back from the WebView. Each emitted request gets a random UUID, and its callback is stored in a
 * concurrent map under that id. An event carrying the id is then emitted through the attached
 * plugin. The matching resolve method later removes the callback by that id, maps the call's
 * fields onto callback arguments, and resolves the call. A plugin must be attached first; until
 * then both requests fail at once with bridge_unavailable.
 */
package com.elteren.patternimport;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridges legend payment checks and legend analysis requests to the WebView.
 */
final class PatternImportLegendBridge {

    /**
     * Receives the payment-check outcome. When ok is false, errorCode and message describe the
     * failure. When ok is true and proceed is false, the check declined without an error. The
     * ok-and-proceed path reads useMonthlyCard, deferPayment and chargeId from the reply.
     */
    interface PaymentCallback {
        void onResult(
            boolean ok,
            boolean proceed,
            boolean useMonthlyCard,
            boolean deferPayment,
            @Nullable String chargeId,
            @Nullable String errorCode,
            @Nullable String message
        );
    }

    /**
     * Receives the analysis result. On failure customLegend is an empty array rather than null.
     * deferredCharge is set only when the reply holds a positive cost and a non-empty chargeId.
     */
    interface AnalysisCallback {
        void onResult(
            boolean ok,
            @NonNull PatternImportCustomLegendEntry[] customLegend,
            @Nullable PatternImportLegendDeferredCharge deferredCharge,
            @Nullable String errorCode,
            @Nullable String message
        );
    }

    /**
     * One shared instance, so the plugin attached once is seen by every later request and reply.
     */
    private static final PatternImportLegendBridge INSTANCE = new PatternImportLegendBridge();

    /**
     * Stays null until attach. A later attach replaces it, while callbacks already pending stay in
     * the maps.
     */
    @Nullable
    private PatternImportPlugin plugin;
    /**
     * Keyed by request id; ConcurrentHashMap lets requests and replies update the map from
     * different threads.
     */
    @NonNull
    private final Map<String, PaymentCallback> paymentCallbacks = new ConcurrentHashMap<>();
    @NonNull
    private final Map<String, AnalysisCallback> analysisCallbacks = new ConcurrentHashMap<>();

    @NonNull
    static PatternImportLegendBridge getInstance() {
        return INSTANCE;
    }

    void attach(@NonNull PatternImportPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Reports failure synchronously when no plugin is attached. Otherwise the callback runs later,
     * when resolvePaymentCheck receives a reply carrying the same requestId.
     */
    void requestPaymentCheck(boolean deferPayment, @NonNull PaymentCallback callback) {
        if (plugin == null) {
            callback.onResult(false, false, false, deferPayment, null, "bridge_unavailable", "plugin unavailable");
            return;
        }
        String requestId = UUID.randomUUID().toString();
        // Stored before emitting, so a reply that arrives immediately still finds its callback.
        paymentCallbacks.put(requestId, callback);
        JSObject payload = new JSObject();
        payload.put("requestId", requestId);
        payload.put("deferPayment", deferPayment);
        plugin.emitBridgeEvent("legendPaymentCheckRequest", payload);
    }

    void requestAnalysis(
        @NonNull String cropBase64,
        boolean deferPayment,
        boolean useMonthlyCard,
        @Nullable String chargeId,
        @NonNull AnalysisCallback callback
    ) {
        if (plugin == null) {
            callback.onResult(false, new PatternImportCustomLegendEntry[0], null, "bridge_unavailable", "plugin unavailable");
            return;
        }
        String requestId = UUID.randomUUID().toString();
        analysisCallbacks.put(requestId, callback);
        JSObject payload = new JSObject();
        payload.put("requestId", requestId);
        payload.put("cropBase64", cropBase64);
        payload.put("deferPayment", deferPayment);
        payload.put("useMonthlyCard", useMonthlyCard);
        // A null chargeId is left out of the payload entirely rather than sent as null.
        if (chargeId != null) {
            payload.put("chargeId", chargeId);
        }
        plugin.emitBridgeEvent("legendAnalysisRequest", payload);
    }

    /**
     * Handles the WebView's reply. The plugin call is resolved on every path, including unknown or
     * repeated ids.
     */
    void resolvePaymentCheck(@NonNull PluginCall call) {
        String requestId = call.getString("requestId");
        // remove makes each callback fire at most once; a second reply with the same id finds
        // nothing and is just resolved.
        PaymentCallback callback = requestId == null ? null : paymentCallbacks.remove(requestId);
        if (callback == null) {
            call.resolve();
            return;
        }
        // A missing ok field counts as failure, because getBoolean defaults to false here.
        if (!call.getBoolean("ok", false)) {
            callback.onResult(
                false,
                false,
                false,
                false,
                null,
                call.getString("errorCode"),
                call.getString("message")
            );
            call.resolve();
            return;
        }
        // A successful check that does not proceed reports no payment options and no charge id.
        if (!call.getBoolean("proceed", false)) {
            callback.onResult(true, false, false, false, null, null, null);
            call.resolve();
            return;
        }
        callback.onResult(
            true,
            true,
            call.getBoolean("useMonthlyCard", false),
            call.getBoolean("deferPayment", false),
            call.getString("chargeId"),
            null,
            null
        );
        call.resolve();
    }

    /**
     * Works like resolvePaymentCheck: it removes the callback by requestId and resolves the call
     * whatever the outcome.
     */
    void resolveAnalysis(@NonNull PluginCall call) {
        String requestId = call.getString("requestId");
        AnalysisCallback callback = requestId == null ? null : analysisCallbacks.remove(requestId);
        if (callback == null) {
            call.resolve();
            return;
        }
        if (!call.getBoolean("ok", false)) {
            callback.onResult(
                false,
                new PatternImportCustomLegendEntry[0],
                null,
                call.getString("errorCode"),
                call.getString("message")
            );
            call.resolve();
            return;
        }
        // A missing legend array yields an empty array, not null.
        PatternImportCustomLegendEntry[] legend = parseLegend(call.getArray("legend"));
        PatternImportLegendDeferredCharge deferredCharge = null;
        JSObject deferredChargeObject = call.getObject("deferredCharge");
        if (deferredChargeObject != null) {
            // A missing cost reads as 0 and a missing chargeId as empty, and either drops the
            // deferred charge. For example, cost 3 with an empty chargeId leaves deferredCharge
            // null.
            int cost = deferredChargeObject.optInt("cost", 0);
            String chargeId = deferredChargeObject.optString("chargeId", "");
            if (cost > 0 && !chargeId.isEmpty()) {
                deferredCharge = new PatternImportLegendDeferredCharge(cost, chargeId);
            }
        }
        callback.onResult(true, legend, deferredCharge, null, null);
        call.resolve();
    }

    @NonNull
    private PatternImportCustomLegendEntry[] parseLegend(@Nullable JSArray legend) {
        if (legend == null) {
            return new PatternImportCustomLegendEntry[0];
        }
        try {
            // Round-trips through the JSON text to get a plain org.json array to walk.
            JSONArray array = new JSONArray(legend.toString());
            PatternImportCustomLegendEntry[] entries = new PatternImportCustomLegendEntry[array.length()];
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                // Items that are not JSON objects leave a null slot, so the result keeps the
                // input's length and order.
                entries[i] = item == null ? null : PatternImportCustomLegendEntry.fromJson(item);
            }
            return entries;
        } catch (Exception ignored) {
            return new PatternImportCustomLegendEntry[0];
        }
    }
}
