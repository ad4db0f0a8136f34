/*
 * Settles deferred import charges once refinement completes by calling two server RPC endpoints
 * over HTTP. For each charge in the snapshot, a charge covered by the monthly card is logged as
 * card usage, and an uncovered charge with positive cost is paid with points under an idempotency
 * key built from the pattern and charge ids. The requests run one after another on a new
 * background thread, the first failure stops the rest, and the outcome is posted to the main
 * thread as null or an error message.
 */
package com.elteren.patternimport;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Static-only helper; the private constructor prevents instances.
 */
final class PatternImportDeferredBillingClient {
    private static final String PLAN_ID = "ai_legend_recognition";
    private static final String USAGE_XHS = "xhs_import_allow";
    private static final String USAGE_AI = "ai_legend_allow";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Receives null on success, otherwise an error message.
     */
    interface Callback {
        void onResult(String errorOrNull);
    }

    private PatternImportDeferredBillingClient() {
    }

    /**
     * Needs the current billing session; without one it reports an error through the same
     * main-thread post and sends no request. Covered charges are logged whatever their cost, while
     * uncovered ones are paid only when cost is above 0, so a zero-cost uncovered charge sends
     * nothing.
     */
    static void settle(
            PatternImportDeferredChargesSnapshot snapshot,
            PatternImportDeferredBillingCoverage coverage,
            String patternId,
            String aiReason,
            Callback callback
    ) {
        PatternImportBillingSessionConfig config = PatternImportBillingSessionHolder.current();
        if (config == null) {
            deliver(callback, "缺少登录会话，无法结算积分");
            return;
        }
        new Thread(() -> {
            try {
                // The xhs charge is settled before the AI one; if its request throws, the AI
                // charge is not attempted and that exception's message is delivered.
                if (snapshot.xhsImport != null) {
                    if (coverage.xhsCovered) {
                        JSONObject meta = new JSONObject();
                        meta.put("import_mode", snapshot.xhsImport.importType);
                        meta.put("settle", "refine_complete");
                        meta.put("feature", "xhs_import");
                        logMonthlyCardUsage(config, USAGE_XHS, patternId, meta);
                    } else if (snapshot.xhsImport.cost > 0) {
                        JSONObject meta = new JSONObject();
                        meta.put("import_mode", snapshot.xhsImport.importType);
                        meta.put("settle", "refine_complete");
                        // The key depends only on pattern, feature and charge id, so settling the
                        // same charge again sends the same key.
                        meta.put(
                                "idempotency_key",
                                PatternImportDeferredBillingCoverage.paymentKey(
                                        patternId,
                                        "xhs_import",
                                        snapshot.xhsImport.chargeId
                                )
                        );
                        payWithPoints(config, snapshot.xhsImport.cost, "小红书导入", meta);
                    }
                }
                if (snapshot.aiLegendAnalysis != null) {
                    if (coverage.aiCovered) {
                        JSONObject meta = new JSONObject();
                        meta.put("settle", "refine_complete");
                        meta.put("feature", "ai_legend");
                        logMonthlyCardUsage(config, USAGE_AI, patternId, meta);
                    } else if (snapshot.aiLegendAnalysis.cost > 0) {
                        JSONObject meta = new JSONObject();
                        meta.put("settle", "refine_complete");
                        meta.put("feature", "ai_legend");
                        meta.put(
                                "idempotency_key",
                                PatternImportDeferredBillingCoverage.paymentKey(
                                        patternId,
                                        "ai_legend",
                                        snapshot.aiLegendAnalysis.chargeId
                                )
                        );
                        payWithPoints(config, snapshot.aiLegendAnalysis.cost, aiReason, meta);
                    }
                }
                deliver(callback, null);
            } catch (Exception e) {
                // Exceptions without a message fall back to a fixed text so the callback never
                // gets null on failure.
                deliver(callback, e.getMessage() == null ? "billing failed" : e.getMessage());
            }
        }).start();
    }

    /**
     * Posting to the main looper lets callers update UI directly in the callback.
     */
    private static void deliver(Callback callback, String message) {
        MAIN.post(() -> callback.onResult(message));
    }

    /**
     * The p_-prefixed keys are the parameter names of the pay_with_points RPC.
     */
    private static void payWithPoints(
            PatternImportBillingSessionConfig config,
            int cost,
            String reason,
            JSONObject meta
    ) throws Exception {
        JSONObject body = new JSONObject();
        body.put("p_cost", cost);
        body.put("p_reason", reason);
        body.put("p_meta", meta);
        postRpc(config, "pay_with_points", body);
    }

    /**
     * Records a card-covered use against the fixed plan id, with the pattern id as the resource.
     */
    private static void logMonthlyCardUsage(
            PatternImportBillingSessionConfig config,
            String usageType,
            String patternId,
            JSONObject meta
    ) throws Exception {
        JSONObject body = new JSONObject();
        body.put("p_plan_id", PLAN_ID);
        body.put("p_usage_type", usageType);
        body.put("p_resource_id", patternId);
        body.put("p_meta_data", meta);
        postRpc(config, "log_monthly_card_usage", body);
    }

    /**
     * Sends the anon key and the session's bearer token. Trailing slashes are stripped from the
     * base URL so the path has no double slash. Any status outside 2xx throws with the code and
     * response body, which is read from the error stream for codes 400 and above.
     */
    private static void postRpc(
            PatternImportBillingSessionConfig config,
            String rpcName,
            JSONObject body
    ) throws Exception {
        String supabaseUrl = config.supabaseUrl;
        while (supabaseUrl.endsWith("/")) {
            supabaseUrl = supabaseUrl.substring(0, supabaseUrl.length() - 1);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(
                supabaseUrl + "/rest/v1/rpc/" + rpcName).openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("apikey", config.supabaseAnonKey);
        connection.setRequestProperty("Authorization", "Bearer " + config.accessToken);
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        try (OutputStream os = connection.getOutputStream()) {
            os.write(bytes);
        }
        int code = connection.getResponseCode();
        String response = readBody(connection, code >= 400);
        if (code < 200 || code >= 300) {
            throw new IllegalStateException("HTTP " + code + ": " + response);
        }
    }

    /**
     * Lines are joined without separators, so newlines in the response are dropped.
     */
    private static String readBody(HttpURLConnection connection, boolean error) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                error ? connection.getErrorStream() : connection.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder buffer = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            buffer.append(line);
        }
        return buffer.toString();
    }
}
