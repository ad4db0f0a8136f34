// Stand-in for the short-drama SDK (not rebuilt): the view a player draws its video in.
package com.bytedance.sdk.djx.core.vod;

import android.view.View;

public interface IVideoRender {

    View getView();

    void setVideoSize(int width, int height);
}
