package com.calnenex.osdk.ecgbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives the ECG views as the collect and review screens do, on an 800x480 view at 10 px/mm:
 * 25 mm/s at 200 Hz puts a sample every 1.25 px, 10 mm/mV puts 1 mV (1000) at 100 px, and the
 * lead's baseline lies at y 240.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EcgBrowserTest {
    // A 600x800 screen of this size is 254 dpi, 10 px per mm.
    private static final float INCHES = 1000f / 254f;
    /**
     * Half the view's 480 px height.
     */
    private static final int BASELINE = 240;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The test polls this while changes arrive asynchronously, so it is synchronized.
     */
    private final List<String> changes = Collections.synchronizedList(new ArrayList<String>());
    private RealTimeEcgBrowser shown;

    @After
    public void tearDown() {
        // Destroying the surface ends the frame thread, so it does not outlive the test.
        if (shown != null) shown.surfaceDestroyed(shown.getHolder());
    }

    // Sets the view up as the screens do, lays it out and creates its surface (frame thread).
    private <T extends RealTimeEcgBrowser> T show(T browser, int sample) {
        // Set first so the reports caused by the calls below are caught; gain 10 and speed 25 come
        // back as 100/250.
        browser.setEcgBrowserInteractive((gain, speed) -> changes.add(gain + "/" + speed));
        browser.setSpeedAndGain(25, 10);
        browser.setSample(sample);
        browser.showFps(false);
        browser.clearEcg();
        browser.setScreenDPI(INCHES, 600, 800);
        browser.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        browser.layout(0, 0, 800, 480);
        // The frame thread starts here, so the buffer appears later and the tests wait for it.
        browser.surfaceCreated(browser.getHolder());
        shown = browser;
        return browser;
    }

    /**
     * Polls every 20 ms and fails with "timed out" after 10 s.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static int sum(int pixel) {
        return Color.red(pixel) + Color.green(pixel) + Color.blue(pixel);
    }

    // Row of the darkest pixel in column x that is dark and not red (the black trace), else -1.
    private static int traceRow(Bitmap image, int x) {
        int row = -1;
        for (int y = 0; y < image.getHeight(); y++) {
            int p = image.getPixel(x, y);
            // 0x180 is 384, an average channel value under 128; a red minus green gap of 0x50 or
            // more leaves out the red mark.
            if (sum(p) < 0x180 && Math.abs(Color.red(p) - Color.green(p)) < 0x50
                    && (row < 0 || sum(p) < sum(image.getPixel(x, row)))) row = y;
        }
        return row;
    }

    private static boolean near(int row, int expected) {
        // Allows 2 px either way around the expected row.
        return Math.abs(row - expected) <= 2;
    }

    // Pixels of the gray used by the lead tag, the speed/gain text and the time labels.
    private static int grayPixels(Bitmap image, int left, int top, int right, int bottom) {
        int count = 0;
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                // Only exact GRAY counts, so blended edge pixels do not; the tests only ask for
                // more than zero.
                if (image.getPixel(x, y) == Color.GRAY) count++;
            }
        }
        return count;
    }

    private static MotionEvent touch(int action, float... xy) {
        // xy holds x, y pairs, one pair a pointer.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i * 2];
            coords[i].y = xy[i * 2 + 1];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void pinch(View view, float[] from, float[] to) {
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, from[0], from[1]));
        // Pointer 1 goes down with both pointers in the event; ACTION_POINTER_UP below lifts it
        // again.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), from));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, to));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), to));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, to[0], to[1]));
    }

    @Test
    public void liveTraceSweepsOverEcgPaperAtTheSpeedAndGainSet() throws Exception {
        RealTimeEcgBrowser browser = show(new RealTimeEcgBrowser(context, Robolectric.buildAttributeSet().build()), 200);
        // Two reports of the starting gain and speed; the buffer awaited next holds 800 / 1.25 =
        // 640 samples.
        assertEquals("[100/250, 100/250]", changes.toString());
        // The frame thread makes the buffer of one screen width: 800 px at 1.25 px per sample.
        await(() -> browser.buffer != null && Math.abs(browser.buffer.sampleCount - 640) <= 1);

        // 2 s of baseline with a 1 mV step from 1 s to 1.2 s (x 250 to 300).
        for (int i = 0; i < 400; i++) browser.ecgPackage(new int[]{i >= 200 && i < 240 ? 1000 : 0});
        Bitmap image = browser.getDrawingEcgImage();
        assertTrue(near(traceRow(image, 245), BASELINE));
        // A 1000 step is 1 mV, 100 px above the baseline at 10 mm/mV.
        assertTrue(near(traceRow(image, 255), BASELINE - 100));
        assertTrue(near(traceRow(image, 295), BASELINE - 100));
        assertTrue(near(traceRow(image, 305), BASELINE));
        // 400 samples reach only x 500, so x 600 is still empty.
        assertEquals(-1, traceRow(image, 600));

        // Paper: 1 mm lines (x 10) and thicker 5 mm lines (x 50) over the background.
        int line = 0xFFF9D3CA;
        // Paper background; x 8 and 15 lie between the 1 mm lines, and x 48 lies within the
        // thicker 5 mm line at 50.
        int bg = 0xFFF7A8AB;
        assertEquals(line, image.getPixel(10, 455));
        assertEquals(line, image.getPixel(50, 455));
        assertEquals(bg, image.getPixel(15, 455));
        assertEquals(bg, image.getPixel(8, 455));
        assertEquals(line, image.getPixel(48, 455));
        // The 1 mV mark's top at x 30, 100 px over the baseline, in red.
        int reddest = 0;
        // Finds the row in column 30 where red most exceeds green.
        for (int y = 0; y < 480; y++) {
            int p = image.getPixel(30, y);
            int q = image.getPixel(30, reddest);
            if (Color.red(p) - Color.green(p) > Color.red(q) - Color.green(q)) reddest = y;
        }
        assertTrue(near(reddest, BASELINE - 100));
        // The lead tag over the mark, the speed text top left and the gain text top right.
        assertTrue(grayPixels(image, 10, 110, 60, BASELINE - 100) > 0);
        assertTrue(grayPixels(image, 0, 0, 150, 25) > 0);
        assertTrue(grayPixels(image, 650, 0, 800, 25) > 0);

        // The sweep goes on from the left over the oldest samples: 500 more at -0.5 mV fill
        // x 500 to 800 and then x 0 to 325.
        for (int i = 0; i < 500; i++) browser.ecgPackage(new int[]{-500});
        image = browser.getDrawingEcgImage();
        // -500 is -0.5 mV, 50 px below the baseline.
        assertTrue(near(traceRow(image, 100), BASELINE + 50));
        // x 400 still holds the first round's baseline: 500 samples fill 300 px to the right edge
        // and 325 px from the left.
        assertTrue(near(traceRow(image, 400), BASELINE));
        assertTrue(near(traceRow(image, 600), BASELINE + 50));

        browser.clearEcg();
        image = browser.getDrawingEcgImage();
        // After clearEcg neither the old nor the new samples are drawn.
        assertEquals(-1, traceRow(image, 100));
        assertEquals(-1, traceRow(image, 400));
    }

    @Test
    public void pinchChangesSpeedOrGainAndDoubleTapGoesBack() throws Exception {
        RealTimeEcgBrowser browser = show(new RealTimeEcgBrowser(context), 200);
        await(() -> browser.buffer != null);
        // Drops the two reports made by show().
        changes.clear();

        // Fingers apart sideways: faster paper; the buffer then holds 800 px at 2.5 px per sample.
        pinch(browser, new float[]{300, 240, 400, 240}, new float[]{250, 240, 450, 240});
        // Speed goes from 250 to 500, so a screen width is 800 / 2.5 = 320 samples.
        await(() -> changes.contains("100/500"));
        await(() -> Math.abs(browser.buffer.sampleCount - 320) <= 1);
        // Fingers together up and down: less gain.
        pinch(browser, new float[]{400, 100, 400, 380}, new float[]{400, 200, 400, 280});
        // Bringing the fingers together vertically takes the gain from 100 to 50.
        await(() -> changes.contains("50/500"));
        assertEquals("[100/500, 50/500]", changes.toString());

        long t = SystemClock.uptimeMillis();
        browser.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 240, 0));
        browser.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 400, 240, 0));
        // The second down 150 ms after the first restores 100/250 at once, without waiting for its
        // up.
        browser.onTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 400, 240, 0));
        assertEquals("[100/500, 50/500, 100/250]", changes.toString());
    }

    // A record at 200 Hz whose value in second n is n * step (n * 0.1 mV is n * 10 px up).
    static final class Record implements DataSourceEcgBrowser.DataSourceReader {
        final int step;
        final long packages;
        /**
         * Volatile since the test polls them while the browser calls read and updateIndex.
         */
        volatile int reads = 0;
        volatile int index = -1;

        Record(int step) {
            this(step, 2000);
        }

        Record(int step, long packages) {
            this.step = step;
            this.packages = packages;
        }

        @Override
        public ArrayList<int[]> read(long from, int maxRead) {
            ArrayList<int[]> data = new ArrayList<>();
            // Stops at getPackageNum, so a read near or past the end returns fewer entries or
            // none.
            for (long i = from; i < from + maxRead && i < getPackageNum(); i++) {
                // E.g. step 100: package 1000 is second 5, value 500, 0.5 mV.
                data.add(new int[]{(int) (i / 200) * step});
            }
            reads++;
            return data;
        }

        @Override
        public void updateIndex(int currentPackage) {
            index = currentPackage;
        }

        @Override
        public long getPackageNum() {
            return packages;
        }

        @Override
        public int getSample() {
            return 200;
        }

        @Override
        public long getDataStartTime() {
            return 0;
        }
    }

    @Test
    public void playbackShowsTheRecordAroundTheOffsetAndScrolls() throws Exception {
        // Shown at 500 Hz first; the record's 200 Hz replaces it before the reader is set.
        DataSourceEcgBrowser browser = show(new DataSourceEcgBrowser(context, Robolectric.buildAttributeSet().build()), 500);
        final List<String> shownSeconds = Collections.synchronizedList(new ArrayList<String>());
        browser.setDataSourceIndex((index, from, to) -> shownSeconds.add(index + "/" + from + "/" + to));
        Record record = new Record(100);
        browser.setSample(record.getSample());
        browser.setDataSourceReader(record);

        // Second 5 in the middle: packages 680 to 1320, seconds 3.4 to 6.6 across the width.
        assertTrue(browser.setOffsetTimeTo(5));
        // 640 packages around package 1000 are 680 to 1320; "5/3/6" holds the middle, first and
        // last seconds, rounded down. x 400 is second 5: 500, 50 px up.
        await(() -> shownSeconds.contains("5/3/6") && near(traceRow(browser.getDrawingEcgImage(), 400), BASELINE - 50));
        assertEquals(5, record.index);
        Bitmap image = browser.getDrawingEcgImage();
        // x 100 is package 760, second 3 (30 px up); x 700 is package 1240, second 6 (60 px up).
        assertTrue(near(traceRow(image, 100), BASELINE - 30));
        assertTrue(near(traceRow(image, 700), BASELINE - 60));
        // The range indicator on top marks 680..1320 of 2000 (x 273 to 528) in white.
        assertEquals(Color.WHITE, image.getPixel(400, 2));
        // 680 / 2000 * 800 is x 272 and 1320 / 2000 * 800 is x 528, so x 400 is inside and x 200
        // outside.
        assertTrue(image.getPixel(200, 2) != Color.WHITE);
        // Time labels at the bottom every second: "4s" at x 150, "5s" at 400, none at 275.
        assertTrue(grayPixels(image, 135, 430, 170, 458) > 0);
        // Second 4 is package 800, (800 - 680) * 1.25 = x 150; second 5 is x 400.
        assertTrue(grayPixels(image, 385, 430, 420, 458) > 0);
        assertEquals(0, grayPixels(image, 260, 430, 290, 458));

        // A drag of 250 px to the left is 1 s later.
        long t = SystemClock.uptimeMillis();
        // 250 px at 1.25 px per package is 200 packages, 1 s, so the middle moves to second 6,
        // showing 4.4 to 7.6 s.
        browser.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 300, 0));
        browser.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 500, 300, 0));
        browser.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 350, 300, 0));
        browser.onTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 350, 300, 0));
        await(() -> shownSeconds.contains("6/4/7") && near(traceRow(browser.getDrawingEcgImage(), 400), BASELINE - 60));

        // Back to the start, then another record at the same offset and rate.
        shownSeconds.clear();
        browser.setOffsetTimeTo(0);
        // At offset 0 the window starts at package 0 and covers 0 to 3.2 s; x 400 is package 320,
        // second 1, 10 px up.
        await(() -> shownSeconds.contains("1/0/3") && near(traceRow(browser.getDrawingEcgImage(), 400), BASELINE - 10));
        Record other = new Record(-100);
        browser.setDataSourceReader(other);
        // The new reader keeps the offset: second 1 at -100 puts x 400 10 px below the baseline.
        await(() -> other.reads > 0 && near(traceRow(browser.getDrawingEcgImage(), 400), BASELINE + 10));
    }

    @Test
    public void recordShorterThanTheScreenIsFollowedByTheBaseline() throws Exception {
        DataSourceEcgBrowser browser = show(new DataSourceEcgBrowser(context), 500);
        // 2.5 s at 200 Hz (x 0 to 625), seconds 0 to 2 at 0, 0.5 and 1 mV.
        Record record = new Record(500, 500);
        // 500 packages end at x 625: x 500 is package 400, second 2 (100 px up), x 300 is package
        // 240, second 1 (50 px up), x 700 lies past the end, and "1s" sits at package 200, x 250.
        browser.setSample(record.getSample());
        browser.setDataSourceReader(record);
        await(() -> record.reads > 0 && near(traceRow(browser.getDrawingEcgImage(), 500), BASELINE - 100));
        Bitmap image = browser.getDrawingEcgImage();
        assertTrue(near(traceRow(image, 300), BASELINE - 50));
        assertTrue(near(traceRow(image, 700), BASELINE));
        // Labels from 0s at the left edge: "1s" at x 250.
        assertTrue(grayPixels(image, 235, 430, 270, 458) > 0);
    }
}
