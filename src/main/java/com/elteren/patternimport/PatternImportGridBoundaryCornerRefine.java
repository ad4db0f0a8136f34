/*
 * Tightens a coarse grid selection by running a caller-supplied detector on a square patch at each
 * of its four corners and combining the results edge by edge. refineSelection builds each patch
 * and asks the PatchDetector for a rectangle in patch-local coordinates. merge shifts that
 * rectangle by the patch origin and records the two edges that corner touches. buildSelection then
 * takes the median of each edge's candidates, falls back to the coarse edge when no corner on that
 * side succeeded, and returns null for an inverted result.
 */
package com.elteren.patternimport;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class PatternImportGridBoundaryCornerRefine {
    /**
     * Side length of each corner patch in full-resolution pixels, before clamping to the image.
     */
    static final float PATCH_SIDE = 2000f;

    /**
     * Called once per corner with a patch in image coordinates; returns the found bounds relative
     * to the patch's top-left, or null on failure.
     */
    interface PatchDetector {
        RectF detect(RectF patchRect);
    }

    private enum Corner {
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT
    }

    private PatternImportGridBoundaryCornerRefine() {}

    static RectF refineSelection(RectF coarseSelection, int pixelWidth, int pixelHeight, PatchDetector detector) {
        // Each list gets at most two values, one from each corner on that edge, so a failed corner
        // leaves its edges with one sample or none.
        List<Float> minXCandidates = new ArrayList<>();
        List<Float> minYCandidates = new ArrayList<>();
        List<Float> maxXCandidates = new ArrayList<>();
        List<Float> maxYCandidates = new ArrayList<>();
        for (Corner corner : Corner.values()) {
            RectF patch = patchRect(corner, coarseSelection, pixelWidth, pixelHeight);
            PatternImportGridBoundaryLogger.info(String.format(
                    Locale.US,
                    "step=corner-refine corner=%s decode=full-res patch=(%.1f,%.1f,%.1fx%.1f)",
                    corner.name(),
                    patch.left,
                    patch.top,
                    patch.width(),
                    patch.height()
            ));
            RectF local = detector.detect(patch);
            // A failed corner is skipped rather than ending the refinement, so its edges rely on
            // the other corner on that side or on the coarse value.
            if (local == null) {
                PatternImportGridBoundaryLogger.error("corner-refine", "detect failed corner=" + corner.name());
                continue;
            }
            logLocal(corner, local);
            merge(local, patch, corner, minXCandidates, minYCandidates, maxXCandidates, maxYCandidates);
        }
        return buildSelection(coarseSelection, pixelWidth, pixelHeight, minXCandidates, minYCandidates, maxXCandidates, maxYCandidates);
    }

    /**
     * Anchors a PATCH_SIDE square at the named corner and extends it inward; with a coarse right
     * edge of 5000 the right-side patches span x 3000 to 5000. When the selection is narrower than
     * PATCH_SIDE a patch reaches past the opposite selection edge, and only the image border trims
     * it.
     */
    private static RectF patchRect(Corner corner, RectF coarseSelection, int pixelWidth, int pixelHeight) {
        switch (corner) {
            case TOP_LEFT:
                return PatternImportGridBoundaryConstants.clampSelection(
                        new RectF(
                                coarseSelection.left,
                                coarseSelection.top,
                                coarseSelection.left + PATCH_SIDE,
                                coarseSelection.top + PATCH_SIDE
                        ),
                        pixelWidth,
                        pixelHeight
                );
            case TOP_RIGHT:
                return PatternImportGridBoundaryConstants.clampSelection(
                        new RectF(
                                coarseSelection.right - PATCH_SIDE,
                                coarseSelection.top,
                                coarseSelection.right,
                                coarseSelection.top + PATCH_SIDE
                        ),
                        pixelWidth,
                        pixelHeight
                );
            case BOTTOM_LEFT:
                return PatternImportGridBoundaryConstants.clampSelection(
                        new RectF(
                                coarseSelection.left,
                                coarseSelection.bottom - PATCH_SIDE,
                                coarseSelection.left + PATCH_SIDE,
                                coarseSelection.bottom
                        ),
                        pixelWidth,
                        pixelHeight
                );
            case BOTTOM_RIGHT:
            default:
                return PatternImportGridBoundaryConstants.clampSelection(
                        new RectF(
                                coarseSelection.right - PATCH_SIDE,
                                coarseSelection.bottom - PATCH_SIDE,
                                coarseSelection.right,
                                coarseSelection.bottom
                        ),
                        pixelWidth,
                        pixelHeight
                );
        }
    }

    /**
     * Adds the patch origin to the local bounds, so patch left 3000 plus local left 40 gives 3040,
     * then keeps only this corner's outer edges; a top-left patch reports left and top, while its
     * right and bottom lie inside the selection and are dropped.
     */
    private static void merge(
            RectF local,
            RectF patch,
            Corner corner,
            List<Float> minXCandidates,
            List<Float> minYCandidates,
            List<Float> maxXCandidates,
            List<Float> maxYCandidates
    ) {
        float left = patch.left + local.left;
        float top = patch.top + local.top;
        float right = patch.left + local.right;
        float bottom = patch.top + local.bottom;
        switch (corner) {
            case TOP_LEFT:
                minXCandidates.add(left);
                minYCandidates.add(top);
                break;
            case TOP_RIGHT:
                maxXCandidates.add(right);
                minYCandidates.add(top);
                break;
            case BOTTOM_LEFT:
                minXCandidates.add(left);
                maxYCandidates.add(bottom);
                break;
            case BOTTOM_RIGHT:
            default:
                maxXCandidates.add(right);
                maxYCandidates.add(bottom);
                break;
        }
    }

    private static RectF buildSelection(
            RectF coarseSelection,
            int pixelWidth,
            int pixelHeight,
            List<Float> minXCandidates,
            List<Float> minYCandidates,
            List<Float> maxXCandidates,
            List<Float> maxYCandidates
    ) {
        float minX = pickEdge(minXCandidates, coarseSelection.left, "minX");
        float minY = pickEdge(minYCandidates, coarseSelection.top, "minY");
        float maxX = pickEdge(maxXCandidates, coarseSelection.right, "maxX");
        float maxY = pickEdge(maxYCandidates, coarseSelection.bottom, "maxY");
        // Medians drawn from different corners can cross when detections disagree, so a zero or
        // negative width or height returns null.
        if (maxX <= minX || maxY <= minY) {
            PatternImportGridBoundaryLogger.error(
                    "corner-refine",
                    String.format(Locale.US, "invalid merged rect min=(%.1f,%.1f) max=(%.1f,%.1f)", minX, minY, maxX, maxY)
            );
            return null;
        }
        RectF merged = new RectF(minX, minY, maxX, maxY);
        PatternImportGridBoundaryLogger.info(String.format(
                Locale.US,
                "step=corner-merge coarse=(%.1f,%.1f,%.1fx%.1f) refined=(%.1f,%.1f,%.1fx%.1f)",
                coarseSelection.left,
                coarseSelection.top,
                coarseSelection.width(),
                coarseSelection.height(),
                merged.left,
                merged.top,
                merged.width(),
                merged.height()
        ));
        // Clamping keeps the merged rectangle inside the image even when fallbacks or detector
        // output go past its bounds.
        return PatternImportGridBoundaryConstants.clampSelection(merged, pixelWidth, pixelHeight);
    }

    /**
     * Sorts the list in place and returns its median: [10, 12, 30] gives 12, and an even pair such
     * as [10, 14] averages to 12. An empty list returns the coarse fallback.
     */
    private static float pickEdge(List<Float> candidates, float fallback, String name) {
        if (candidates.isEmpty()) {
            PatternImportGridBoundaryLogger.info(String.format(Locale.US, "step=corner-merge edge=%s using coarse fallback=%.1f", name, fallback));
            return fallback;
        }
        Collections.sort(candidates);
        int middle = candidates.size() / 2;
        float value;
        if (candidates.size() % 2 == 1) {
            value = candidates.get(middle);
        } else {
            value = (candidates.get(middle - 1) + candidates.get(middle)) / 2f;
        }
        PatternImportGridBoundaryLogger.info(String.format(Locale.US, "step=corner-merge edge=%s picked=%.1f from %d samples", name, value, candidates.size()));
        return value;
    }

    private static void logLocal(Corner corner, RectF local) {
        PatternImportGridBoundaryLogger.info(String.format(
                Locale.US,
                "step=corner-refine corner=%s local=(%.1f,%.1f,%.1fx%.1f)",
                corner.name(),
                local.left,
                local.top,
                local.width(),
                local.height()
        ));
    }
}
