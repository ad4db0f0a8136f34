// Stand-in for the short-drama SDK (not rebuilt): a drama as listeners see it.
package com.bytedance.sdk.djx.model;

public class DJXDrama {

    public final long id;
    public final String title;
    /** Episodes in all. */
    public final int total;
    /** Episodes one unlock opens, by the drama's own setting. */
    public final int lockSet;

    protected DJXDrama(long id, String title, int total, int lockSet) {
        this.id = id;
        this.title = title;
        this.total = total;
        this.lockSet = lockSet;
    }
}
