/*
 * Checks how an ECG record is read, written back and drawn, using a bundled sample asset.
 * Robolectric runs with native graphics, so the Bitmap pixels that are tested are really drawn.
 * The first test reads the sample through EcgFile.read and checks its rate, length and R-wave
 * peaks. It then writes the record into the temporary folder and reads it back. The second test
 * builds a record in memory to check that a zero sample rate is refused and how a long record is
 * paged. The third has EcgPicHelper draw the first page of the sample, then checks the pixels and
 * saves the picture as a PNG.
 */
package com.dorrobex.modulesnaposapi.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/** The bundled sample (60 bpm, 500 Hz, R waves of 1 mV), the .ecg file and the report picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EcgFileTest {
    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so the first
     * write in a test always starts with no file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static EcgDataSource sample() throws Exception {
        // The stream is opened from the Robolectric application's assets, so the sample must be
        // packaged with the test assets.
        return EcgFile.read(RuntimeEnvironment.getApplication().getAssets().open("60hr500hz1mv.ecg"));
    }

    // a black trace pixel within 5 px above or below
    private static boolean dark(Bitmap bitmap, int x, int y) {
        // Checks eleven rows, y-5 through y+5, which allows for the line's thickness; y must be at
        // least 5 px from the top and bottom edges, or getPixel throws.
        for (int dy = -5; dy <= 5; dy++) {
            int p = bitmap.getPixel(x, y + dy);
            // A pixel counts as trace only when its three channels add up to less than 256, which
            // is much darker than the paper that the picture test checks.
            if (Color.red(p) + Color.green(p) + Color.blue(p) < 0x100) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theSampleIsTenSecondsAt60BpmAnd1mVAndSurvivesAWriteAndRead() throws Exception {
        EcgDataSource data = sample();
        assertEquals(500, data.getSample());
        assertEquals(10, data.getSeconds());
        int[] lead = data.getInterceptEcgData(0);
        int beats = 0;
        // Stops one short of each end so that both neighbours exist; each value of exactly 1000
        // must be a strict local peak, and 60 bpm over 10 s gives ten of them.
        for (int i = 1; i < lead.length - 1; i++) {
            if (lead[i] == 1000) {
                beats++;
                assertTrue(lead[i - 1] < 1000 && lead[i + 1] < 1000);
            }
        }
        assertEquals(10, beats);
        // Lead 8 gives only 2 × 500 = 1000 samples, a shorter page than lead 0.
        assertEquals(2 * 500, data.getInterceptEcgData(8).length);

        File file = new File(folder.getRoot(), "record.ecg");
        assertTrue(EcgFile.write(file, data));
        assertFalse("an existing file is kept", EcgFile.write(file, data));
        EcgDataSource back = EcgFile.read(file);
        assertEquals(data.getDataStartTime(), back.getDataStartTime());
        assertArrayEquals(lead, back.getInterceptEcgData(0));
        // The record has 10 s × 500 Hz = 5000 samples, so a request for 100 samples starting at
        // 4998 is cut to the last 2.
        assertEquals(2, back.read(4998, 100).size());
        // A missing file gives null rather than an exception.
        assertNull(EcgFile.read(new File(folder.getRoot(), "none.ecg")));
    }

    @Test
    public void aRecordWithoutSampleRateIsRefusedAndALongOneGivesOnePage() throws Exception {
        try {
            new EcgDataSource(0, 0);
            // fail() throws an AssertionError, which is an Error, so the catch of Exception below
            // does not swallow it.
            fail();
        } catch (Exception expected) {
        }
        EcgDataSource data = new EcgDataSource(0, 200);
        // 45 s at 200 Hz is 9000 packages; the first value of each is its own index, so each value
        // on the page shows its position in the record.
        for (int i = 0; i < 200 * 45; i++) {
            data.addPackage(new int[]{i, 0});
        }
        assertEquals(45, data.getSeconds());
        int[] page = data.getInterceptEcgData(0);
        assertEquals(200 * EcgDataSource.INTERCEPT_SECONDS, page.length);
        // 200 × 30 − 1 = 5999 is the index of the last sample in the first 30 s, so the page is
        // taken from the start of the 45 s record.
        assertEquals(200 * 30 - 1, page[page.length - 1]);
    }

    @Test
    public void thePictureShowsTheTraceOnEcgPaper() throws Exception {
        EcgDataSource data = sample();
        // 254 px per inch divided by 25.4 mm per inch gives 10 px per mm.
        EcgPicHelper helper = new EcgPicHelper(254); // 10 px a millimetre
        // A 250 mm row holds 10 s, so each of the 500 samples a second spans 25/500 = 0.05 mm, or
        // half a pixel.
        helper.ecgSampleHz = data.getSample();
        helper.name = "张三";
        Bitmap bitmap = helper.drawEcgBitmap(data.getInterceptEcgData(0));
        // one 10 s row of 250 mm with 5 mm margins; header 14 mm, row 30 mm
        assertEquals(2600, bitmap.getWidth());
        // Width (5 + 250 + 5) mm × 10 = 2600; height (5 + 14 + 30 + 5) mm × 10 = 540.
        assertEquals(540, bitmap.getHeight());
        // first R wave at 0.36 s (9 mm), 10 mm above the baseline that lies 20 mm into the row
        int x = 50 + 90, baseline = 190 + 200;
        // x is the 5 mm margin plus 9 mm; the baseline is 5 mm margin + 14 mm header + 20 mm = 390
        // px, and a 10 mm R wave reaches 100 px above it.
        assertTrue(dark(bitmap, x, baseline - 100));
        // 10 mm later, at 0.76 s, the trace has returned to the baseline and the pixel at R-wave
        // height is paper.
        assertFalse(dark(bitmap, x + 100, baseline - 100));
        assertTrue(dark(bitmap, x + 100, baseline));
        assertTrue("paper", Color.red(bitmap.getPixel(x + 100, baseline - 100)) > 0xC0);

        File png = new File(folder.getRoot(), "record.png");
        // The saved PNG must decode to the same 2600 px width.
        assertTrue(helper.saveBitmapWithPng(png.getPath(), bitmap));
        byte[] bytes = Files.readAllBytes(png.toPath());
        assertEquals(2600, BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth());
        // A path whose parent directory is missing gives false rather than an exception.
        assertFalse(helper.saveBitmapWithPng(new File(folder.getRoot(), "no/dir.png").getPath(), bitmap));
    }
}
