/*
 * Immutable result of one resolve call: five inset values, each already rounded to CSS pixels. The
 * keyboard bottom is kept separate from the navigation bottom.
 */
package com.elteren.systeminsets;

/** All fields are CSS pixels (px / devicePixelRatio). */
public final class SystemInsetsSnapshot {

    public final int top;
    public final int bottom;
    public final int left;
    public final int right;
    public final int imeBottom;

    public SystemInsetsSnapshot(int top, int bottom, int left, int right, int imeBottom) {
        this.top = top;
        this.bottom = bottom;
        this.left = left;
        this.right = right;
        this.imeBottom = imeBottom;
    }
}
