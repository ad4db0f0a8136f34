package com.elteren.patternimport;

/**
 * The billing endpoint and credentials installed by the page. Only the access token changes
 * afterwards, when the page refreshes it.
 */
final class PatternImportBillingSessionConfig {
    final String supabaseUrl;
    final String supabaseAnonKey;
    volatile String accessToken;

    PatternImportBillingSessionConfig(String supabaseUrl, String supabaseAnonKey, String accessToken) {
        this.supabaseUrl = supabaseUrl;
        this.supabaseAnonKey = supabaseAnonKey;
        this.accessToken = accessToken;
    }
}
