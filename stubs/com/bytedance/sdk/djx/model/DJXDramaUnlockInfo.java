// Stand-in for the short-drama SDK (not rebuilt): the app's answer to an unlock flow start.
package com.bytedance.sdk.djx.model;

public final class DJXDramaUnlockInfo {

    public final long dramaId;
    /** Episodes the unlock opens. */
    public final int lockSet;
    public final DJXDramaUnlockMethod method;
    /** True ends the flow without an ad. */
    public final boolean cancel;
    public final String cancelReason;
    /** True opens every episode instead of lockSet. */
    public final boolean unlockAll;
    public final DJXUnlockModeType modeType;

    public DJXDramaUnlockInfo(long dramaId, int lockSet, DJXDramaUnlockMethod method, boolean cancel,
            String cancelReason, boolean unlockAll, DJXUnlockModeType modeType) {
        this.dramaId = dramaId;
        this.lockSet = lockSet;
        this.method = method;
        this.cancel = cancel;
        this.cancelReason = cancelReason;
        this.unlockAll = unlockAll;
        this.modeType = modeType;
    }
}
