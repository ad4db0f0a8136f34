package com.elteren.patternimport;

final class PatternImportPinchViewportMath {

    private PatternImportPinchViewportMath() {
    }

    // Keeps the pinch focus fixed while scaling around the given center.
    static float centerOffset(float gesture, float center, float base, float original, float appliedScale) {
        // With original 0, base 100, gesture 100, center 50 and scale 2, the result is -50. The
        // focus point, 50 from the center, would move to 150, so shifting by -50 keeps it at 100.
        final float controlPos = original + (gesture - base);
        return controlPos - (base - center - original) * (appliedScale - 1f);
    }

    // Pan offset that keeps the focus point fixed when the centered content changes scale.
    static float legendPanOffset(float gesture,
                                 float containerPx,
                                 float baseContentPx,
                                 float baseFocusPx,
                                 float original,
                                 float baseScale,
                                 float appliedScale) {
        // This is the centering gap at the starting scale. A container of 1000 with content of 500
        // at scale 1 gives 250. baseScale must be non-zero, because it divides below.
        final float baseTx = (containerPx - baseContentPx * baseScale) * 0.5f;
        final float baseOffset = baseFocusPx - baseTx - original;
        return gesture - (containerPx - baseContentPx * appliedScale) * 0.5f - baseOffset / baseScale * appliedScale;
    }

    // Keeps the pinch focus fixed while scaling around the top-left corner.
    static float topLeftOffset(float gesture, float base, float original, float appliedScale) {
        final float controlPos = gesture - base + original;
        // With original 0, base 100, gesture 100 and scale 2, the result is -100. That cancels the
        // focus point moving from 100 to 200.
        return controlPos - (base - original) * (appliedScale - 1f);
    }
}
