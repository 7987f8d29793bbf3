package com.calnenex.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EcgFilterTest {

    @Test
    public void aSignalOnADriftingBaselineComesOutWithoutTheDrift() {
        int rate = 500;
        // Two channels, as the stream layer passes them: offset by 2048, the second with the
        // beats on a 0.2 Hz baseline swinging by ±400.
        short[] ecg = SyntheticEcg.ecg(rate, SyntheticEcg.regular(60, 10), 800, t -> 400 * Math.sin(2 * Math.PI * 0.2 * t));
        // Ten peaks of 800 at 1 s intervals, then 0.5 s more: 10.5 s, 5250 samples.
        EcgFilter filter = new EcgFilter();
        filter.init(rate, 2);

        int notReady = 0;
        int low = Integer.MAX_VALUE;
        int high = Integer.MIN_VALUE;
        int peak = Integer.MIN_VALUE;
        for (int i = 0; i < ecg.length; i++) {
            // Channel 0 is a constant 2048; it reads 0 or below until the filter is ready and 2048
            // afterwards.
            short[] out = filter.filter(new short[] {2048, (short) (ecg[i] + 2048)});
            if (out[0] <= 0) {
                notReady++;
                continue;
            }
            assertEquals(2048, out[0]);
            // Between the peaks (they sit on whole seconds here) only the baseline is left.
            int value = out[1] - 2048;
            // Shifting by rate / 2 treats output i as 0.5 s behind the input, e.g. i 750 is the
            // peak at 1 s.
            double t = (i - rate / 2) / (double) rate;
            if (Math.abs(t - Math.rint(t)) > 0.1) {
                low = Math.min(low, value);
                high = Math.max(high, value);
            }
            peak = Math.max(peak, value);
        }
        // The first second fills the filter's window.
        assertEquals(rate - 1, notReady);
        // The ±400 drift spans 800 before filtering.
        assertTrue("baseline " + low + ".." + high, high - low < 120);
        assertTrue("peak " + peak, peak > 700);
    }
}
