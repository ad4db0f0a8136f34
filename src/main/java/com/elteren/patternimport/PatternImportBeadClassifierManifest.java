/*
 * Holds the model manifest passed in a Capacitor call and checks its fields: version and
 * wasm_br_hash are required, and the two platform hashes are optional. fromCall builds the object,
 * and hashPrefix derives a 16-character prefix from wasm_br_hash.
 */
package com.elteren.patternimport;

import com.getcapacitor.JSObject;

final class PatternImportBeadClassifierManifest {
    final String version;
    final String wasmBrHash;
    final String androidTfliteEncSha256;
    final String iosMlmodelcEncSha256;

    PatternImportBeadClassifierManifest(
        String version,
        String wasmBrHash,
        String androidTfliteEncSha256,
        String iosMlmodelcEncSha256
    ) {
        this.version = version;
        this.wasmBrHash = wasmBrHash;
        this.androidTfliteEncSha256 = androidTfliteEncSha256;
        this.iosMlmodelcEncSha256 = iosMlmodelcEncSha256;
    }

    static PatternImportBeadClassifierManifest fromCall(JSObject call) throws Exception {
        // A missing modelManifest key or a null call throws IllegalStateException, as does a null
        // manifest object below.
        if (call == null || !call.has("modelManifest")) {
            throw new IllegalStateException("modelManifest is required for CNN activation");
        }
        JSObject raw = call.getJSObject("modelManifest");
        if (raw == null) throw new IllegalStateException("modelManifest object is null");
        String version = required(raw, "version");
        String wasmBrHash = required(raw, "wasm_br_hash");
        String androidTfliteEncSha256 = optional(raw, "android_tflite_enc_sha256");
        String iosMlmodelcEncSha256 = optional(raw, "ios_mlmodelc_enc_sha256");
        return new PatternImportBeadClassifierManifest(
            version,
            wasmBrHash,
            androidTfliteEncSha256,
            iosMlmodelcEncSha256
        );
    }

    /**
     * Returns the first 16 characters of the trimmed hash, so a 64-character hash gives its
     * leading 16. Values shorter than 16 throw.
     */
    String hashPrefix() {
        if (wasmBrHash == null || wasmBrHash.length() < 16) {
            throw new IllegalStateException("invalid wasm_br_hash: " + wasmBrHash);
        }
        return wasmBrHash.substring(0, 16);
    }

    /**
     * Null, empty or whitespace-only values throw. Any other value comes back trimmed.
     */
    private static String required(JSObject raw, String key) throws Exception {
        String value = raw.getString(key);
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalStateException("modelManifest." + key + " is required");
        }
        return value.trim();
    }

    /**
     * Absent keys become an empty string rather than null, so callers need no null check.
     */
    private static String optional(JSObject raw, String key) {
        String value = raw.getString(key);
        return value == null ? "" : value.trim();
    }
}
