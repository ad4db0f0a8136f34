/*
 * Turns raw MotionEvents into a two-finger pinch measured by the distance between pointers 0 and 1
 * and anchored at their midpoint. A pinch starts when a second pointer lands, with a nonzero span.
 * Each later move reports the view scale read at the start, multiplied by the current span divided
 * by the starting span. It ends when the last finger lifts or the gesture is cancelled. The
 * Callback receives begin, update and end, and supplies the current view scale.
 */
package com.elteren.patternimport;

import android.view.MotionEvent;

/** Two-finger span pinch, anchored at the focal midpoint. */
final class PatternImportSpanPinchGesture {
    interface Callback {
        void pinchBegin(float focusX, float focusY);

        void pinchUpdate(float focusX, float focusY, float viewScale);

        void pinchEnd();

        float pinchViewScale();

        void requestInvalidate();
    }

    private final Callback callback;
    /**
     * True from startPinch until finishPinch; while set, every event is consumed.
     */
    private boolean pinching;
    /**
     * Span at the start of the pinch; 0 outside a pinch, which makes moves ignored.
     */
    private float anchorSpan;
    private float anchorViewScale;
    private float lastFocusX;
    private float lastFocusY;

    PatternImportSpanPinchGesture(Callback callback) {
        this.callback = callback;
    }

    boolean isPinching() {
        return pinching;
    }

    /** @return true when this event belongs to a pinch (consume) */
    boolean onTouchEvent(MotionEvent ev) {
        int pointerCount = ev.getPointerCount();
        // Once a pinch is running, events with a single pointer are still consumed until the pinch
        // ends.
        if (pinching || pointerCount >= 2) {
            dispatchPinch(ev, ev.getActionMasked(), pointerCount);
            return true;
        }
        return false;
    }

    private void dispatchPinch(MotionEvent ev, int action, int pointerCount) {
        float span = pointerSpan(ev);
        float focusX = pointerFocusX(ev);
        float focusY = pointerFocusY(ev);
        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a pinch; a third finger landing does not reset the
                // anchor.
                if (pointerCount == 2 && span > 0f) {
                    startPinch(span, focusX, focusY);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A move after one finger lifts has span 0 and is ignored, so the scale stays at
                // its last value.
                applyPinchMove(span, focusX, focusY);
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // At ACTION_POINTER_UP the lifting pointer is still counted, so lifting one of two
                // fingers keeps the pinch going. It ends on ACTION_UP, or on ACTION_CANCEL with
                // any number of pointers.
                if (pinching && (pointerCount < 2 || action == MotionEvent.ACTION_CANCEL)) {
                    finishPinch();
                }
                break;
            default:
                break;
        }
    }

    private void startPinch(float span, float focusX, float focusY) {
        pinching = true;
        anchorSpan = span;
        // The view scale is read once here and every update is computed relative to it.
        anchorViewScale = callback.pinchViewScale();
        lastFocusX = focusX;
        lastFocusY = focusY;
        callback.pinchBegin(focusX, focusY);
    }

    private void applyPinchMove(float span, float focusX, float focusY) {
        if (!pinching || span <= 0f || anchorSpan <= 0f) {
            return;
        }
        // With a starting span of 200, a current span of 300 and a starting scale of 1.5, the
        // reported scale is 2.25.
        float rel = span / anchorSpan;
        callback.pinchUpdate(focusX, focusY, anchorViewScale * rel);
        lastFocusX = focusX;
        lastFocusY = focusY;
        callback.requestInvalidate();
    }

    private void finishPinch() {
        pinching = false;
        anchorSpan = 0f;
        lastFocusX = 0f;
        lastFocusY = 0f;
        callback.pinchEnd();
    }

    private static float pointerSpan(MotionEvent ev) {
        if (ev.getPointerCount() < 2) {
            return 0f;
        }
        // Uses only pointers 0 and 1, so with three fingers down the third does not count.
        float dx = ev.getX(0) - ev.getX(1);
        float dy = ev.getY(0) - ev.getY(1);
        return (float) Math.hypot(dx, dy);
    }

    private static float pointerFocusX(MotionEvent ev) {
        if (ev.getPointerCount() < 2) {
            // With fewer than two pointers the focus falls back to the first pointer's position.
            return ev.getX();
        }
        return (ev.getX(0) + ev.getX(1)) * 0.5f;
    }

    private static float pointerFocusY(MotionEvent ev) {
        if (ev.getPointerCount() < 2) {
            return ev.getY();
        }
        return (ev.getY(0) + ev.getY(1)) * 0.5f;
    }
}
