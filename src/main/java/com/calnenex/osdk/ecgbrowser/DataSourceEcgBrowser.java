/*
 * ECG view built on RealTimeEcgBrowser that draws stored data from a DataSourceReader and scrolls
 * through it instead of following live data. Callers and horizontal drags only set a requested
 * package offset. checkOnDrawing compares that offset with the last one drawn and, when they
 * differ, reads a view-wide window around it and feeds it to ecgPackage. It then reports the
 * window to the scrollbar, the reader and an optional DataSourceIndex. Setting lastOffsetPackage
 * to -1 forces a re-read at the same offset; changing the reader and clearing or resetting the
 * view do this. Each pass also sizes the scrollbar strip and the time/lead painter that drawFrame
 * draws.
 */
package com.calnenex.osdk.ecgbrowser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * graph base on DataSourceReader.<br/>
 * not a real time graph.
 */
public class DataSourceEcgBrowser extends RealTimeEcgBrowser {

    private DataSourceReader dataSourceReader;
    private DataSourceIndex  dataSourceIndex;
    private RangeIndicator   scrollbarPainter = new RangeIndicator();
    private TimeLeadPainter  timeLeadPainter  = new TimeLeadPainter();
    private boolean          showTimeString   = true;

    public boolean isShowTimeString() {
        return showTimeString;
    }

    public void setShowTimeString(boolean showTimeString) {
        this.showTimeString = showTimeString;
    }

    public DataSourceEcgBrowser(Context context) {
        this(context, null);
    }

