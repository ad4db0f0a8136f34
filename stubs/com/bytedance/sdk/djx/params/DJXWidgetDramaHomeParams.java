// Stand-in for the short-drama SDK (not rebuilt): settings of the drama home widget.
package com.bytedance.sdk.djx.params;

import com.bytedance.sdk.djx.model.DJXDramaDetailConfig;

public final class DJXWidgetDramaHomeParams {

    public final DJXDramaDetailConfig mDetailConfig;

    private DJXWidgetDramaHomeParams(DJXDramaDetailConfig detailConfig) {
        this.mDetailConfig = detailConfig;
    }

    public static DJXWidgetDramaHomeParams obtain(DJXDramaDetailConfig detailConfig) {
        return new DJXWidgetDramaHomeParams(detailConfig);
    }
}
