/*
 * Drives EcgDetector with synthetic ECG signals and records everything its listener receives. run
 * attaches a fresh Recorder and feeds each sample raised by 2048. Results, warnings and heart-rate
 * changes are kept in the order they arrive. The tests check each beat's interval and heart rate
 * at two sample rates, the sequence of rate changes, and the rhythm code for an irregular stretch.
 */
package com.ecglib.signal.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calnenex.process.SyntheticEcg;
import com.dallatec.analysis.model.AnalysisResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EcgDetectorTest {

    /**
     * Keeps each result, a copy of its warning array and each rate status in arrival order; motion
     * samples are ignored.
     */
    private static class Recorder implements EcgDetector.Listener {
        final List<AnalysisResult> results = new ArrayList<>();
        final List<int[]> warnings = new ArrayList<>();
        final List<Integer> statuses = new ArrayList<>();

        @Override
        public void onMotion(double[] sample) {
        }

        @Override
        public void onResult(AnalysisResult result, int[] warning) {
            results.add(result);
            // A copy, so each entry keeps the values of its own call even if the same array object
            // is passed again.
            warnings.add(warning.clone());
        }

        @Override
        public void onHeartRateChanged(int status) {
            statuses.add(status);
        }
    }

    /** Feeds the samples as the stream layer does, offset by 2048. */
    private static Recorder run(EcgDetector detector, short[] samples) {
        Recorder recorder = new Recorder();
        detector.setListener(recorder);
        for (short sample : samples) {
            // The cast back to short would wrap values outside the short range; samples with an
            // amplitude of 800 stay well inside it.
            detector.feedSample((short) (sample + 2048));
        }
        return recorder;
    }

    @Test
    public void reportsEachBeatWithItsIntervalAndTheInputsHeartRate() throws Exception {
        for (int rate : new int[] {200, 500}) {
            EcgDetector detector = new EcgDetector();
            detector.setSampleRate(rate);
            // 20 beats at 72 bpm, then 20 at 100 bpm, give 40 intervals in seconds.
            double[] rr = SyntheticEcg.join(SyntheticEcg.regular(72, 20), SyntheticEcg.regular(100, 20));
            Recorder recorder = run(detector, SyntheticEcg.ecg(rate, rr, 800, t -> 0));

            // The two beats in the detector's first 2 s are not reported; the second gives the first
            // reported beat its interval.
            assertEquals("one result per beat at " + rate + " Hz", 38, recorder.results.size());
            for (int i = 0; i < 38; i++) {
                // The interval in samples is rate × seconds; for example, 60/72 s at 200 Hz is
                // about 166.7 samples, checked to within one sample.
                double expected = rate * rr[i + 2];
                assertEquals("beat " + i + " at " + rate + " Hz", expected, recorder.results.get(i).interval, 1.0);
            }
            // Reported beat 17 uses rr[19], the last 72 bpm interval; beat 37 uses rr[39], in the
            // 100 bpm run.
            assertEquals(72, recorder.results.get(17).heartRate);
            assertEquals(100, recorder.results.get(37).heartRate);
            // The rate is reported as it changes: 0 at the start, 72, then on to 100.
            List<Integer> statuses = recorder.statuses;
            assertEquals(0, (int) statuses.get(0));
            // A positive index means 72 appears, but not as the first status.
            assertTrue(statuses.toString(), statuses.indexOf(72) > 0);
            assertEquals(100, (int) statuses.get(statuses.size() - 1));
            // No status repeats the one before it, so a status arrives only when the rate changes.
            for (int i = 1; i < statuses.size(); i++) {
                assertFalse(statuses.get(i).equals(statuses.get(i - 1)));
            }
        }
    }

    @Test
    public void anIrregularRhythmGivesARhythmCodeThatARegularOneDoesNot() throws Exception {
        // No setSampleRate call is made, while the signal is generated at 200 Hz.
        Recorder regular = run(new EcgDetector(), SyntheticEcg.ecg(200, SyntheticEcg.regular(72, 30), 800, t -> 0));
        for (int i = 0; i < regular.results.size(); i++) {
            // Every beat of the regular rhythm has rhythm code 0 in the first slot of its warning,
            // and no alarm.
            assertEquals(0, regular.warnings.get(i)[0]);
            assertFalse(regular.results.get(i).alarm);
        }

        // Two regular beats followed by an irregular run, which together give 30 reported beats.
        double[] rr = SyntheticEcg.join(SyntheticEcg.regular(72, 2), SyntheticEcg.irregular(30, 7));
        Recorder irregular = run(new EcgDetector(), SyntheticEcg.ecg(200, rr, 800, t -> 0));
        assertEquals(30, irregular.results.size());
        int[] last = irregular.warnings.get(29);
        // The last beat's warning holds 1 and code 12, and the same 12 appears as the result
        // item's arrhythmiaType.
        assertEquals(1, last[0]);
        assertEquals(12, last[1]);
        assertTrue(irregular.results.get(29).alarm);
        assertEquals(12, irregular.results.get(29).item.arrhythmiaType);
    }
}
