// Stand-in for the short-drama SDK (not rebuilt): its view tag id (a type no resource table here uses).
package com.pangle.cn.pangrowth.djx.sdk.lite;

public final class R {

    private R() {}

    public static final class id {

        public static final int djx_id_tt_player__media_source = 0x7f3f0001;

        private id() {}
    }
}
