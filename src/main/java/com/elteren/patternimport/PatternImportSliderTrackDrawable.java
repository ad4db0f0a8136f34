/*
 * Draws a horizontal rounded bar of fixed height across the full width of the bounds, centered
 * vertically. TrackState holds the color, bar height and corner radius and is shared as the
 * constant state, while each drawable builds its own Paint from it. Alpha and color filter
 * therefore change only the instance they are set on. mutate and newDrawable both return a new
 * drawable on the same state.
 */
package com.elteren.patternimport;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** Slider rail: solid-fill bar with rounded corners, vertically centered in the bounds. */
final class PatternImportSliderTrackDrawable extends Drawable {
    private final TrackState state;
    /**
     * Per-instance paint, so setAlpha and setColorFilter do not reach other drawables built from
     * the same state.
     */
    private final Paint paint;

    PatternImportSliderTrackDrawable(int color, float barHeightPx, float radiusPx) {
        this(new TrackState(color, barHeightPx, radiusPx));
    }

    private PatternImportSliderTrackDrawable(TrackState state) {
        this.state = state;
        this.paint = state.newPaint();
    }

    @Override
    public Drawable mutate() {
        // Returns a new instance with a fresh paint and the same bounds; alpha or a color filter
        // already set on this one are not carried over.
        PatternImportSliderTrackDrawable mutated = new PatternImportSliderTrackDrawable(state);
        mutated.setBounds(getBounds());
        return mutated;
    }

    @Override
    public ConstantState getConstantState() {
        return state;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Empty bounds draw nothing.
        if (b.isEmpty()) {
            return;
        }
        // With bounds top 0 and bottom 40 and a bar height of 8, the bar covers y 16 to 24.
        float cy = b.exactCenterY();
        float half = state.barHeightPx / 2f;
        canvas.drawRoundRect(b.left, cy - half, b.right, cy + half, state.radiusPx, state.radiusPx, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent since the color, alpha or rounded corners may leave pixels
        // see-through.
        return PixelFormat.TRANSLUCENT;
    }

    static final class TrackState extends ConstantState {
        final int color;
        final float barHeightPx;
        final float radiusPx;

        TrackState(int color, float barHeightPx, float radiusPx) {
            this.color = color;
            this.barHeightPx = barHeightPx;
            this.radiusPx = radiusPx;
        }

        Paint newPaint() {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            return paint;
        }

        @Override
        public Drawable newDrawable() {
            return new PatternImportSliderTrackDrawable(this);
        }

        @Override
        public int getChangingConfigurations() {
            // The state does not depend on any configuration change.
            return 0;
        }
    }
}