    public DataSourceEcgBrowser(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DataSourceEcgBrowser(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Default scrollbar colours are opaque white for the active range and translucent red for
        // the rest.
        setScrollbarColor(Color.WHITE, 0x44FF0000);
    }

    public void setDataSourceIndex(DataSourceIndex dataSourceIndex) {
        this.dataSourceIndex = dataSourceIndex;
    }

    public void setDataSourceReader(DataSourceReader dataSourceReader) {
        this.dataSourceReader = dataSourceReader;
        lastOffsetPackage.set(-1); // read again even when the offset and sample rate stay the same
        setOffsetPackageTo(0);// always set 'bottom start' when changing source.
    }

    public boolean setOffsetTimeTo(int time) {
        if (dataSourceReader == null) {
            return false;
        }
        // A time of -1 jumps to the last package.
        if (time == -1) {
            return setOffsetPackageTo(-1);
        } else {
            // Seconds times samples per second gives the package offset; for example, time 10 at
            // sample 250 gives package 2500.
            long offsetPackage = time * dataSourceReader.getSample();
            return setOffsetPackageTo(offsetPackage);
        }
    }

    /**
     * offsetPackage is the requested position and lastOffsetPackage the position last drawn.
     * setOffsetPackageTo writes the first, and checkOnDrawing reads both.
     */
    AtomicLong offsetPackage     = new AtomicLong(-1);
    AtomicLong lastOffsetPackage = new AtomicLong(-1);

    public boolean setOffsetPackageTo(long offset) {
        if (dataSourceReader == null) {
            return false;
        }
        long packageCount = dataSourceReader.getPackageNum();
        // Valid offsets run from -1 to packageCount - 1, and -1 maps to the last package; with 100
        // packages, 100 is rejected and -1 becomes 99. Rejected offsets leave the position
        // unchanged. With an empty source only -1 passes and stays -1, which checkOnDrawing then
        // skips.
        if (-1 <= offset && offset < packageCount) {
            if (offset == -1) offset = packageCount - 1;
            offsetPackage.set(offset);
            return true;
        }
        return false;
    }

    /**
     * Horizontal pixel shift passed to the time labels so they move with the trace.
     */
    private float timeOffset = 0;

    @Override
    public void checkOnDrawing() {
        super.checkOnDrawing();
        // data is only read once the view size is set.
        if (!(getScaleWidth() <= 0)) {
            long offsetPackage = this.offsetPackage.get();
            // Data is read only when the requested offset differs from the one last drawn.
            if (offsetPackage != lastOffsetPackage.get()) {
                lastOffsetPackage.set(offsetPackage);
                if (dataSourceReader != null) {
                    long packageNum = dataSourceReader.getPackageNum();
                    if (offsetPackage >= 0 && offsetPackage <= packageNum - 1) {

                        // <calculate offset>
                        float packageScaleWidth = this.getScaleWidth();
                        // The window is as wide as the view in packages and is centred on the
                        // offset, except near the ends. With 1000 packages and width 200: offset
                        // 500 gives 400 to 600, offset 950 gives 800 to 1000 with mid 900, and
                        // offset 50 gives 0 to 200 with mid 100.
                        long from = (long) (Math.min((long) (packageNum - packageScaleWidth / 2),
                                offsetPackage) - packageScaleWidth / 2);
                        if (from < 0) {
                            from = 0;
                        }
                        long midPackage = (long) (from + packageScaleWidth / 2);
                        long to = Math.min((long) (from + packageScaleWidth), packageNum);
                        // Package positions divided by samples per second give second indices;
                        // with sample 250, mid package 500 gives index 2.
                        int midIndex = (int) (midPackage / dataSourceReader.getSample());
                        int fromIndex = (int) (from / dataSourceReader.getSample());
                        int toIndex = (int) (to / dataSourceReader.getSample());

                        // update index
                        dataSourceReader.updateIndex(midIndex);
                        // The scrollbar gets the range in packages, while the reader and the index
                        // listener get it in seconds.
                        scrollbarPainter.setRange((int) from, (int) to);
                        if (dataSourceIndex != null) {
                            dataSourceIndex.updateIndex(midIndex, fromIndex, toIndex);
                        }

                        // draw ecg
                        ArrayList<int[]> data = dataSourceReader.read(from, (int) (to - from));
                        // Each package that is read goes to ecgPackage in order.
                        for (int[] aData : data) {
                            ecgPackage(aData);
                        }
                        // When the whole source is shorter than the view, zero packages pad the
                        // trace; width 200 with 150 packages adds 50. from is then 0, so the
                        // labels need no shift.
                        int empty = (int) (packageScaleWidth - packageNum);
                        if (empty > 0) {
                            // padding with empty
                            int[] emptyPackage = new int[]{0};
                            for (int i = 0; i < empty; i++) {
                                ecgPackage(emptyPackage);
                            }
                            timeOffset = 0;
                        } else {
                            // Otherwise the labels shift left by the window start converted to
                            // pixels.
                            timeOffset = -from * getScale().getPixelsPerPackage();
                        }
                    }
                }
            }
        }

        // Sizes are given in millimetres and converted to pixels on every pass.
        float scrollbarLineWidth = dpiConverter.mmToPx(0.15f);
        float rangeHeight = dpiConverter.mmToPx(0.5f);

        // scrollbar bounds
        if (dataSourceReader != null) {
            long packageNum = dataSourceReader.getPackageNum();
            Rect rect = getRect();
            int left = rect.left;
            int top = rect.top;
            int right = rect.right;
            // The scrollbar is a 0.5 mm strip along the top edge of the drawing area.
            int bottom = (int) (rangeHeight + rect.top);
            scrollbarPainter.setBounds(new Rect(left, top, right, bottom), (int) packageNum,
                    (int) scrollbarLineWidth);
        }

        timeLeadPainter.setFontSize(dpiConverter.mmToPx(getSpeedGainFontSize()));
        timeLeadPainter.setStandLineColor(getStandLineColor());
        timeLeadPainter.setLeadTagColor(getLeadTagColor());
        // speed/gain
        timeLeadPainter.setUnitWidth(getScale().getUnitWidth());
        timeLeadPainter.setTickLength(dpiConverter.mmToPx(0.15f));
        timeLeadPainter.setTextMargin(dpiConverter.mmToPx(2.5f));
        timeLeadPainter.setStrokeWidth(dpiConverter.mmToPx(0.5f));
    }

    public void setScrollbarColor(int activeColor, int inactiveColor) {
        this.scrollbarPainter.setColors(activeColor, inactiveColor);
    }

    @Override
    protected final void onEcgCleared() {
        // re-read data.
        long offset = offsetPackage.get();
        // Clearing the last-drawn offset makes the next checkOnDrawing re-read at the same offset.
        // setOffsetPackageTo checks that offset against the current package count again.
        lastOffsetPackage.set(-1);
        setOffsetPackageTo(offset);
    }

    @Override
    protected final void onReset() {
        super.onReset();
        // A reset re-reads the data just as clearing does.
        onEcgCleared();
    }

    @Override
    protected final void onDragX(float dxPixel) {
        super.onDragX(dxPixel);
        moveX(dxPixel);
    }

    public boolean moveX(float dxPixel) {
        // Pixels convert to packages and are added to the current offset, and the result is
        // truncated. A result of exactly -1 is clamped to 0 so it is not taken as "last package";
        // other negatives are rejected.
        float dxPackage = dxPixel * getScale().getPackagesPerPixel();
        long o = (long) (offsetPackage.get() + dxPackage);
        if (o == -1) o = 0;
        return setOffsetPackageTo(o);
    }

    public boolean moveY(float dyPixel) {
        boolean success = false;
        // The top margin moves only when isScrolledOut allows it; otherwise the method returns
        // false and nothing changes.
        boolean needScroll = isScrolledOut(dyPixel);
        if (needScroll) {
            topMargin -= dyPixel;
            success = true;
        }
        return success;
    }

    @Override
    public void drawFrame(Canvas canvas) {
        super.drawFrame(canvas);
        // The scrollbar is drawn over the base frame, and time labels are drawn only while
        // showTimeString is set.
        scrollbarPainter.draw(canvas);
        if (showTimeString) {
            timeLeadPainter.draw(canvas, getRect(), timeOffset);
        }
    }

    /**
     * from and maxRead are counted in packages, while updateIndex receives a second index, the
     * window's middle package divided by getSample.
     */
    public interface DataSourceReader {
        /**
         * read with limitation of range.
         *
         * @param from    from
         * @param maxRead max.
         */
        ArrayList<int[]> read(long from, int maxRead);

        /**
         * update playing index, current read index.
         */
        void updateIndex(int currentPackage);

        /**
         * get package num.
         */
        long getPackageNum();

        /**
         * get sample / s.
         */
        int getSample();

        /**
         * get data start time.
         */
        long getDataStartTime();
    }

    /**
     * called when reader update index.
     */
    public interface DataSourceIndex {
        /**
         * update current index and view range.
         */
        void updateIndex(int currentPackage, int from, int to);
    }
}
