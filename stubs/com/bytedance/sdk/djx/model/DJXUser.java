// Stand-in for the short-drama SDK (not rebuilt): the signed-in user.
package com.bytedance.sdk.djx.model;

public final class DJXUser {

    public final String ouid;

    public DJXUser(String ouid) {
        this.ouid = ouid;
    }
}
