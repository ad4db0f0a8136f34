/*
 * Pure math behind the grid-fitting screen: an alignment grid is described by an offset and a cell
 * size in view coordinates, and computeDerivedGrid expands it into a whole-cell grid that covers
 * the view. A crop range of inclusive cell indices within that grid is turned by cropToHandoff
 * into a selection rectangle plus column and row counts. Other helpers seed the offset and cell
 * size from the view size or from an earlier boundary result, choose the initial zoom and pan that
 * center the grid, and limit which grid lines need drawing. Everything is static and stateless,
 * and results that fail validation come back as null.
 */
package com.elteren.patternimport;

import android.graphics.RectF;

/**
 * 格子铺设微调页的纯几何与业务规则，不依赖 Android View，便于单测覆盖
 */
final class PatternImportGridFittingGeometry {

    static final int DEFAULT_ALIGN_GRID_COLS = 5;
    static final int DEFAULT_ALIGN_GRID_ROWS = 5;
    /**
     * Smallest cell size, in view pixels, that isValidAlign accepts and that both initial
     * cell-size helpers clamp up to.
     */
    static final float MIN_CELL_SIZE = 4f;
    static final int MIN_ALIGN_GRID = 2;
    static final int MAX_ALIGN_GRID = 999;
    /** 初始对齐网格对视图的填充比例（0~1） */
    static final float INITIAL_ALIGN_GRID_FILL_RATIO = 0.5f;
    static final float ALIGN_CROSSHAIR_SIZE_NUDGE_PX = 0.04f;
    static final float ALIGN_CROSSHAIR_OFFSET_NUDGE_PX = 0.5f;
    static final float MIN_VIEW_SCALE = 0.01f;
    /**
     * Minimum view edge for canApplyInitialAlignFit, and also the divisor in
     * defaultInitialCellSize, so the initial cell is the short edge over 120 before the clamp to
     * MIN_CELL_SIZE.
     */
    static final float MIN_INITIAL_FIT_VIEW_PX = 120f;

    private PatternImportGridFittingGeometry() {
    }

    /**
     * Grid produced by computeDerivedGrid: the view position of cell (0,0), which lies in
     * (-cellSize, 0], and how many whole cells it takes to cover the view from there.
     */
    static final class DerivedGrid {
        final float startX;
        final float startY;
        final int cols;
        final int rows;

        DerivedGrid(float startX, float startY, int cols, int rows) {
            this.startX = startX;
            this.startY = startY;
            this.cols = cols;
            this.rows = rows;
        }
    }

    /**
     * Inclusive cell-index rectangle; colEnd and rowEnd are the last included cell, so a single
     * cell has start equal to end and width 1.
     */
    static final class CropRange {
        final int colStart;
        final int rowStart;
        final int colEnd;
        final int rowEnd;

        CropRange(int colStart, int rowStart, int colEnd, int rowEnd) {
            this.colStart = colStart;
            this.rowStart = rowStart;
            this.colEnd = colEnd;
            this.rowEnd = rowEnd;
        }

        int width() {
            return colEnd - colStart + 1;
        }

        int height() {
            return rowEnd - rowStart + 1;
        }
    }

    /**
     * Selection in view coordinates that spans exactly cols by rows cells.
     */
    static final class Handoff {
        final RectF selection;
        final int cols;
        final int rows;

        Handoff(RectF selection, int cols, int rows) {
            this.selection = selection;
            this.cols = cols;
            this.rows = rows;
        }
    }

    /**
     * offsetX and offsetY are the view position of the grid's top-left corner; computeDerivedGrid
     * reduces them modulo cellSize, so shifting by whole cells gives the same derived grid.
     */
    static final class AlignInit {
        final float offsetX;
        final float offsetY;
        final float cellSize;

