package com.elteren.patternimport;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Turns a cell crop into the CNN input: a size x size RGBA byte block (4 bytes a pixel, row
 * major), and that block into the model's NHWC float input.
 */
final class PatternImportCnnPreprocess {
    private PatternImportCnnPreprocess() {
    }

    /**
     * Scales the whole source onto a new size x size ARGB_8888 bitmap, so a crop that is not square
     * is stretched rather than cut. The source is never returned and stays the caller's to recycle.
     */
    static Bitmap drawToSquare(Bitmap source, int size) {
        Bitmap square = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(square);
        canvas.drawBitmap(source, null, new Rect(0, 0, size, size), new Paint(Paint.FILTER_BITMAP_FLAG));
        return square;
    }

    /**
     * Returns size * size * 4 bytes in R, G, B, A order, e.g. 25600 bytes for size 80.
     */
    static byte[] rgbaBytes(Bitmap source, int size) {
        Bitmap square = drawToSquare(source, size);
        byte[] rgba = PatternImportGridBoundaryBitmap.rgbaBytes(square);
        square.recycle();
        return rgba;
    }

    /**
     * Fills out[y][x] with R, G and B scaled to 0..1; alpha is dropped. The RGBA block is square,
     * and when its side differs from the model's height or width each input pixel takes the
     * nearest block pixel.
     */
    static void fillNhwc(byte[] rgba, int height, int width, float[][][] out) {
        int side = (int) Math.round(Math.sqrt(rgba.length / 4.0));
        for (int y = 0; y < height; y++) {
            int sourceRow = y * side / height;
            for (int x = 0; x < width; x++) {
                int offset = (sourceRow * side + x * side / width) * 4;
                out[y][x][0] = (rgba[offset] & 0xff) / 255f;
                out[y][x][1] = (rgba[offset + 1] & 0xff) / 255f;
                out[y][x][2] = (rgba[offset + 2] & 0xff) / 255f;
            }
        }
    }
}
