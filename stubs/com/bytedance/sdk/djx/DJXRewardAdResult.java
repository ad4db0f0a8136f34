// Stand-in for the short-drama SDK (not rebuilt): the outcome of a custom unlock ad as the app reports it.
package com.bytedance.sdk.djx;

import java.util.Map;

public final class DJXRewardAdResult {

    final boolean verify;
    final Map<String, Object> extra;

    public DJXRewardAdResult(boolean verify, Map<String, Object> extra) {
        this.verify = verify;
        this.extra = extra;
    }
}
