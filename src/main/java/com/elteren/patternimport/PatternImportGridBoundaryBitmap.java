/*
 * Extracts pixel data from an Android bitmap for native code, either as packed ARGB ints or as
 * interleaved RGBA bytes. Both paths first normalize to ARGB_8888 so getPixels yields 32-bit
 * colors, and they recycle only a temporary converted copy.
 */
package com.elteren.patternimport;

import android.graphics.Bitmap;

final class PatternImportGridBoundaryBitmap {
    private PatternImportGridBoundaryBitmap() {}

    static int[] argbPixels(Bitmap bitmap) {
        Bitmap working = ensureArgb8888(bitmap);
        int width = working.getWidth();
        int height = working.getHeight();
        int[] argb = new int[width * height];
        working.getPixels(argb, 0, width, 0, 0, width, height);
        // Only the temporary copy is recycled; the bitmap passed in stays usable and belongs to
        // the caller.
        if (working != bitmap) {
            working.recycle();
        }
        return argb;
    }

    static byte[] rgbaBytes(Bitmap bitmap) {
        Bitmap working = ensureArgb8888(bitmap);
        int width = working.getWidth();
        int height = working.getHeight();
        int[] argb = new int[width * height];
        working.getPixels(argb, 0, width, 0, 0, width, height);
        if (working != bitmap) {
            working.recycle();
        }
        byte[] rgba = new byte[argb.length * 4];
        for (int i = 0; i < argb.length; i++) {
            int color = argb[i];
            // Each pixel takes four bytes and alpha moves from first to last, so 0x80FF4020
            // becomes R=0xFF, G=0x40, B=0x20, A=0x80.
            int offset = i * 4;
            rgba[offset] = (byte) ((color >> 16) & 0xff);
            rgba[offset + 1] = (byte) ((color >> 8) & 0xff);
            rgba[offset + 2] = (byte) (color & 0xff);
            rgba[offset + 3] = (byte) ((color >> 24) & 0xff);
        }
        return rgba;
    }

    private static Bitmap ensureArgb8888(Bitmap bitmap) {
        if (bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
            return bitmap;
        }
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }
}
