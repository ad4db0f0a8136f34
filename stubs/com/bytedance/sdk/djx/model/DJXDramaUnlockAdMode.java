// Stand-in for the short-drama SDK (not rebuilt): the unlock mode; the first episodes free, the rest by the app's ad.
package com.bytedance.sdk.djx.model;

public enum DJXDramaUnlockAdMode {
    MODE_SPECIFIC
}
