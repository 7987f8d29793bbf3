package com.calnenex.osdk.ecgbrowser;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draws a lead's ring as a sweeping trace: sample i at x0 + i * xStep, value v at
 * yBaseline - v * yScale. Until the ring is full only [0, writeIndex) is drawn; after that the
 * older part [writeIndex, end) too, not joined to the newest sample, so the sweep shows as a seam.
 */
final class WaveRenderer {
    private float xStep = 1f;
    private float yScale = 1f;
    /**
     * Reused between calls and only grown, so a frame does not allocate.
     */
    private float[] lines = new float[0];

    void setXStep(float xStep) {
        this.xStep = xStep;
    }

    void setYScale(float yScale) {
        this.yScale = yScale;
    }

    void drawWave(Canvas canvas, LeadBuffer lead, int x0, int yBaseline, Paint paint) {
        int[] data = lead.data;
        int writeIndex = lead.writeIndex;
        // The newest part, written since the last wrap.
        drawSegment(canvas, data, 0, writeIndex, x0, yBaseline, paint);
        if (lead.full || lead.fillEnabled) {
            // The older part starts at writeIndex and is not joined to sample writeIndex - 1,
            // which leaves the seam.
            drawSegment(canvas, data, writeIndex, data.length, x0, yBaseline, paint);
        }
    }

    // A polyline through the samples [from, to).
    private void drawSegment(Canvas canvas, int[] data, int from, int to, int x0, int yBaseline, Paint paint) {
        // Segments, one fewer than samples. A range of 0 or 1 samples draws nothing; [0, 5) gives
        // 4 segments and 16 floats.
        int count = to - from - 1;
        if (count <= 0) {
            return;
        }
        if (lines.length < count * 4) {
            lines = new float[count * 4];
        }
        int n = 0;
        for (int i = from; i < to - 1; i++) {
            // x comes from the absolute index i, so both parts stay at fixed screen positions.
            lines[n++] = x0 + i * xStep;
            lines[n++] = yBaseline - data[i] * yScale;
            lines[n++] = x0 + (i + 1) * xStep;
            lines[n++] = yBaseline - data[i + 1] * yScale;
        }
        // n is the number of floats filled, 4 per segment.
        canvas.drawLines(lines, 0, n, paint);
    }

    /**
     * The 1 mV standard mark: a pulse mvPx high and mvPx / 2 wide, its foot on the baseline y.
     */
    static void drawStandRect(Canvas canvas, Paint paint, int x, int y, float mvPx) {
        // Example: mvPx 63 gives w 31.5, the rise at x + 7.875 and the fall at x + 23.625.
        float w = mvPx / 2;
        float top = y - mvPx;
        canvas.drawLines(new float[]{
                x, y, x + w / 4, y,
                x + w / 4, y, x + w / 4, top,
                x + w / 4, top, x + w * 3 / 4, top,
                x + w * 3 / 4, top, x + w * 3 / 4, y,
                x + w * 3 / 4, y, x + w, y}, paint);
    }

    /**
     * The lead's name just above the standard mark; the paint's color and style are put back.
     */
    static void drawLeadTag(Canvas canvas, Paint paint, int x, int y, String name, float mvPx, int color, float fontSize) {
        int oldColor = paint.getColor();
        Paint.Style oldStyle = paint.getStyle();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(fontSize);
        paint.setTextAlign(Paint.Align.LEFT);
        // The baseline sits a quarter of the font size above the pulse top.
        canvas.drawText(name, x, y - mvPx - fontSize / 4, paint);
        paint.setColor(oldColor);
        paint.setStyle(oldStyle);
    }
}
