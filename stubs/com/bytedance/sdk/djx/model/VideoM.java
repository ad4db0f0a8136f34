// Stand-in for the short-drama SDK (not rebuilt): the video a player shows, by its size.
package com.bytedance.sdk.djx.model;

public final class VideoM {

    private final int width;
    private final int height;

    public VideoM(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
