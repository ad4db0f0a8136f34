/*
 * Keeps the video inside each DJX player view at its own aspect ratio, fitted and centered in the
 * player. refresh posts apply at several delays and attaches a layout watcher that calls apply on
 * each global layout. apply walks the view tree for player views. For each one it gets the video
 * size and render view, falling back to reflection. It sets FrameLayout params to the fitted size
 * with center gravity, then sets scale and translation so the view is drawn centered. A static
 * timestamp lets apply do work at most once per 250 ms across all callers. The suspended flag
 * makes refresh and apply return early while an ad is showing.
 */
package com.elteren.djx;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.djx.core.vod.DJXPlayerView;
import com.bytedance.sdk.djx.core.vod.IVideoRender;
import com.bytedance.sdk.djx.model.VideoM;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 运行时强制 DJX 详情页视频按 fitCenter 比例居中显示。
 */
final class DjxVideoLayoutFix {

    private static final String TAG = "DjxVideoLayoutFix";

    /**
     * Shared by every apply call, whether it was posted by refresh or made by the watcher.
     */
    private static long lastApplyMs;
    private static volatile boolean suspended;
    /**
     * Because of the debounce, a retry that lands under 250 ms after the previous run returns
     * without work. For example, the 100 ms retry right after the 0 ms one typically does nothing.
     */
    private static final long[] RETRY_DELAYS_MS = {0L, 100L, 300L, 600L, 1200L, 2000L};
    private static final long APPLY_DEBOUNCE_MS = 250L;

    private DjxVideoLayoutFix() {
    }

    /** GroMore 激励广告期间为 true，暂停布局修正 */
    static void setSuspended(boolean value) {
        suspended = value;
        Log.d(TAG, "layout fix suspended=" + value);
    }

    /**
     * Returns before doing anything while suspended, so a call made during an ad starts no passes;
     * resumeLayoutFixAfterAd calls refresh again.
     */
    static void refresh(Activity activity) {
        if (activity == null || activity.isFinishing() || suspended) {
            return;
        }
        DjxDisplayMetricsSync.sync(activity);
        DjxVideoLayoutWatcher.attach(activity);
        View decor = activity.getWindow().getDecorView();
        for (long delay : RETRY_DELAYS_MS) {
            if (delay == 0L) {
                decor.post(() -> apply(activity, decor));
            } else {
                decor.postDelayed(() -> apply(activity, decor), delay);
            }
        }
    }

    /**
     * @return true 表示无需继续修正；false 表示尚未就绪或本次做了修正。
     */
    static boolean apply(Activity activity, View root) {
        // Missing or finishing targets and suspension report true, so the watcher counts the pass
        // as stable and may stop.
        if (activity == null || activity.isFinishing() || root == null || suspended) {
            return true;
        }
        long now = System.currentTimeMillis();
        // A debounced call returns false, which the watcher treats as unstable, resetting its
        // count.
        if (now - lastApplyMs < APPLY_DEBOUNCE_MS) {
            return false;
        }
        lastApplyMs = now;

        List<DJXPlayerView> players = collectPlayers(root);
        if (players.isEmpty()) {
            return false;
        }

        int fixed = 0;
        int stable = 0;
        for (DJXPlayerView player : players) {
            int r = fixPlayer(player);
            if (r == 1) {
                fixed++;
            } else if (r == 0) {
                stable++;
            }
        }

        if (fixed > 0) {
            Log.d(TAG, "layout fixed=" + fixed + " stable=" + stable
                    + " activity=" + activity.getClass().getSimpleName());
        }
        // Players that are not ready (-1) count as neither fixed nor stable, so a tree whose
        // players are all unready returns false.
        return fixed == 0 && stable > 0;
    }

    private static List<DJXPlayerView> collectPlayers(View root) {
        List<DJXPlayerView> out = new ArrayList<>();
        collectPlayers(root, out);
        return out;
    }

