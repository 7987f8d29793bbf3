/*
 * Draws a time ruler along the bottom edge of a rectangle, with one tick and one label such as
 * "3s" per whole second. The ruler is shifted by the given offset so it can follow a scrolling
 * trace. The setters only store values, and draw reads them on every call and reuses one Paint, so
 * a change shows at the next draw.
 */
package com.calnenex.osdk.ecgbrowser;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

// 在波形底部每秒画一个刻度和秒数，随波形平移。
public final class TimeLeadPainter {
    private float fontSize = 12f;
    /**
     * Starts at 0, so draw does nothing until setUnitWidth is given a positive value.
     */
    private float unitWidth = 0f;
    private float tickLength = 1f;
    private float textMargin = 0f;
    private float strokeWidth = 1f;
    private int standLineColor = 0xFFFF0000;
    private int leadTagColor = 0xFF888888;
    private Paint paint = new Paint();

    public final void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public final void setStandLineColor(int color) {
        this.standLineColor = color;
    }

    public final void setLeadTagColor(int color) {
        this.leadTagColor = color;
    }

    // Pixels of one second.
    public final void setUnitWidth(float unitWidth) {
        this.unitWidth = unitWidth;
    }

    public final void setTickLength(float tickLength) {
        this.tickLength = tickLength;
    }

    // Height of the label's baseline above the bottom edge.
    public final void setTextMargin(float textMargin) {
        this.textMargin = textMargin;
    }

    public final void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    /**
     * Second n sits at rect.left + timeOffset + n * unitWidth; only those inside rect are drawn.
     */
    public final void draw(Canvas canvas, Rect rect, float timeOffset) {
        // This guard also prevents division by zero below, and a loop that never ends because x
        // would never pass rect.right.
        if (unitWidth <= 0) {
            return;
        }
        paint.setTextSize(fontSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeWidth(strokeWidth);
        // Finds the smallest n from 0 up whose x is not left of rect.left. For example, timeOffset
        // -250 and unitWidth 100 give ceil(2.5) = 3, so the first tick is at left + 50. Offset 30
        // gives 0, with the tick at left + 30. Seconds below 0 are never drawn.
        int first = (int) Math.max(0, Math.ceil(-timeOffset / unitWidth));
        for (int n = first; ; n++) {
            float x = rect.left + timeOffset + n * unitWidth;
            // A tick exactly on rect.right is still drawn.
            if (x > rect.right) {
                break;
            }
            // One paint draws both the tick and the text, so its color and style are switched for
            // each second.
            paint.setColor(standLineColor);
            paint.setStyle(Paint.Style.STROKE);
            // The tick rises from the bottom edge by tickLength pixels.
            canvas.drawLine(x, rect.bottom, x, rect.bottom - tickLength, paint);
            paint.setColor(leadTagColor);
            paint.setStyle(Paint.Style.FILL);
            // The label is centered on the tick because of the CENTER alignment.
            canvas.drawText(n + "s", x, rect.bottom - textMargin, paint);
        }
    }
}
