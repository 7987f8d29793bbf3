package com.calnenex.osdk.ecgbrowser.render;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * ECG paper: the background, a thin line every 1 mm and a thick one every 5 mm, counted from the
 * area's left and top edges. Line widths grow with the screen density (1 px and 2 px at 160 dpi);
 * lines are drawn without anti-aliasing, so they stay crisp.
 */
public final class GridRenderer {
    private final Paint paint = new Paint();
    private int lineColor;
    private int bgColor;
    private float dpi = 160f;
    /**
     * Default of 160 dpi ≈ 6.3 px per mm, until setDensity is called.
     */
    private float pxPerMm = 160f / 25.4f;
    private int width;
    private int height;
    private int top;
    private int bottom;

    public void setColors(int lineColor, int bgColor) {
        this.lineColor = lineColor;
        this.bgColor = bgColor;
    }

    public void setDensity(float dpi, float pxPerMm) {
        this.dpi = dpi;
        this.pxPerMm = pxPerMm;
    }

    public void setArea(int width, int height, int top, int bottom) {
        this.width = width;
        this.height = height;
        this.top = top;
        this.bottom = bottom;
    }

    public void draw(Canvas canvas) {
        paint.setAntiAlias(false);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(bgColor);
        // The background covers the full width, from top to bottom only.
        canvas.drawRect(0, top, width, bottom, paint);
        // A zero or negative density leaves the plain background with no lines.
        if (pxPerMm <= 0) {
            return;
        }
        // Example: 320 dpi gives 2 px thin and 4 px thick lines. Below 160 dpi the thin line stays
        // 1 px.
        float thin = Math.max(1f, dpi / 160f);
        paint.setColor(lineColor);
        paint.setStyle(Paint.Style.STROKE);
        // Lines at 0 through columns: width 1080 at 6.3 px/mm gives 171, so 172 lines.
        int columns = (int) (width / pxPerMm);
        for (int i = 0; i <= columns; i++) {
            // Every fifth line, counting from 0, is the thick 5 mm line.
            paint.setStrokeWidth(i % 5 == 0 ? thin * 2 : thin);
            float x = i * pxPerMm;
            canvas.drawLine(x, top, x, bottom, paint);
        }
        int rows = (int) (height / pxPerMm);
        for (int i = 0; i <= rows; i++) {
            paint.setStrokeWidth(i % 5 == 0 ? thin * 2 : thin);
            float y = top + i * pxPerMm;
            canvas.drawLine(0, y, width, y, paint);
        }
        // The paint is left at hairline width.
        paint.setStrokeWidth(0);
    }
}