        AlignInit(float offsetX, float offsetY, float cellSize) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.cellSize = cellSize;
        }
    }

    /**
     * Inclusive index ranges of grid lines to draw; an end below its start, as in the (0, -1)
     * result for a non-positive cell size, means none.
     */
    static final class VisibleGridLineRange {
        final int startCol;
        final int endCol;
        final int startRow;
        final int endRow;

        VisibleGridLineRange(int startCol, int endCol, int startRow, int endRow) {
            this.startCol = startCol;
            this.endCol = endCol;
            this.startRow = startRow;
            this.endRow = endRow;
        }
    }

    static DerivedGrid computeDerivedGrid(float viewWidth,
                                          float viewHeight,
                                          float offsetX,
                                          float offsetY,
                                          float cellSize) {
        // The remainder puts the first line inside [0, cellSize); stepping back one cell moves it
        // left of the view edge so the leftmost partial cell is covered too, e.g. offset 25 and
        // cell 10 give remainder 5 and startX -5. Remainders within 0.01 are treated as a line
        // exactly at 0, so float noise does not add a nearly full extra cell.
        float startX = modPositive(offsetX, cellSize);
        float startY = modPositive(offsetY, cellSize);
        if (startX > 0.01f) {
            startX -= cellSize;
        } else {
            startX = 0f;
        }
        if (startY > 0.01f) {
            startY -= cellSize;
        } else {
            startY = 0f;
        }
        // Counts cells from the shifted start to the far edge, rounding up to include a partial
        // last cell: width 100 with startX -5 and cell 10 gives ceil(10.5) = 11. Negative counts
        // are clamped to 0 below.
        int cols = (int) Math.ceil((viewWidth - startX) / cellSize);
        int rows = (int) Math.ceil((viewHeight - startY) / cellSize);
        return new DerivedGrid(startX, startY, Math.max(cols, 0), Math.max(rows, 0));
    }

    /**
     * Accepts two corner cells in either order, such as a drag that went up or left, and returns
     * start not greater than end on both axes.
     */
    static CropRange normalizeCrop(int colA, int rowA, int colB, int rowB) {
        return new CropRange(
                Math.min(colA, colB),
                Math.min(rowA, rowB),
                Math.max(colA, colB),
                Math.max(rowA, rowB)
        );
    }

    /**
     * Selects every derived cell; a grid with no columns or rows still yields 0..0, which
     * isValidCrop then rejects because index 0 is not below 0.
     */
    static CropRange defaultFullCrop(DerivedGrid derived) {
        return new CropRange(
                0,
                0,
                Math.max(derived.cols - 1, 0),
                Math.max(derived.rows - 1, 0)
        );
    }

    static boolean isValidAlign(float cellSize) {
        // Rejects NaN and infinities as well as cells smaller than MIN_CELL_SIZE.
        return Float.isFinite(cellSize) && cellSize >= MIN_CELL_SIZE;
    }

    static boolean isValidCrop(CropRange range, DerivedGrid derived) {
        // A width below 1 only arises when a range was built with end before start; normalizeCrop
        // never produces that.
        if (range.width() < 1 || range.height() < 1) {
            return false;
        }
        return range.colStart >= 0
                && range.rowStart >= 0
                && range.colEnd < derived.cols
                && range.rowEnd < derived.rows;
    }

    /**
     * Returns null when the cell size or range is invalid; otherwise the rectangle starts at the
     * derived origin plus whole cells, e.g. startX -5, colStart 2 and cell 10 give left 15, and
     * three columns make it 30 wide.
     */
    static Handoff cropToHandoff(DerivedGrid derived, float cellSize, CropRange range) {
        if (!isValidAlign(cellSize) || !isValidCrop(range, derived)) {
            return null;
        }
        float left = derived.startX + range.colStart * cellSize;
        float top = derived.startY + range.rowStart * cellSize;
        float width = range.width() * cellSize;
        float height = range.height() * cellSize;
        return new Handoff(new RectF(left, top, left + width, top + height), range.width(), range.height());
    }

    /**
     * Centers a DEFAULT_ALIGN_GRID_COLS by DEFAULT_ALIGN_GRID_ROWS block in the view using the
     * size-based default cell.
     */
    static AlignInit defaultAlignInit(float viewWidth, float viewHeight) {
        return centerAlignInit(
                viewWidth / 2f,
                viewHeight / 2f,
                defaultInitialCellSize(viewWidth, viewHeight),
                DEFAULT_ALIGN_GRID_COLS,
                DEFAULT_ALIGN_GRID_ROWS
        );
    }

    /**
     * Returns null for a missing seed, counts below 1 or an empty selection.
     */
    static AlignInit alignInitFromBoundary(PatternImportGridBoundaryResult seed) {
        if (seed == null || seed.cols < 1 || seed.rows < 1
                || seed.selection.width() <= 0f || seed.selection.height() <= 0f) {
            return null;
        }
        // Cell size comes from the selection width alone, rounded to two decimals: width 300 over
        // 40 columns gives 7.5. The 5 by 5 alignment block is then centered on the selection
        // rather than covering it.
        float cellSize = Math.round(seed.selection.width() / seed.cols * 100f) / 100f;
        cellSize = Math.max(MIN_CELL_SIZE, cellSize);
        return centerAlignInit(
                seed.selection.centerX(),
                seed.selection.centerY(),
                cellSize,
                DEFAULT_ALIGN_GRID_COLS,
                DEFAULT_ALIGN_GRID_ROWS
        );
    }

    static AlignInit centerAlignInit(float centerX,
                                     float centerY,
                                     float cellSize,
                                     int cols,
                                     int rows) {
        // The result is the top-left corner of a cols by rows block whose center is the given
        // point.
        float width = cols * cellSize;
        float height = rows * cellSize;
        return new AlignInit(centerX - width / 2f, centerY - height / 2f, cellSize);
    }

    static CropRange cropRangeFromBoundary(PatternImportGridBoundaryResult seed,
                                             DerivedGrid derived,
                                             float cellSize) {
        // The selection size is not checked here; the start cell is the nearest whole cell to the
        // seed's top-left corner and the seed's counts fix the extent, so null comes back when
        // that range falls outside the derived grid.
        if (seed == null || cellSize <= 0f || seed.cols < 1 || seed.rows < 1) {
            return null;
        }
        int colStart = Math.round((seed.selection.left - derived.startX) / cellSize);
        int rowStart = Math.round((seed.selection.top - derived.startY) / cellSize);
        CropRange range = new CropRange(
                colStart,
                rowStart,
                colStart + seed.cols - 1,
                rowStart + seed.rows - 1
        );
        return isValidCrop(range, derived) ? range : null;
    }

    static float defaultInitialCellSize(float viewWidth, float viewHeight) {
        // Uses the shorter view edge, at least 1, divided by 120 and rounded to two decimals: a
        // 1080 by 1920 view gives 9, while a 400 px edge gives 3.33, which is raised to
        // MIN_CELL_SIZE.
        float shortEdge = Math.max(1f, Math.min(viewWidth, viewHeight));
        return Math.max(MIN_CELL_SIZE, Math.round(shortEdge / MIN_INITIAL_FIT_VIEW_PX * 100f) / 100f);
    }

    static float clampViewScale(float scale) {
        return Math.max(MIN_VIEW_SCALE, scale);
    }

    static float initialViewScaleForAlignGrid(float viewWidth,
                                              float viewHeight,
                                              int cols,
                                              int rows,
                                              float cellSize) {
        // Any non-positive input leaves the zoom at 1.
        if (viewWidth <= 0f || viewHeight <= 0f || cellSize <= 0f || cols <= 0 || rows <= 0) {
            return 1f;
        }
        // Picks the zoom at which the grid fills INITIAL_ALIGN_GRID_FILL_RATIO of the tighter
        // axis: a 1000 by 2000 view with 5 cells of 9 gives min(500/45, 1000/45), about 11.1.
        float contentW = cols * cellSize;
        float contentH = rows * cellSize;
        float maxW = viewWidth * INITIAL_ALIGN_GRID_FILL_RATIO;
        float maxH = viewHeight * INITIAL_ALIGN_GRID_FILL_RATIO;
        return clampViewScale(Math.min(maxW / contentW, maxH / contentH));
    }

    static float[] initialViewOffsetForAlignGridCenter(float viewWidth,
                                                        float viewHeight,
                                                        float viewScale,
                                                        float startX,
                                                        float startY,
                                                        int cols,
                                                        int rows,
                                                        float cellSize) {
        // Returns {x, y} translations such that point × viewScale + offset maps the grid's center
        // to the view's center; viewScale must be the same one used for drawing.
        float contentW = cols * cellSize;
        float contentH = rows * cellSize;
        float centerX = startX + contentW / 2f;
        float centerY = startY + contentH / 2f;
        return new float[]{
                viewWidth / 2f - centerX * viewScale,
                viewHeight / 2f - centerY * viewScale
        };
    }

    static VisibleGridLineRange visibleGridLineRange(float viewWidth,
                                                     float viewHeight,
                                                     float offsetX,
                                                     float offsetY,
                                                     float cellSize,
                                                     float clipLeft,
                                                     float clipTop,
                                                     float clipRight,
                                                     float clipBottom) {
        if (cellSize <= 0f) {
            return new VisibleGridLineRange(0, -1, 0, -1);
        }
        // Line i sits at offset + i × cellSize; these bounds keep lines from about one cell before
        // the view to one cell past it, e.g. offset 15, cell 10 and width 100 give columns -3 to
        // 10.
        int minCol = (int) Math.floor((-cellSize - offsetX) / cellSize);
        int maxCol = (int) Math.ceil((viewWidth + cellSize - offsetX) / cellSize);
        int minRow = (int) Math.floor((-cellSize - offsetY) / cellSize);
        int maxRow = (int) Math.ceil((viewHeight + cellSize - offsetY) / cellSize);
        // The clip rectangle narrows the range further while keeping one extra line on each side;
        // a clip wider than the view leaves the view bounds in force.
        minCol = Math.max(minCol, (int) Math.floor((clipLeft - offsetX) / cellSize) - 1);
        maxCol = Math.min(maxCol, (int) Math.ceil((clipRight - offsetX) / cellSize) + 1);
        minRow = Math.max(minRow, (int) Math.floor((clipTop - offsetY) / cellSize) - 1);
        maxRow = Math.min(maxRow, (int) Math.ceil((clipBottom - offsetY) / cellSize) + 1);
        return new VisibleGridLineRange(minCol, maxCol, minRow, maxRow);
    }

    static boolean canApplyInitialAlignFit(float viewWidth, float viewHeight) {
        // Both view edges must reach MIN_INITIAL_FIT_VIEW_PX.
        return viewWidth >= MIN_INITIAL_FIT_VIEW_PX && viewHeight >= MIN_INITIAL_FIT_VIEW_PX;
    }

    /**
     * Remainder in [0, modulus) even for negative values: -3 mod 10 gives 7 where Java's % gives
     * -3. A non-positive modulus returns 0.
     */
    private static float modPositive(float value, float modulus) {
        if (modulus <= 0f) {
            return 0f;
        }
        float result = value % modulus;
        if (result < 0f) {
            result += modulus;
        }
        return result;
    }
}
