// Stand-in for the ads SDK (not rebuilt): mediation settings for start-up.
package com.bytedance.sdk.openadsdk.mediation.init;

import org.json.JSONObject;

public final class MediationConfig {

    private MediationConfig() {}

    public static final class Builder {
        /** The stand-in has no mediation waterfall, so the local config is taken and not read. */
        public Builder setCustomLocalConfig(JSONObject customLocalConfig) {
            return this;
        }

        public MediationConfig build() {
            return new MediationConfig();
        }
    }
}
