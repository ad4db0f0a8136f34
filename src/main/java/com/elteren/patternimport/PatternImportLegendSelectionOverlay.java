/*
 * Draws the frame of a selection box: a white rectangle border plus small white handles at the
 * middle of each edge and at each corner, all outlined in translucent black. Every size is divided
 * by renderScale, so at scale 2 each width and length is halved in view units. Drawing can be
 * clipped to bounds given through setImageClipBounds. Both setters redraw only when their value
 * actually changes, and onDraw draws the border first, then the handles.
 */
package com.elteren.patternimport;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

final class PatternImportLegendSelectionOverlay extends View {

    /**
     * Divisor for every stroke width and handle size; it stays at or above 0.0001 so the divisions
     * remain finite.
     */
    private float renderScale = 1f;
    private final RectF clipBounds = new RectF();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    PatternImportLegendSelectionOverlay(Context context) {
        super(context);
        // Makes sure onDraw is called for this view.
        setWillNotDraw(false);
        PatternImportRefineUIComponents.clearContainerBackground(this);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.argb(217, 255, 255, 255));

        fillPaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.argb(89, 0, 0, 0));
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    void setRenderScale(float value) {
        // Zero or negative values are clamped to 0.0001. Changes of 0.0001 or less are ignored and
        // trigger no redraw.
        float safeScale = Math.max(value, 0.0001f);
        if (Math.abs(safeScale - renderScale) > 0.0001f) {
            renderScale = safeScale;
            invalidate();
        }
    }

    void setImageClipBounds(RectF bounds) {
        // Bounds at most one pixel wide or tall switch clipping off. The rectangle is copied into
        // clipBounds, so later changes to the caller's RectF have no effect until it is set again.
        if (bounds == null || bounds.width() <= 1f || bounds.height() <= 1f) {
            if (!clipBounds.isEmpty()) {
                clipBounds.setEmpty();
                invalidate();
            }
            return;
        }
        if (!clipBounds.equals(bounds)) {
            clipBounds.set(bounds);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn while the view is one pixel or smaller in either dimension.
        if (getWidth() <= 1 || getHeight() <= 1) {
            return;
        }
        float scale = Math.max(renderScale, 0.0001f);
        boolean clipped = false;
        if (!clipBounds.isEmpty()) {
            canvas.save();
            // The clip bounds are in the parent's coordinates. Subtracting the view's position and
            // translation moves them into this view's local space: a left bound of 100 with left
            // 80 and translationX 5 becomes 15.
            canvas.clipRect(
                    clipBounds.left - getLeft() - getTranslationX(),
                    clipBounds.top - getTop() - getTranslationY(),
                    clipBounds.right - getLeft() - getTranslationX(),
                    clipBounds.bottom - getTop() - getTranslationY());
            clipped = true;
        }

        drawBorder(canvas, scale);
        drawBulgeHandles(canvas, scale);
        if (clipped) {
            canvas.restore();
        }
    }

    private void drawBorder(Canvas canvas, float scale) {
        // The border width is 5 divided by scale, and the rectangle is inset by half that width so
        // the whole stroke stays inside the view. At scale 2 the width is 2.5 and the inset 1.25.
        float strokeWidth = 5f / scale;
        borderPaint.setStrokeWidth(strokeWidth);
        float inset = strokeWidth / 2f;
        canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, borderPaint);
    }

    private void drawBulgeHandles(Canvas canvas, float scale) {
        float bulgeLength = 20f / scale;
        float bulgeThickness = 4f / scale;
        float bulgeHeight = 8f / scale;
        float cornerRadius = 10f / scale;
        // The handle outline is never thinner than 1.2 units, however large the scale.
        float strokeWidth = Math.max(1.2f, 1.6f / scale);
        strokePaint.setStrokeWidth(strokeWidth);

        // The handles shrink as scale grows. From scale 8 upward bulgeHeight is 1 or less, so
        // neither edge nor corner handles are drawn, only the border.
        if (bulgeLength <= 2f || bulgeHeight <= 1f || bulgeThickness <= 0.5f) {
            return;
        }

        float width = getWidth();
        float height = getHeight();
        float centerX = width / 2f;
        float centerY = height / 2f;

        // Each edge handle is centred on an edge midpoint, and the side index picks which way its
        // curve bulges.
        drawEdgeBulge(canvas, centerX, 0f, bulgeLength, bulgeThickness, bulgeHeight, strokeWidth, 0);
        drawEdgeBulge(canvas, centerX, height, bulgeLength, bulgeThickness, bulgeHeight, strokeWidth, 1);
        drawEdgeBulge(canvas, 0f, centerY, bulgeLength, bulgeThickness, bulgeHeight, strokeWidth, 2);
        drawEdgeBulge(canvas, width, centerY, bulgeLength, bulgeThickness, bulgeHeight, strokeWidth, 3);

        drawCornerBulge(canvas, 0f, 0f, cornerRadius, strokeWidth, 0);
        drawCornerBulge(canvas, width, 0f, cornerRadius, strokeWidth, 1);
        drawCornerBulge(canvas, 0f, height, cornerRadius, strokeWidth, 2);
        drawCornerBulge(canvas, width, height, cornerRadius, strokeWidth, 3);
    }

    // side: 0 = top, 1 = bottom, 2 = left, 3 = right; the curved side bulges outward
    private void drawEdgeBulge(
            Canvas canvas,
            float cx,
            float cy,
            float length,
            float thickness,
            float bulge,
            float strokeWidth,
            int side) {
        // Each handle is a thin bar straddling the edge line, with half its thickness on each
        // side. Its outer side is a quadratic curve whose control point lies bulge units beyond
        // that side; for the top side the control point is at cy - halfThickness - bulge.
        float halfThickness = thickness / 2f;
        float halfLength = length / 2f;
        path.reset();
        switch (side) {
            case 0:
                path.moveTo(cx - halfLength, cy + halfThickness);
                path.lineTo(cx + halfLength, cy + halfThickness);
                path.lineTo(cx + halfLength, cy - halfThickness);
                path.quadTo(cx, cy - halfThickness - bulge, cx - halfLength, cy - halfThickness);
                break;
            case 1:
                path.moveTo(cx - halfLength, cy - halfThickness);
                path.lineTo(cx + halfLength, cy - halfThickness);
                path.lineTo(cx + halfLength, cy + halfThickness);
                path.quadTo(cx, cy + halfThickness + bulge, cx - halfLength, cy + halfThickness);
                break;
            case 2:
                path.moveTo(cx + halfThickness, cy - halfLength);
                path.lineTo(cx + halfThickness, cy + halfLength);
                path.lineTo(cx - halfThickness, cy + halfLength);
                path.quadTo(cx - halfThickness - bulge, cy, cx - halfThickness, cy - halfLength);
                break;
            default:
                path.moveTo(cx - halfThickness, cy - halfLength);
                path.lineTo(cx - halfThickness, cy + halfLength);
                path.lineTo(cx + halfThickness, cy + halfLength);
                path.quadTo(cx + halfThickness + bulge, cy, cx + halfThickness, cy - halfLength);
                break;
        }
        // Closing the path joins the curve's end back to the start, so the fill and the outline
        // follow the full shape. The fill is drawn before the outline so the outline stays on top.
        path.close();
        canvas.drawPath(path, fillPaint);
        canvas.drawPath(path, strokePaint);
    }

    private void drawCornerBulge(
            Canvas canvas,
            float cx,
            float cy,
            float radius,
            float strokeWidth,
            int corner) {
        // The corner radius is 10 divided by scale, so corners would vanish from scale 10 upward;
        // the size check in drawBulgeHandles already stops them from scale 8.
        if (radius <= 1f) {
            return;
        }
        path.reset();
        // Each corner shape starts at the corner point, and arcTo with forceMoveTo false draws a
        // straight line to the arc start, then a 90-degree arc around the corner. Android measures
        // angles clockwise from the positive x axis, so 180 to 270 covers the quadrant up and to
        // the left of the top-left corner. The path is left open: the fill closes it into a
        // quarter disc, while the outline traces only the line and the arc.
        path.moveTo(cx, cy);
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        switch (corner) {
            case 0:
                path.arcTo(oval, 180f, 90f, false);
                break;
            case 1:
                path.arcTo(oval, 270f, 90f, false);
                break;
            case 2:
                path.arcTo(oval, 90f, -90f, false);
                break;
            default:
                path.arcTo(oval, 180f, -90f, false);
                break;
        }
        canvas.drawPath(path, fillPaint);
        canvas.drawPath(path, strokePaint);
    }
}