    /**
     * Recursion stops at the first player view on each branch, so views nested inside a player are
     * not searched.
     */
    private static void collectPlayers(View view, List<DJXPlayerView> out) {
        if (isPlayerView(view)) {
            out.add((DJXPlayerView) view);
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                collectPlayers(vg.getChildAt(i), out);
            }
        }
    }

    private static boolean isPlayerView(View view) {
        if (view instanceof DJXPlayerView) {
            return true;
        }
        return view != null && "DJXPlayerView".equals(view.getClass().getSimpleName());
    }

    /**
     * @return 1 已修正，0 已稳定，-1 尚未就绪
     */
    private static int fixPlayer(DJXPlayerView player) {
        // Returns -1 (not ready) until the video size, a positive container size and a render view
        // are all known.
        int[] videoSize = resolveVideoSize(player);
        if (videoSize == null) {
            return -1;
        }

        int cw = containerWidth(player);
        int ch = containerHeight(player);
        if (cw <= 0 || ch <= 0) {
            return -1;
        }

        IVideoRender render = renderView(player);
        View rv = render != null ? render.getView() : null;
        if (rv == null) {
            return -1;
        }

        // The video size is pushed to the render on every pass, including passes that then find
        // the layout already fixed.
        render.setVideoSize(videoSize[0], videoSize[1]);

        int[] target = fitCenterSize(cw, ch, videoSize[0], videoSize[1]);
        if (isAlreadyFixed(player, rv, target[0], target[1])) {
            return 0;
        }

        // The new params take effect only at the next layout, so the transform may still see the
        // render view's old size.
        applyRenderLayout(rv, target[0], target[1]);
        applyTransformWhenReady(player, rv, cw, ch, target[0], target[1]);

        Log.d(TAG, "aspect fix video=" + videoSize[0] + "x" + videoSize[1]
                + " container=" + cw + "x" + ch
                + " render=" + target[0] + "x" + target[1]);
        return 1;
    }

    private static void applyTransformWhenReady(
            DJXPlayerView player,
            View rv,
            int cw,
            int ch,
            int renderW,
            int renderH) {
        // A render view that has not been laid out yet gets the transform posted to the player's
        // queue, so it is not computed from a zero size.
        if (rv.getWidth() <= 0 || rv.getHeight() <= 0) {
            player.post(() -> applyFitCenterTransform(player, rv, cw, ch, renderW, renderH));
            return;
        }
        applyFitCenterTransform(player, rv, cw, ch, renderW, renderH);
    }

    /**
     * 仅用 scale + translation 居中，不改 left/top。
     */
    private static void applyFitCenterTransform(
            DJXPlayerView player,
            View rv,
            int cw,
            int ch,
            int renderW,
            int renderH) {
        // Falls back to the container size when the render view has no size yet.
        int vw = rv.getWidth() > 0 ? rv.getWidth() : cw;
        int vh = rv.getHeight() > 0 ? rv.getHeight() : ch;
        if (vw <= 0 || vh <= 0) {
            return;
        }

        // The scale maps the view's current laid-out size onto the target, so it becomes 1 once
        // layout has applied the new params. For example, vw 1000 and vh 2000 with a 1000x500
        // target give scaleY 0.25.
        float scaleX = (float) renderW / vw;
        float scaleY = (float) renderH / vh;
        rv.setPivotX(vw / 2f);
        rv.setPivotY(vh / 2f);
        rv.setScaleX(scaleX);
        rv.setScaleY(scaleY);

        float scaledW = vw * scaleX;
        float scaledH = vh * scaleY;
        // Scaling about the center pivot shrinks the view toward its middle, and translation then
        // moves it to the centered spot in the container. Continuing the example with top 0:
        // visualTop = 0 + (2000-500)/2 = 750 and targetTop = (2000-500)/2 = 750, so translationY
        // is 0.
        float visualLeft = rv.getLeft() + (vw - scaledW) / 2f;
        float visualTop = rv.getTop() + (vh - scaledH) / 2f;
        float targetLeft = (cw - scaledW) / 2f;
        float targetTop = (ch - scaledH) / 2f;

        rv.setTranslationX(targetLeft - visualLeft);
        rv.setTranslationY(targetTop - visualTop);
    }

    /**
     * Uses the same math as applyFitCenterTransform but checks only the vertical translation.
     * Scales must match within 0.01 and translationY within 2 px.
     */
    private static boolean isAlreadyFixed(
            DJXPlayerView player,
            View rv,
            int renderW,
            int renderH) {
        ViewGroup.LayoutParams lp = rv.getLayoutParams();
        if (lp == null || lp.width != renderW || lp.height != renderH) {
            return false;
        }
        if (!(lp instanceof FrameLayout.LayoutParams)) {
            return false;
        }
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
        if (flp.gravity != Gravity.CENTER) {
            return false;
        }

        int cw = containerWidth(player);
        int ch = containerHeight(player);
        int vw = rv.getWidth();
        int vh = rv.getHeight();
        // A view that has not been laid out never counts as fixed, so it is re-laid on each pass
        // until it has a size.
        if (cw <= 0 || ch <= 0 || vw <= 0 || vh <= 0) {
            return false;
        }

        float scaleY = (float) renderH / vh;
        float scaledH = vh * scaleY;
        float expectedTy = (ch - scaledH) / 2f
                - (rv.getTop() + (vh - scaledH) / 2f);
        boolean scaleOk = Math.abs(rv.getScaleX() - (float) renderW / vw) < 0.01f
                && Math.abs(rv.getScaleY() - scaleY) < 0.01f;
        boolean tyOk = Math.abs(rv.getTranslationY() - expectedTy) < 2f;
        return scaleOk && tyOk;
    }

    /**
     * Uses the laid-out width, or the measured width before the first layout.
     */
    private static int containerWidth(DJXPlayerView player) {
        return player.getWidth() > 0 ? player.getWidth() : player.getMeasuredWidth();
    }

    private static int containerHeight(DJXPlayerView player) {
        return player.getHeight() > 0 ? player.getHeight() : player.getMeasuredHeight();
    }

    /**
     * Tries three sources in order: the player's own size, a VideoM stored under the media-source
     * tag, then the private mVideoSize field. Returns null if none has a positive width and
     * height.
     */
    private static int[] resolveVideoSize(DJXPlayerView player) {
        int[] size = player.getVideoSize();
        if (isValidSize(size)) {
            return size;
        }
        Object tag = player.getTag(com.pangle.cn.pangrowth.djx.sdk.lite.R.id.djx_id_tt_player__media_source);
        if (tag instanceof VideoM) {
            VideoM videoM = (VideoM) tag;
            if (videoM.getWidth() > 0 && videoM.getHeight() > 0) {
                return new int[]{videoM.getWidth(), videoM.getHeight()};
            }
        }
        return readVideoSizeField(player);
    }

    private static int[] readVideoSizeField(DJXPlayerView player) {
        try {
            // The field is looked up by name, so if it is not found the method logs and returns
            // null.
            Field f = DJXPlayerView.class.getDeclaredField("mVideoSize");
            f.setAccessible(true);
            Object value = f.get(player);
            if (value instanceof int[] && isValidSize((int[]) value)) {
                return (int[]) value;
            }
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "read mVideoSize failed", e);
        }
        return null;
    }

    private static boolean isValidSize(int[] size) {
        // Needs at least two entries, with both the first and the second positive.
        return size != null && size.length >= 2 && size[0] > 0 && size[1] > 0;
    }

    /**
     * Fits the video inside the container. For example, container 1000x2000 and video 2000x1000
     * give ratio 2 > 0.5, so the result is {1000, 500}. A 500x2000 video gives ratio 0.25, so the
     * result is {round(2000*0.25), 2000} = {500, 2000}.
     */
    private static int[] fitCenterSize(int containerW, int containerH, int videoW, int videoH) {
        float videoRatio = (float) videoW / (float) videoH;
        float containerRatio = (float) containerW / (float) containerH;
        if (videoRatio > containerRatio) {
            return new int[]{containerW, Math.round(containerW / videoRatio)};
        }
        return new int[]{Math.round(containerH * videoRatio), containerH};
    }

    /**
     * Keeps existing FrameLayout params and replaces params of any other type. Margins are zeroed
     * so that center gravity places the view in the middle of its parent.
     */
    private static void applyRenderLayout(View rv, int width, int height) {
        ViewGroup.LayoutParams lp = rv.getLayoutParams();
        FrameLayout.LayoutParams flp;
        if (lp instanceof FrameLayout.LayoutParams) {
            flp = (FrameLayout.LayoutParams) lp;
        } else {
            flp = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
        }
        flp.width = width;
        flp.height = height;
        flp.gravity = Gravity.CENTER;
        flp.setMargins(0, 0, 0, 0);
        rv.setLayoutParams(flp);
    }

    /**
     * Returns null when the field is missing or holds something other than an IVideoRender, and
     * fixPlayer treats that as not ready.
     */
    private static IVideoRender renderView(DJXPlayerView player) {
        try {
            Field f = DJXPlayerView.class.getDeclaredField("mRenderView");
            f.setAccessible(true);
            Object value = f.get(player);
            return value instanceof IVideoRender ? (IVideoRender) value : null;
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "read mRenderView failed", e);
            return null;
        }
    }
}
