/*
 * Keeps one process-wide billing session built from a plugin call's billingSession object. install
 * replaces it, or sets it to null when the object is missing or any of its three values is blank;
 * updateAccessToken changes only the token in place, and clear drops the session.
 */
package com.elteren.patternimport;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

/** 进程内持有的计费会话快照。 */
final class PatternImportBillingSessionHolder {
    /**
     * current() hands out this same object, so a later token update is visible to anyone already
     * holding it.
     */
    private static PatternImportBillingSessionConfig session;

    private PatternImportBillingSessionHolder() {
    }

    static void install(PluginCall call) {
        session = parse(call);
    }

    static PatternImportBillingSessionConfig current() {
        return session;
    }

    static void updateAccessToken(String accessToken) {
        if (session != null && accessToken != null && !accessToken.isEmpty()) {
            session.accessToken = accessToken;
        }
    }

    static void clear() {
        session = null;
    }

    private static PatternImportBillingSessionConfig parse(PluginCall call) {
        JSObject raw = call.getObject("billingSession");
        if (raw == null) {
            return null;
        }

        // Values are trimmed before the blank check, so whitespace-only counts as missing.
        String supabaseUrl = raw.getString("supabaseUrl", "").trim();
        String supabaseAnonKey = raw.getString("supabaseAnonKey", "").trim();
        String accessToken = raw.getString("accessToken", "").trim();
        if (supabaseUrl.isEmpty() || supabaseAnonKey.isEmpty() || accessToken.isEmpty()) {
            return null;
        }
        return new PatternImportBillingSessionConfig(supabaseUrl, supabaseAnonKey, accessToken);
    }
}
