/*
 * Draws a scrollable grid of refine cells, reading each visible cell from store on every draw, and
 * turns taps into a row and column using the same cellPixelSize. store, cellPixelSize and listener
 * are assigned from outside. Nothing is drawn while store is null, and taps are not consumed while
 * listener is null.
 */
package com.elteren.patternimport;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * 微调工作区：即时从 store 重算当前视口内 cell 并绘制。
 * 未确认：浅灰 fill + 橙色描边；普通色：固定蓝 fill。
 */
class PatternImportRefineCanvasView extends View {
    PatternImportRefineGridStore store;
    /**
     * Side of one cell in pixels. Drawing, the visible-range math and tap mapping all divide by
     * it, so it must stay above zero.
     */
    float cellPixelSize = 8f;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pendingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    interface Listener {
        void onCellTapped(int row, int col);
    }

    Listener listener;

    PatternImportRefineCanvasView(Context context) {
        super(context);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        pendingPaint.setStyle(Paint.Style.STROKE);
        pendingPaint.setColor(Color.rgb(249, 115, 22));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (store == null) return;

        // Only cells overlapping the viewport are visited. With scrollX 100, width 400 and size 8,
        // columns 12 through 63 are drawn, capped at cols - 1.
        int startCol = Math.max(0, (int) Math.floor(getScrollX() / cellPixelSize));
        int endCol = Math.min(store.cols - 1, (int) Math.ceil((getScrollX() + getWidth()) / cellPixelSize));
        int startRow = Math.max(0, (int) Math.floor(getScrollY() / cellPixelSize));
        int endRow = Math.min(store.rows - 1, (int) Math.ceil((getScrollY() + getHeight()) / cellPixelSize));

        for (int r = startRow; r <= endRow; r++) {
            for (int c = startCol; c <= endCol; c++) {
                drawCell(canvas, r, c);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Claiming ACTION_DOWN when a listener is present is what lets this view receive the
        // matching ACTION_UP.
        if (event.getAction() == MotionEvent.ACTION_DOWN && listener != null) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            // Touch coordinates are relative to the view, so the scroll offset is added before
            // dividing; x 20 with scrollX 100 and size 8 gives column 15.
            int col = (int) ((event.getX() + getScrollX()) / cellPixelSize);
            int row = (int) ((event.getY() + getScrollY()) / cellPixelSize);
            listener.onCellTapped(row, col);
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void drawCell(Canvas canvas, int row, int col) {
        PatternImportRefineCell cell = store.cell(row, col);
        if (cell == null) return;

        float left = col * cellPixelSize;
        float top = row * cellPixelSize;
        // Trimming half a pixel from the right and bottom leaves a thin seam between neighbouring
        // cells.
        RectF rect = new RectF(left, top, left + cellPixelSize - 0.5f, top + cellPixelSize - 0.5f);
        fillPaint.setColor(colorFor(cell.colorId));
        canvas.drawRect(rect, fillPaint);
        // Cells with colour id "-1" get an outline stroke on top of their fill.
        if ("-1".equals(cell.colorId)) {
            canvas.drawRect(rect, pendingPaint);
        }
    }

    /**
     * "0" is translucent white, "-1" is light grey, and every other id shares one fixed colour, so
     * distinct colour ids are not told apart here.
     */
    private int colorFor(String colorId) {
        if ("0".equals(colorId)) {
            return Color.argb(50, 255, 255, 255);
        }
        if ("-1".equals(colorId)) {
            return Color.rgb(220, 220, 220);
        }
        return Color.rgb(170, 190, 240);
    }
}
