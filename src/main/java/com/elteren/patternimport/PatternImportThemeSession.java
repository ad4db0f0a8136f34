/*
 * Keeps one process-wide set of theme tokens: install replaces it from a plugin call, get lazily
 * fills it with resource defaults, and clear makes the next get rebuild those defaults.
 */
package com.elteren.patternimport;

import android.content.Context;

import com.getcapacitor.PluginCall;

/** Holds the active theme tokens for the current session. */
final class PatternImportThemeSession {
    private static PatternImportThemeTokens active;

    private PatternImportThemeSession() {}

    static void install(Context context, PluginCall call) {
        active = PatternImportThemeTokens.fromCall(context, call);
    }

    static PatternImportThemeTokens get(Context context) {
        if (active == null) {
            active = PatternImportThemeTokens.defaults(context);
        }
        return active;
    }

    static void clear() {
        active = null;
    }
}
