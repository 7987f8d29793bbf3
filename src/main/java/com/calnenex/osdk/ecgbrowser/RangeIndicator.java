/*
 * Draws a bar for a sub-range of a sample array. The whole bounds are filled with the background
 * paint, then an inner rectangle inset by the margin covers the part from start to end, scaled to
 * the bounds width. setBounds and setRange only store values, and draw does all the math.
 */
package com.calnenex.osdk.ecgbrowser;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

// 绘制一个区间指示条，表示一串数组中的某部分片段。
public final class RangeIndicator {
    private int total = 0;
    private int start = 0;
    private int end = 0;
    private int margin = 0;
    private Rect bounds = new Rect();


    /**
     * Both defaults are replaced by setColors in the constructor.
     */
    int fillColor = 0xFFFFFFFF;
    int backgroundColor = 0xFF000000;

    private Paint fillPaint = new Paint();
    private Paint bgPaint = new Paint();

    public RangeIndicator() {
        setColors(0x40000000, 0xCCCCCCCC);
    }

    /**
     * The rectangle's coordinates are copied, so later changes to the caller's Rect do not move
     * the bar.
     */
    public final void setBounds(Rect rect, int sampleCount, int outsideMargin) {
        this.bounds.set(rect);
        total = sampleCount;
        margin = outsideMargin;
    }

    public final void setRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public final void setColors(int fillColor, int bgColor) {
        this.fillColor = fillColor;
        this.backgroundColor = bgColor;

        fillPaint.setColor(this.fillColor);
        bgPaint.setColor(this.backgroundColor);
    }


    public final void draw(Canvas canvas) {
        canvas.drawRect(this.bounds, this.bgPaint);

        Rect boundsRect = this.bounds;
        Rect resultRect;
        int totalNumberOfPoints = this.total;
        int startPoint = this.start;
        int endPoint = this.end;
        int outsideMargin = this.margin;

        // With no samples only the background is drawn. Start is clamped at 0 and end at total.
        // For example, bounds 220 px wide with margin 10 and 100 samples give 2 px per sample, so
        // range 25 to 50 spans left+60 to left+110; the margin also insets the top and bottom.
        if (totalNumberOfPoints <= 0) {
            resultRect = null;
        } else {
            int e = Math.min(totalNumberOfPoints, endPoint);
            int s = Math.max(0, startPoint);

            float scale = (float) (boundsRect.width() - outsideMargin - outsideMargin) / totalNumberOfPoints;
            float left = boundsRect.left + outsideMargin + s * scale;
            float top = boundsRect.top + outsideMargin;
            float right = boundsRect.left + outsideMargin + e * scale;
            float bottom = boundsRect.bottom - outsideMargin;
            resultRect = new Rect((int) left, (int) top, (int) right, (int) bottom);
        }

        if (resultRect != null) {
            canvas.drawRect(resultRect, fillPaint);
        }

    }

}
