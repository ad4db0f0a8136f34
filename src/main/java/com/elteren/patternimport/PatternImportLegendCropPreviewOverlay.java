/*
 * Shows a bitmap in a floating, draggable card above a parent ViewGroup, with a title header and
 * an image viewport whose content can be pinch-zoomed, double-tapped and panned. show() builds the
 * card, sizes and places it from the bitmap aspect and an optional saved layout, then posts a pass
 * that repositions the default frame and clamps it once the parent has real dimensions. The image
 * lives in zoomHost, whose size is the viewport height fit times imageZoom, and panning moves it
 * by translation. Dragging the header moves the frame through its layout margins. When a drag,
 * scale gesture, double tap or image touch ends, the frame centre (as fractions of the parent),
 * zoom and pan go to the LayoutListener, and passing those values back as a saved layout restores
 * the same view.
 */
package com.elteren.patternimport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/** 可缩放/平移的浮动预览；图像层独立缩放 */
final class PatternImportLegendCropPreviewOverlay extends FrameLayout {
    /**
     * Called with the frame centre as fractions of the parent size plus zoom and pan; these are
     * the same fields the constructor and defaultFrameOrigin read back from a saved layout.
     */
    interface LayoutListener {
        void onLayoutChanged(PatternImportLegendCropLocalStore.PreviewOverlayLayout layout);
    }

    /**
     * Zoom multipliers on top of the fit-to-viewport-height size; setImageZoom keeps gesture zoom
     * within 0.3 to 6.0 and a reset returns to 1.0.
     */
    private static final float BASELINE_IMAGE_ZOOM = 1.0f;
    private static final float MIN_IMAGE_ZOOM = 0.3f;
    private static final float MAX_IMAGE_ZOOM = 6.0f;

    /**
     * The bitmap after PatternImportLegendBitmapGuard.ensureCanvasSafe; it is what the ImageView
     * shows and what updateHostLayout and repositionDefaultFrameIfNeeded measure.
     */
    private final Bitmap bitmap;
    private final ImageView imageView;
    private final FrameLayout imageViewport;
    /** 缩放容器：先按 viewport 高度适配，再 × imageZoom */
    private final FrameLayout zoomHost;
    /**
     * Pan values are pixel translations of zoomHost from its top-left placement; they are not
     * clamped, so the image can be moved partly or fully out of the viewport, which clips it.
     */
    private float imageZoom = BASELINE_IMAGE_ZOOM;
    private float panX;
    private float panY;

    /** viewport 尺寸变化后由布局监听 post 重算 zoomHost */
    private int viewportW;
    private int viewportH;
    /**
     * Base zoomHost size at zoom 1.0; both stay 0 until the viewport is first laid out, and
     * applyZoomTransform turns 0 into a 1 px host meanwhile.
     */
    private int hostW;
    private int hostH;

    /**
     * True between onScaleBegin and onScaleEnd; while set, the viewport listener skips
     * single-finger panning.
     */
    private boolean scaleInProgress;
    /**
     * Pan anchor: touch point and pan values when the current one-finger pan began, refreshed on
     * ACTION_DOWN and when one of several pointers lifts.
     */
    private float touchStartX;
    private float touchStartY;
    private float panStartX;
    private float panStartY;
    /**
     * Drag anchor in raw screen coordinates plus the frame margins at ACTION_DOWN; raw coordinates
     * are needed because the touched header moves with the frame, so its local coordinates would
     * shift mid-drag.
     */
    private float dragStartX;
    private float dragStartY;
    private float frameStartX;
    private float frameStartY;

    private final LayoutListener layoutListener;

