/*
 * Tests EcgProcessor's motion path and its handling of rates it refuses. process takes raw
 * accelerometer axes and returns them filtered and offset, and each call also produces one
 * onMotion sample for the listener. Later input can move the motion value from 0 to 1. feedSample
 * takes ECG samples offset by 2048; beats and rate changes arrive through the Recorder, which
 * keeps only the latest status.
 */
package com.tortarix.core.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calnenex.process.SyntheticEcg;
import com.galrizo.data.beat.BeatInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EcgProcessorTest {

    /**
     * waves keeps each motion sample; status holds only the latest rate, and stays -1 until the
     * first change is reported.
     */
    private static class Recorder implements EcgProcessor.EcgListener {
        final List<double[]> waves = new ArrayList<>();
        final List<BeatInfo> beats = new ArrayList<>();
        int status = -1;

        @Override
        public void onMotion(double[] sample) {
            waves.add(sample);
        }

        @Override
        public void onResult(BeatInfo result, int[] warnings) {
            beats.add(result);
        }

        @Override
        public void onHeartRateChanged(int s) {
            status = s;
        }
    }

    @Test
    public void motionSamplesComeBackFilteredAndReachOnMotion() throws Exception {
        EcgProcessor processor = new EcgProcessor();
        Recorder recorder = new Recorder();
        processor.setListener(recorder);
        // 25 samples a second, which sets the timescale of the filtering and of the 2 Hz swing
        // below.
        processor.setAccSample(25);

        // Lying still with gravity on z, with ±100 of noise on x: the output keeps gravity
        // (offset by 512) and smooths the noise.
        for (int i = 0; i < 100; i++) {
            short[] out = processor.process((short) (i % 2 == 0 ? 100 : -100), (short) 0, (short) 256);
            // The first eleven outputs are skipped while the filter settles.
            if (i > 10) {
                // Each output axis is its input plus 512: x stays within 30 of 512 despite the
                // ±100 input, y (0) gives 512, and z (256) gives 768.
                assertTrue("x " + out[0], Math.abs(out[0] - 512) < 30);
                assertEquals(512, out[1]);
                assertEquals(768, out[2]);
            }
        }
        // One onMotion call is made for each process call.
        assertEquals(100, recorder.waves.size());
        assertEquals(0, recorder.waves.get(99)[0], 0);
        // Element 5 of the motion sample stays within 5 of the z input, 256.
        assertEquals(256, recorder.waves.get(99)[5], 5);

        // Swinging at 2 Hz: the motion value turns to moving.
        for (int i = 0; i < 100; i++) {
            // A 2 Hz sine sampled at 25 Hz repeats every 12.5 samples, with an x amplitude of 300.
            processor.process((short) (300 * Math.sin(2 * Math.PI * 2 * i / 25.0)), (short) 0, (short) 256);
        }
        assertEquals(200, recorder.waves.size());
        assertEquals(1, recorder.waves.get(199)[0], 0);
    }

    @Test
    public void refusedRatesAreHandledAsTheCodeSays() throws Exception {
        EcgProcessor processor = new EcgProcessor();
        // 50 is accepted; the next value, 30, is refused with an exception.
        processor.setAccSample(50);
        try {
            processor.setAccSample(30);
            fail();
        } catch (Exception e) {
            // The message is compared exactly, including its spacing and spelling.
            assertEquals("accSampleSetError  unknow param accSample=30", e.getMessage());
        }

        // 300 Hz is ignored: the samples are still read at 200 Hz.
        processor.setSampleRate(300);
        Recorder recorder = new Recorder();
        processor.setListener(recorder);
        // 12 beats at 60 bpm sampled at 200 Hz, each raised by 2048 as the stream layer sends
        // them.
        for (short sample : SyntheticEcg.ecg(200, SyntheticEcg.regular(60, 12), 800, t -> 0)) {
            processor.feedSample((short) (sample + 2048));
        }
        // The first beat, in the detector's first 2 s, is not reported.
        assertEquals(11, recorder.beats.size());
        // The last rate reported is 60, matching the input.
        assertEquals(60, recorder.status);
    }
}
