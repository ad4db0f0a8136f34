/*
 * Pure geometry for dragging a crop rectangle. hitTest maps a touch point to a drag target,
 * resizeFlags turns that target into the sides that move, and minSelectionSize gives the smallest
 * allowed selection. Sizes are set in screen points and divided by the zoom scale to get image
 * units, so grab areas look the same on screen at any zoom. hitTest checks corners first, then the
 * top and bottom edges, then the left and right edges, and finally the interior for MOVE.
 */
package com.elteren.patternimport;

import android.graphics.PointF;
import android.graphics.RectF;

/** Pure geometry helpers for legend-crop touch handling. */
final class PatternImportLegendCropInteraction {
    enum DragTarget {
        NONE, MOVE,
        CORNER_TOP_LEFT, CORNER_TOP_RIGHT, CORNER_BOTTOM_LEFT, CORNER_BOTTOM_RIGHT,
        EDGE_TOP, EDGE_BOTTOM, EDGE_LEFT, EDGE_RIGHT
    }

    /**
     * Marks which sides of the selection follow the drag; a corner sets two flags and an edge sets
     * one.
     */
    static final class ResizeFlags {
        final boolean left;
        final boolean right;
        final boolean top;
        final boolean bottom;

        ResizeFlags(boolean left, boolean right, boolean top, boolean bottom) {
            this.left = left;
            this.right = right;
            this.top = top;
            this.bottom = bottom;
        }
    }

    static final float NATIVE_BORDER_WIDTH = 5f;
    static final float NATIVE_BULGE_DEPTH = 8f;
    static final float NATIVE_BULGE_SPAN = 20f;
    static final float NATIVE_BULGE_BAR_THICKNESS = 4f;
    static final float NATIVE_CORNER_BULGE_RADIUS = 10f;
    /**
     * Minimum selection side in screen points; converted to image units by minSelectionSize.
     */
    static final float MIN_SELECTION_SCREEN_PT = 10f;
    /**
     * Grab radius around corners and edges, in screen points.
     */
    static final float HANDLE_HIT_RADIUS = 20f;

    private PatternImportLegendCropInteraction() {}

    static float minSelectionSize(float zoomScale) {
        // Example: zoom 2 gives 10 / 2 = 5 image units. The zoom is clamped to at least 0.0001, so
        // a zero or negative scale cannot divide by zero.
        return MIN_SELECTION_SCREEN_PT / Math.max(zoomScale, 0.0001f);
    }

    static DragTarget hitTest(PointF p, RectF sel, float zoomScale) {
        // A selection 1 unit wide or tall, or smaller, cannot be grabbed, so any touch returns
        // NONE.
        if (sel.width() <= 1 || sel.height() <= 1) {
            return DragTarget.NONE;
        }
        // Example: zoom 0.5 gives 20 / 0.5 = 40 image units of grab radius.
        float hit = HANDLE_HIT_RADIUS / Math.max(zoomScale, 0.0001f);
        float l = sel.left;
        float t = sel.top;
        float r = sel.right;
        float b = sel.bottom;
        // Corners are checked in the order TL, TR, BL, BR; if a small rectangle puts a point near
        // two corners, the earlier one in this order wins.
        if (near(p, l, t, hit)) {
            return DragTarget.CORNER_TOP_LEFT;
        }
        if (near(p, r, t, hit)) {
            return DragTarget.CORNER_TOP_RIGHT;
        }
        if (near(p, l, b, hit)) {
            return DragTarget.CORNER_BOTTOM_LEFT;
        }
        if (near(p, r, b, hit)) {
            return DragTarget.CORNER_BOTTOM_RIGHT;
        }
        DragTarget horizontalEdge = hitHorizontalEdge(p, t, b, l, r, hit);
        if (horizontalEdge != null) {
            return horizontalEdge;
        }
        DragTarget verticalEdge = hitVerticalEdge(p, l, r, t, b, hit);
        if (verticalEdge != null) {
            return verticalEdge;
        }
        if (contains(p, sel)) {
            return DragTarget.MOVE;
        }
        return DragTarget.NONE;
    }

    /**
     * Returns null for NONE and MOVE, so callers must handle null before reading the flags.
     */
    static ResizeFlags resizeFlags(DragTarget target) {
        switch (target) {
            case CORNER_TOP_LEFT:
                return new ResizeFlags(true, false, true, false);
            case CORNER_TOP_RIGHT:
                return new ResizeFlags(false, true, true, false);
            case CORNER_BOTTOM_LEFT:
                return new ResizeFlags(true, false, false, true);
            case CORNER_BOTTOM_RIGHT:
                return new ResizeFlags(false, true, false, true);
            case EDGE_TOP:
                return new ResizeFlags(false, false, true, false);
            case EDGE_BOTTOM:
                return new ResizeFlags(false, false, false, true);
            case EDGE_LEFT:
                return new ResizeFlags(true, false, false, false);
            case EDGE_RIGHT:
                return new ResizeFlags(false, true, false, false);
            default:
                return null;
        }
    }

    static boolean contains(PointF p, RectF sel) {
        // Bounds are inclusive, so a point exactly on an edge counts as inside.
        return p.x >= sel.left && p.x <= sel.right && p.y >= sel.top && p.y <= sel.bottom;
    }

    private static boolean near(PointF p, float x, float y, float radius) {
        // Uses Euclidean distance with a strict comparison, so a point exactly one radius away is
        // not a hit.
        return Math.hypot(p.x - x, p.y - y) < radius;
    }

    /**
     * Only points within the horizontal span count. When the rectangle is shorter than twice the
     * radius both edges can hit, and the nearer one wins. Example: top 0, bottom 30, hit 20, y 14
     * gives dTop 14 and dBottom 16, so EDGE_TOP; a tie also goes to top.
     */
    private static DragTarget hitHorizontalEdge(PointF p, float top, float bottom, float left, float right, float hit) {
        if (p.x < left || p.x > right) {
            return null;
        }
        float dTop = Math.abs(p.y - top);
        float dBottom = Math.abs(p.y - bottom);
        boolean hitTop = dTop < hit;
        boolean hitBottom = dBottom < hit;
        if (!hitTop && !hitBottom) {
            return null;
        }
        if (hitTop && hitBottom) {
            return dTop <= dBottom ? DragTarget.EDGE_TOP : DragTarget.EDGE_BOTTOM;
        }
        return hitTop ? DragTarget.EDGE_TOP : DragTarget.EDGE_BOTTOM;
    }

    /**
     * Mirrors hitHorizontalEdge on the other axis; when both sides are in reach the nearer wins,
     * and a tie goes to EDGE_LEFT.
     */
    private static DragTarget hitVerticalEdge(PointF p, float left, float right, float top, float bottom, float hit) {
        if (p.y < top || p.y > bottom) {
            return null;
        }
        float dLeft = Math.abs(p.x - left);
        float dRight = Math.abs(p.x - right);
        boolean hitLeft = dLeft < hit;
        boolean hitRight = dRight < hit;
        if (!hitLeft && !hitRight) {
            return null;
        }
        if (hitLeft && hitRight) {
            return dLeft <= dRight ? DragTarget.EDGE_LEFT : DragTarget.EDGE_RIGHT;
        }
        return hitLeft ? DragTarget.EDGE_LEFT : DragTarget.EDGE_RIGHT;
    }
}
