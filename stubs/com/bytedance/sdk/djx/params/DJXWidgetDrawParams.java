// Stand-in for the short-drama SDK (not rebuilt): settings of the draw (feed) widget.
package com.bytedance.sdk.djx.params;

import android.content.Context;

import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig;

public final class DJXWidgetDrawParams {

    /** Called when the user opens the whole drama from the feed, at the episode playing. */
    public interface EnterDelegate {
        void onEnter(Context context, DJXDrama drama, int index);
    }

    public DJXDramaDetailConfig mDetailConfig;
    public int channelType;
    public EnterDelegate enterDelegate;

    private DJXWidgetDrawParams() {}

    public static DJXWidgetDrawParams obtain() {
        return new DJXWidgetDrawParams();
    }

    public DJXWidgetDrawParams drawChannelType(int type) {
        this.channelType = type;
        return this;
    }

    public DJXWidgetDrawParams setEnterDelegate(EnterDelegate delegate) {
        this.enterDelegate = delegate;
        return this;
    }
}
