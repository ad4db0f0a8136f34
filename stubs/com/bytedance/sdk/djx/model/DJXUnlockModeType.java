// Stand-in for the short-drama SDK (not rebuilt): the kind of unlock.
package com.bytedance.sdk.djx.model;

public enum DJXUnlockModeType {
    UNLOCKTYPE_DEFAULT
}
