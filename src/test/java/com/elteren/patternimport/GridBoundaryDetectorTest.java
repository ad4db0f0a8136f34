/*
 * Draws a synthetic pattern image with a known grid, saves it as a JPEG, loads it through
 * PatternImportImageInfo and runs PatternImportGridBoundaryDetector.detect on it. Each check
 * requires the exact column and row counts, and an outer grid rectangle within 3 px of where the
 * grid was drawn. Two sizes are tested: a small 12x9 grid, and a 45x32 grid large enough that
 * detection has to go through a downsampled preview.
 */
package com.elteren.patternimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class GridBoundaryDetectorTest {

    @Test
    public void detectsTheGridOfAPatternImage() throws Exception {
        // The image is 12*40 + 2*60 = 600 px wide and 9*40 + 120 = 480 px high.
        check(12, 9, 40, 60);
    }

    @Test
    public void detectsALargeGridThroughADownsampledPreviewAndCutCornerPatches() throws Exception {
        // 3390 px wide: the preview is sampled by 2 and the 2000 px corner patches end inside the grid.
        check(45, 32, 70, 120);
    }

    /** A white margin around cols x rows cells of random palette colours with dark lines, thicker every fifth. */
    private static void check(int cols, int rows, int cell, int margin) throws Exception {
        // For the large case, the width is 45*70 + 240 = 3390 and the height is 32*70 + 240 =
        // 2480.
        int width = cols * cell + 2 * margin;
        int height = rows * cell + 2 * margin;
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        // White is one of the palette colours, so some cells match the margin; the drawn lines
        // still mark their edges.
        int[] palette = {0xFFE53935, 0xFFFDD835, 0xFF43A047, 0xFF1E88E5, 0xFF8E24AA, 0xFFFB8C00, 0xFFFFFFFF, 0xFF6D4C41};
        // The seed depends only on cols and rows, so each grid size gets the same cell colours on
        // every run and a failure can be reproduced.
        Random random = new Random(cols * 31L + rows);
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                paint.setColor(palette[random.nextInt(palette.length)]);
                canvas.drawRect(margin + col * cell, margin + row * cell, margin + (col + 1) * cell, margin + (row + 1) * cell, paint);
            }
        }
        paint.setColor(0xFF333333);
        // Looping to the larger count, with separate i <= cols and i <= rows guards, draws cols+1
        // vertical lines and rows+1 horizontal lines. Every fifth line, including the outer border
        // at i = 0, is 4 px wide; the rest are 2 px.
        for (int i = 0; i <= Math.max(cols, rows); i++) {
            paint.setStrokeWidth(i % 5 == 0 ? 4 : 2);
            float at = margin + i * cell;
            if (i <= cols) canvas.drawLine(at, margin, at, margin + rows * cell, paint);
            if (i <= rows) canvas.drawLine(margin, at, margin + cols * cell, at, paint);
        }
        File file = File.createTempFile("pattern", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 92 blurs the line edges, so the detector works on noisy pixels
            // rather than exact colour steps.
            image.compress(Bitmap.CompressFormat.JPEG, 92, out);
        }
        PatternImportImageInfo info = PatternImportImageInfo.load(RuntimeEnvironment.getApplication(), Uri.fromFile(file));
        // The detector gets the file together with the full-size dimensions and the preview
        // produced by the loader.
        PatternImportGridBoundaryResult result = PatternImportGridBoundaryDetector.detect(file, info.width, info.height, info.preview);
        assertNotNull("no grid found", result);
        assertEquals(cols, result.cols);
        assertEquals(rows, result.rows);
        assertEquals(margin, result.selection.left, 3);
        assertEquals(margin, result.selection.top, 3);
        assertEquals(margin + cols * cell, result.selection.right, 3);
        assertEquals(margin + rows * cell, result.selection.bottom, 3);
    }
}