    private PatternImportLegendCropPreviewOverlay(Context context, Bitmap sourceBitmap, String title,
            PatternImportLegendCropLocalStore.PreviewOverlayLayout saved, LayoutListener listener) {
        super(context);
        bitmap = PatternImportLegendBitmapGuard.ensureCanvasSafe(sourceBitmap);
        layoutListener = listener;
        // Saved zoom and pan are stored now but only take visible effect after show's posted
        // applyRestoredImageTransform and the viewport's first layout.
        if (saved != null) {
            imageZoom = saved.imageZoom;
            panX = saved.imagePanX;
            panY = saved.imagePanY;
        }
        setClipChildren(true);
        PatternImportRefineTheme.applyFloatingPanelStyle(
                this, context, PatternImportRefineTheme.cardBackground(context), 12f);

        View header = buildHeader(context, title);
        imageViewport = new FrameLayout(context);
        imageViewport.setClipChildren(true);
        imageViewport.setBackgroundColor(PatternImportRefineTheme.controlOnCard(context));

        zoomHost = new FrameLayout(context);
        imageView = new ImageView(context);
        imageView.setImageBitmap(bitmap);
        // FIT_XY stretches the bitmap over zoomHost; the aspect is still kept because
        // updateHostLayout derives the host width from the height using the bitmap ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        zoomHost.addView(imageView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        imageViewport.addView(zoomHost, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START));

        int headerH = context.getResources()
                .getDimensionPixelSize(R.dimen.pattern_import_legend_crop_preview_header_height);
        addView(header, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, headerH));
        FrameLayout.LayoutParams viewportLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // The viewport fills the card below the header; its top margin equals the header height so
        // the two never overlap.
        viewportLp.topMargin = headerH;
        addView(imageViewport, viewportLp);

