// Stand-in for the short-drama SDK (not rebuilt): a drama of the stand-in's own list.
package com.bytedance.sdk.djx.model;

public final class Drama extends DJXDrama {

    public Drama(long id, String title, int total, int lockSet) {
        super(id, title, total, lockSet);
    }
}
