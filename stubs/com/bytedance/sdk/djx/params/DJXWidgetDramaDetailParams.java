// Stand-in for the short-drama SDK (not rebuilt): where a drama's detail page was opened from.
package com.bytedance.sdk.djx.params;

public final class DJXWidgetDramaDetailParams {

    public enum DJXDramaEnterFrom {
        DRAMA_HOME
    }

    private DJXWidgetDramaDetailParams() {}
}