        // Only a real size change triggers a re-fit, since viewportW and viewportH are updated
        // inside updateHostLayout.
        imageViewport.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orW, ob) -> {
            int w = r - l;
            int h = b - t;
            if (w != viewportW || h != viewportH) {
                // Posted so zoomHost's new layout params are set after the current layout pass
                // rather than from inside it.
                v.post(() -> updateHostLayout(w, h));
            }
        });

        attachImageGestures(context);
    }

    static PatternImportLegendCropPreviewOverlay show(ViewGroup parent, Bitmap bitmap, String title) {
        return show(parent, bitmap, title, null, null);
    }

    static PatternImportLegendCropPreviewOverlay show(ViewGroup parent, Bitmap bitmap, String title,
            PatternImportLegendCropLocalStore.PreviewOverlayLayout savedLayout,
            LayoutListener listener) {
        // Iterates backwards so removing a child does not shift indices still to visit; any
        // overlay of this class already in the parent is removed, leaving only the new one.
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            View child = parent.getChildAt(i);
            if (child instanceof PatternImportLegendCropPreviewOverlay) {
                parent.removeViewAt(i);
            }
        }
        PatternImportLegendCropPreviewOverlay view =
                new PatternImportLegendCropPreviewOverlay(parent.getContext(), bitmap, title,
                        savedLayout, listener);
        // Initial size and position may be computed while the parent still reports zero size; the
        // posted pass below corrects that.
        FrameLayout.LayoutParams lp = initialLayoutParams(parent, bitmap, savedLayout);
        view.setLayoutParams(lp);
        parent.setClipChildren(false);
        parent.setClipToPadding(false);
        parent.addView(view);
        view.bringToFront();
        // Runs after the parent is laid out, so default placement and clamping use real parent
        // dimensions.
        view.post(() -> {
            view.repositionDefaultFrameIfNeeded(savedLayout);
            view.applyRestoredImageTransform();
        });
        return view;
    }

    private static FrameLayout.LayoutParams initialLayoutParams(ViewGroup parent, Bitmap bitmap,
            PatternImportLegendCropLocalStore.PreviewOverlayLayout saved) {
        int[] size = computeFrameSize(parent, bitmap.getWidth(), bitmap.getHeight());
        int[] origin = defaultFrameOrigin(parent, size[0], size[1], saved);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size[0], size[1]);
        // Negative origins, e.g. a saved centre near the left edge, are floored at 0 here; the
        // posted clampFrame later enforces the 8 dp edge margin.
        lp.leftMargin = Math.max(0, origin[0]);
        lp.topMargin = Math.max(0, origin[1]);
        return lp;
    }

    private static int[] defaultFrameOrigin(ViewGroup parent, int frameW, int frameH,
            PatternImportLegendCropLocalStore.PreviewOverlayLayout saved) {
        // A saved centre is turned back into a top-left origin; e.g. centerXNorm 0.3 in a 1000 px
        // parent with a 400 px frame gives 300 − 200 = 100.
        if (saved != null && parent.getWidth() > 0 && parent.getHeight() > 0) {
            return new int[]{
                    Math.round(saved.centerXNorm * parent.getWidth() - frameW / 2f),
                    Math.round(saved.centerYNorm * parent.getHeight() - frameH / 2f)};
        }
        // Without a usable saved layout the frame is centred horizontally (x 0 if the parent has
        // no width yet) and placed below the parent's top padding plus 44 dp and 96 dp.
        return new int[]{
                parent.getWidth() > 0 ? (parent.getWidth() - frameW) / 2 : 0,
                parent.getPaddingTop()
                        + dp(parent, 44f)
                        + dp(parent, 96f)};
    }

    private void repositionDefaultFrameIfNeeded(
            PatternImportLegendCropLocalStore.PreviewOverlayLayout saved) {
        // A restored frame keeps its saved position; only the default placement is recomputed once
        // the parent is measured.
        if (saved != null) {
            return;
        }
        ViewGroup parent = (ViewGroup) getParent();
        if (parent == null || parent.getWidth() <= 0) {
            return;
        }
        int[] size = computeFrameSize(parent, bitmap.getWidth(), bitmap.getHeight());
        int[] origin = defaultFrameOrigin(parent, size[0], size[1], null);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        // Layout params are rewritten only when size or origin changed, avoiding a redundant
        // layout request.
        if (lp.width != size[0] || lp.height != size[1]
                || lp.leftMargin != Math.max(0, origin[0])
                || lp.topMargin != Math.max(0, origin[1])) {
            lp.width = size[0];
            lp.height = size[1];
            lp.leftMargin = Math.max(0, origin[0]);
            lp.topMargin = Math.max(0, origin[1]);
            setLayoutParams(lp);
        }
    }

    /** 宽屏下限制卡片宽度（约 78%）；图像高度限制在父容器一半以内 */
    static int[] computeFrameSize(ViewGroup parent, int bitmapWidth, int bitmapHeight) {
        parent.getContext();
        int minW = parent.getResources()
                .getDimensionPixelSize(R.dimen.pattern_import_legend_crop_preview_min_width);
        int screenMargin = dp(parent, 32f);
        // E.g. a 1000 px wide parent with dp(32) = 64 px and minW 300: maxW 936, 78% gives 780, so
        // frameW is 780; on a narrow parent minW wins.
        int maxW = Math.max(minW, parent.getWidth() - screenMargin);
        int wideCap = Math.min(maxW, Math.max(minW, Math.round(parent.getWidth() * 0.78f)));
        int frameW = Math.max(minW, Math.min(maxW, wideCap));

        // Non-positive bitmap dimensions fall back to a 16:10 aspect, and the 0.05 floor keeps the
        // height from exploding for extremely narrow bitmaps.
        float aspect = bitmapWidth > 0 && bitmapHeight > 0
                ? (float) bitmapWidth / bitmapHeight
                : 16f / 10f;
        int minImageH = parent.getResources()
                .getDimensionPixelSize(R.dimen.pattern_import_legend_crop_preview_min_image_height);
        int headerH = parent.getResources()
                .getDimensionPixelSize(R.dimen.pattern_import_legend_crop_preview_header_height);
        // maxImageH is never below minImageH, so the clamp below is always well-formed; e.g.
        // parent height 2000 and header 100 give 900, so a 780 px wide 2:1 image is 390 tall and
        // frameH 490.
        int maxImageH = Math.max(minImageH, Math.round(parent.getHeight() * 0.5f) - headerH);
        int imageH = Math.round(frameW / Math.max(aspect, 0.05f));
        imageH = Math.min(Math.max(minImageH, imageH), maxImageH);
        int frameH = headerH + imageH;
        return new int[]{frameW, frameH};
    }

    private void applyRestoredImageTransform() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
            // Re-clamps the current margins so a restored frame that no longer fits the parent is
            // pulled back inside.
            clampFrame(parent, lp.leftMargin, lp.topMargin);
        }
        applyZoomTransform();
    }

    private void updateHostLayout(int w, int h) {
        if (bitmap == null || w <= 0 || h <= 0) {
            return;
        }
        viewportW = w;
        viewportH = h;
        // Fits the host to the viewport height keeping the bitmap ratio; e.g. a 400×200 bitmap in
        // a 300 px tall viewport gives fitScale 1.5 and a 600×300 host.
        float fitScale = (float) h / bitmap.getHeight();
        hostW = Math.max(1, Math.round(bitmap.getWidth() * fitScale));
        hostH = h;
        applyZoomTransform();
    }

    /** 基准尺寸 × imageZoom，左上对齐后再应用平移，可平移到框外 */
    private void applyZoomTransform() {
        // Continuing the example, zoom 2.0 makes zoomHost 1200×600, then pan is reapplied as
        // translation.
        int zw = Math.max(1, Math.round(hostW * imageZoom));
        int zh = Math.max(1, Math.round(hostH * imageZoom));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(zw, zh, Gravity.TOP | Gravity.START);
        zoomHost.setLayoutParams(lp);
        zoomHost.setTranslationX(panX);
        zoomHost.setTranslationY(panY);
    }

    private View buildHeader(Context context, String title) {
        FrameLayout header = new FrameLayout(context);
        float radius = PatternImportRefineTheme.dp(context, 12f);
        GradientDrawable bg = PatternImportRefineTheme.roundedRect(
                context, PatternImportRefineTheme.controlOnPage(context), 12f);
        // Radii run top-left, top-right, bottom-right, bottom-left, each as an x,y pair, so only
        // the top corners are rounded to match the card.
        bg.setCornerRadii(new float[]{
                radius, radius, radius, radius, 0f, 0f, 0f, 0f
        });
        PatternImportRefineTheme.applyControlBackground(header, bg);

        TextView titleView = new TextView(context);
        PatternImportRefineUIComponents.clearTextViewBackground(titleView);
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(PatternImportRefineTheme.textSecondary(context));
        FrameLayout.LayoutParams titleLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        titleLp.gravity = Gravity.CENTER_VERTICAL;
        titleLp.leftMargin = dp(context, 14f);
        header.addView(titleView, titleLp);

        TextView close = new TextView(context);
        PatternImportRefineUIComponents.clearTextViewBackground(close);
        close.setText("✕");
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        close.setTypeface(Typeface.DEFAULT_BOLD);
        close.setTextColor(PatternImportRefineTheme.textSecondary(context));
        close.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(
                dp(context, 36f), dp(context, 36f));
        closeLp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        closeLp.rightMargin = dp(context, 6f);
        // Closing detaches the overlay from its parent without calling persistLayout.
        close.setOnClickListener(v -> ((ViewGroup) getParent()).removeView(this));
        header.addView(close, closeLp);

        // The header is the drag handle for moving the whole card.
        header.setOnTouchListener(this::handleWindowDrag);
        return header;
    }

    private void attachImageGestures(Context context) {
        ScaleGestureDetector scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        scaleInProgress = true;
                        return true;
                    }

                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        setImageZoom(imageZoom * detector.getScaleFactor());
                        return true;
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {
                        scaleInProgress = false;
                        persistLayout();
                    }
                });
        GestureDetector tapDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        // Double tap toggles: above 1.05 it resets zoom and pan to baseline;
                        // otherwise it zooms to 2.5 while keeping the current pan.
                        if (imageZoom > 1.05f) {
                            resetImagePanAndZoom();
                        } else {
                            setImageZoom(Math.min(2.5f, MAX_IMAGE_ZOOM));
                        }
                        persistLayout();
                        return true;
                    }
                });
        imageViewport.setOnTouchListener((v, event) -> {
            // Both detectors see every event before the pan logic so pinch and double tap are
            // recognised alongside it.
            scaleDetector.onTouchEvent(event);
            tapDetector.onTouchEvent(event);
            // During a pinch or while several pointers are down, panning is suspended and the
            // event is consumed.
            if (scaleInProgress || event.getPointerCount() > 1) {
                if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                    // When a pointer lifts, the pan is re-anchored to the pointer that stays
                    // (index 1 if index 0 lifted, else 0), so resuming one-finger panning does not
                    // jump.
                    int keep = event.getActionIndex() == 0 ? 1 : 0;
                    touchStartX = event.getX(keep);
                    touchStartY = event.getY(keep);
                    panStartX = panX;
                    panStartY = panY;
                }
                return true;
            }
            // Single-finger path: pan, and persist the layout when the touch sequence ends or is
            // cancelled.
            boolean handled = handleImagePan(event);
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                persistLayout();
            }
            return handled;
        });
    }

    private void setImageZoom(float z) {
        // Clamps to 0.3–6.0; e.g. pinching with scale factor 3 from zoom 4 yields 6.0, not 12.
        imageZoom = Math.max(MIN_IMAGE_ZOOM, Math.min(MAX_IMAGE_ZOOM, z));
        applyZoomTransform();
    }

    private void resetImagePanAndZoom() {
        imageZoom = BASELINE_IMAGE_ZOOM;
        panX = 0f;
        panY = 0f;
        applyZoomTransform();
    }

    private boolean handleImagePan(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getX();
                touchStartY = event.getY();
                panStartX = panX;
                panStartY = panY;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Pan is the start pan plus finger travel in viewport coordinates; the viewport
                // itself stays still, so local coordinates are stable.
                panX = panStartX + (event.getX() - touchStartX);
                panY = panStartY + (event.getY() - touchStartY);
                zoomHost.setTranslationX(panX);
                zoomHost.setTranslationY(panY);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return true;
            default:
                return false;
        }
    }

    private boolean handleWindowDrag(View v, MotionEvent event) {
        ViewGroup parent = (ViewGroup) getParent();
        // A detached overlay ignores header touches.
        if (parent == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragStartX = event.getRawX();
                dragStartY = event.getRawY();
                FrameLayout.LayoutParams startLp = (FrameLayout.LayoutParams) getLayoutParams();
                frameStartX = startLp.leftMargin;
                frameStartY = startLp.topMargin;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Margins move by the raw finger travel and clampFrame keeps the frame inside the
                // parent on every move.
                int dx = Math.round(event.getRawX() - dragStartX);
                int dy = Math.round(event.getRawY() - dragStartY);
                clampFrame(parent,
                        Math.round(frameStartX + dx),
                        Math.round(frameStartY + dy));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                persistLayout();
                return true;
            default:
                return false;
        }
    }

    private void persistLayout() {
        if (layoutListener == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) getParent();
        // Skipped with no listener or an unmeasured parent, which also keeps currentLayout from
        // dividing by zero.
        if (parent == null || parent.getWidth() <= 0 || parent.getHeight() <= 0) {
            return;
        }
        layoutListener.onLayoutChanged(currentLayout(parent));
    }

    private PatternImportLegendCropLocalStore.PreviewOverlayLayout currentLayout(ViewGroup parent) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        // Normalised centre; e.g. leftMargin 100 and width 400 in a 1000 px parent give cx 0.3.
        float cx = (lp.leftMargin + getWidth() / 2f) / parent.getWidth();
        float cy = (lp.topMargin + getHeight() / 2f) / parent.getHeight();
        return new PatternImportLegendCropLocalStore.PreviewOverlayLayout(
                cx, cy, imageZoom, panX, panY);
    }

    private void clampFrame(ViewGroup parent, int x, int y) {
        // Keeps x within an 8 dp margin of both sides and y between max(20 dp, top padding) and
        // the bottom padding minus 8 dp; a frame taller than that band is pinned to the top limit.
        int margin = dp(getContext(), 8f);
        int topLimit = Math.max(dp(getContext(), 20f), parent.getPaddingTop());
        int bottomLimit = parent.getHeight() - parent.getPaddingBottom() - margin;
        int maxX = parent.getWidth() - getWidth() - margin;
        x = Math.max(margin, Math.min(x, maxX));
        int maxY = bottomLimit - getHeight();
        if (maxY < topLimit) {
            y = topLimit;
        } else {
            y = Math.max(topLimit, Math.min(y, maxY));
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        lp.leftMargin = x;
        lp.topMargin = y;
        setLayoutParams(lp);
    }

    /**
     * Converts dp to pixels via the theme helper using the view's context.
     */
    private static int dp(View view, float value) {
        return PatternImportRefineTheme.dp(view.getContext(), value);
    }

    private static int dp(Context context, float value) {
        return PatternImportRefineTheme.dp(context, value);
    }
}
