// Stand-in for the short-drama SDK (not rebuilt): a player that shows words in a frame instead of a video.
package com.bytedance.sdk.djx.core.vod;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.sdk.djx.core.vod.render.MeasureHelper;
import com.bytedance.sdk.djx.model.VideoM;
import com.bytedance.sdk.djx.utils.UIUtil;
import com.pangle.cn.pangrowth.djx.sdk.lite.R;

public class DJXPlayerView extends FrameLayout {

    private final int[] mVideoSize;
    private final IVideoRender mRenderView;

    public DJXPlayerView(Context context, VideoM video) {
        super(context);
        setBackgroundColor(Color.BLACK);
        mVideoSize = new int[]{video.getWidth(), video.getHeight()};
        setTag(R.id.djx_id_tt_player__media_source, video);
        FrameRender render = new FrameRender(context);
        mRenderView = render;
        addView(render, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Width and height of the video. */
    public int[] getVideoSize() {
        return mVideoSize.clone();
    }

    public void play(String caption) {
        ((TextView) mRenderView.getView()).setText(caption);
    }

    /** The full width, and two fifths of the screen height the SDK has cached. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int screenHeight = MeasureHelper.sRealScreenHeightPixels > 0
                ? MeasureHelper.sRealScreenHeightPixels : UIUtil.getScreenHeight();
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(screenHeight * 2 / 5, MeasureSpec.EXACTLY));
    }

    /** Draws no video, so the video size changes nothing; its size on screen is its layout's. */
    private static final class FrameRender extends TextView implements IVideoRender {

        FrameRender(Context context) {
            super(context);
            setBackgroundColor(0xFF2B3A55);
            setTextColor(Color.WHITE);
            setGravity(Gravity.CENTER);
        }

        @Override
        public View getView() {
            return this;
        }

        @Override
        public void setVideoSize(int width, int height) {
        }
    }
}
