// Stand-in for the short-drama SDK (not rebuilt): player events of a drama page; each does nothing unless overridden.
package com.bytedance.sdk.djx.interfaces.listener;

import java.util.Map;

public abstract class IDJXDramaListener {

    public void onDJXPageChange(int pos, Map<String, Object> extraInfo) {
    }

    public void onDJXVideoPlay(Map<String, Object> extraInfo) {
    }

    public void onDJXVideoContinue(Map<String, Object> extraInfo) {
    }

    public void onDramaSwitch(Map<String, Object> extraInfo) {
    }
}
