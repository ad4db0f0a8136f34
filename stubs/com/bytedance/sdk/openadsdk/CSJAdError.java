// Stand-in for the ads SDK (not rebuilt): a load or render failure with its code and message.
package com.bytedance.sdk.openadsdk;

public final class CSJAdError {

    final int code;
    private final String msg;

    CSJAdError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
