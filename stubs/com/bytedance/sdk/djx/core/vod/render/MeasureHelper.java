// Stand-in for the short-drama SDK (not rebuilt): the real screen size players measure with.
package com.bytedance.sdk.djx.core.vod.render;

public final class MeasureHelper {

    public static int sRealScreenWidthPixels;
    public static int sRealScreenHeightPixels;

    private MeasureHelper() {}
}
