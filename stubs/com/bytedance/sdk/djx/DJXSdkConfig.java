// Stand-in for the short-drama SDK (not rebuilt): the start-up settings the app gives.
package com.bytedance.sdk.djx;

public final class DJXSdkConfig {

    final boolean debug;

    private DJXSdkConfig(Builder builder) {
        this.debug = builder.debug;
    }

    public static final class Builder {

        private boolean debug;

        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public DJXSdkConfig build() {
            return new DJXSdkConfig(this);
        }
    }
}
