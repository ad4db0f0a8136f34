/*
 * Bridges to a native library for grid detection and cell measurement. The library is loaded once,
 * when this class is first initialized, and a missing library fails there with an
 * UnsatisfiedLinkError.
 */
package com.elteren.patternimport;

final class PatternImportGridBoundaryOpenCV {

    static {
        System.loadLibrary("pattern_import_grid_boundary");
    }

    /**
     * Cell sizes arrive from native code as integer thousandths of a pixel and are kept here as
     * doubles.
     */
    static final class CellMeasureResult {
        final double cellW;
        final double cellH;
        final int yLineCount;
        final int xLineCount;

        CellMeasureResult(double cellW, double cellH, int yLineCount, int xLineCount) {
            this.cellW = cellW;
            this.cellH = cellH;
            this.yLineCount = yLineCount;
            this.xLineCount = xLineCount;
        }
    }

    @Deprecated
    static final class FileDetectResult {
        final int decodeWidth;
        final int decodeHeight;
        final long[] payload;

        FileDetectResult(int decodeWidth, int decodeHeight, long[] payload) {
            this.decodeWidth = decodeWidth;
            this.decodeHeight = decodeHeight;
            this.payload = payload;
        }
    }

    private PatternImportGridBoundaryOpenCV() {}

    /**
     * Returns the raw native payload, or null on failure; callers read its bounds and diagnostics
     * by index.
     */
    static long[] detectARGB(int[] argb, int width, int height) {
        return nativeDetectARGB(argb, width, height);
    }

    /**
     * A null payload or one with fewer than five entries means failure. Entries 1 to 4 give cell
     * width, cell height and the y and x line counts, so 25340 becomes 25.34 pixels.
     */
    static PatternImportGridBoundaryOpenCV.CellMeasureResult measureCellsRGBA(byte[] rgba, int width, int height) {
        long[] payload = nativeMeasureCellsRGBA(rgba, width, height);
        if (payload == null || payload.length < 5) {
            return null;
        }
        return new PatternImportGridBoundaryOpenCV.CellMeasureResult(
                payload[1] / 1000.0,
                payload[2] / 1000.0,
                (int) payload[3],
                (int) payload[4]
        );
    }

    private static native long[] nativeDetectARGB(int[] argb, int width, int height);

    private static native long[] nativeMeasureCellsRGBA(byte[] rgba, int width, int height);

    @Deprecated
    static native FileDetectResult detectFromFile(String path);
}
