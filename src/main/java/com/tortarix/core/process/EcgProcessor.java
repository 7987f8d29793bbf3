package com.tortarix.core.process;

import com.galrizo.data.beat.BeatInfo;
import com.galrizo.report.model.BeatFeedback;
import com.dallatec.stream.SampleConfig;
import com.calnenex.filter.MotionFilter;
import com.calnenex.filter.SmoothingFilter;
import com.calnenex.process.EcgAnalyzer;

import test.com.BeatAnnotator;
import test.com.RhythmAnalyzer;

/**
 * Wraps EcgAnalyzer. It shapes raw samples into 10-bit wave output and turns the analyzer's
 * integer results into BeatInfo objects for one listener.
 */
public final class EcgProcessor implements com.calnenex.process.EcgListener {

    static final int WAVE_OFFSET = 512;
    static final int SMP_RATE_NORM = 200;
    static final int SMP_RATE_HIGH = 500;

    private SmoothingFilter signalFilter = new SmoothingFilter();
    private EcgAnalyzer beatProcessor = new EcgAnalyzer();
    private EcgListener listener;

    private boolean accelOn = false;
    private boolean rawOutput = false;
    private boolean smoothingEnabled = false;
    private int userHeight = 175;
    private int userWeight = 60;
    private int userAge = 60;
    private int sampleRate = SMP_RATE_NORM;
    private int accSample = 50;
    private long sampleCount = 0;

    private RhythmAnalyzer rhythmAnalyzer = new RhythmAnalyzer();

    public interface EcgListener {
        void onMotion(double[] motion);

        void onResult(BeatInfo result, int[] warnings);

        void onHeartRateChanged(int heartRate);
    }

    public EcgProcessor() {
        beatProcessor.setListener(this);
        rhythmAnalyzer.reset();
        try {
            // Both values are accepted here. The try block only exists because the setters declare
            // a checked Exception.
            setSampleRate(SMP_RATE_NORM);
            setAccSample(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setListener(EcgListener l) {
        listener = l;
    }

    public final void feedSample(short value) {
        // sampleCount advances only here, and onBeat uses it as the current time. Samples fed
        // through process() do not move it.
        beatProcessor.onEcgSample(value);
        sampleCount++;
    }

    /**
     * Optional smoothing runs first, then the motion filter. rawOutput chooses which of the two
     * versions goes to the display and to the analyzer.
     */
    public final short[] process(short x, short y, short z) {
        if (smoothingEnabled) {
            signalFilter.push(x, y, z);
            short[] smoothed = signalFilter.getOutput();
            x = smoothed[0];
            y = smoothed[1];
            z = smoothed[2];
        }
        short[] motion = MotionFilter.getInstance().filter(x, y, z);
        short[] output = new short[3];
        if (rawOutput) {
            output[0] = offsetTo10Bit(x);
            output[1] = offsetTo10Bit(y);
            output[2] = offsetTo10Bit(z);
            pushSample(x, y, z);
        } else {
            output[0] = offsetTo10Bit(motion[0]);
            output[1] = offsetTo10Bit(motion[1]);
            output[2] = offsetTo10Bit(motion[2]);
            pushSample(motion[0], motion[1], motion[2]);
        }
        return output;
    }

    private void pushSample(short x, short y, short z) {
        beatProcessor.onMotionSample(x, y, z);
    }

    private static short offsetTo10Bit(short signed) {
        // Adds 512 and keeps the low 10 bits. -512 becomes 0, 0 becomes 512, 511 becomes 1023, and
        // anything beyond that range wraps around.
        return (short) ((signed + WAVE_OFFSET) & 0x3FF);
    }

    public final void setSampleRate(int rate) throws Exception {
        // Any rate other than 200 or 500 is silently ignored, and the previous rate stays in
        // place.
        switch (rate) {
            case SMP_RATE_NORM:
            case SMP_RATE_HIGH:
                sampleRate = rate;
                beatProcessor.setSampleRate(sampleRate);
                break;
        }
    }

    public final void setAccSample(int rate) throws Exception {
        switch (rate) {
            // 0, 1 and 5 all switch motion input off. The analyzer keeps whatever motion settings
            // it had before.
            case 0:
            case 1:
            case 5:
                accelOn = false;
                accSample = 0;
                break;
            case 25:
            case 50:
                accSample = rate;
                accelOn = true;
                // The user's height, weight and age are sent before the rate on every enable.
                beatProcessor.setMotionParams(userHeight, userWeight, userAge);
                beatProcessor.setMotionRate(rate);
                break;
            default:
                throw new Exception("accSampleSetError  unknow param accSample=" + rate);
        }
    }

    @Override
    public final void onMotion(double[] motion) {
        if (listener != null) {
            listener.onMotion(motion);
        }
    }

    @Override
    public final void onBeat(int[] result, int[] warnings) {
        // warnings[0] set to 1 means the arrhythmia code is in warnings[1].
        int arrhythmiaType = warnings[0];
        if (arrhythmiaType == 1) {
            arrhythmiaType = warnings[1];
        }

        int beatNumber = result[0];
        int qrsWidth = result[1];
        int peakOffset = result[2];
        int amplitude = result[3];
        int type = result[4];
        // Index 6 goes to beatTypeCode and index 5 to rrInterval, the reverse of where they sit in
        // the params array below.
        int beatTypeCode = result[6];
        int rrInterval = result[5];

        BeatInfo beat = null;
        if (qrsWidth > 0) {
            // Changes the caller's array in place, turning the QRS width into milliseconds: 160
            // samples at 200 Hz is 800. The listener receives the warnings array, not this one.
            result[1] = (int) (qrsWidth * (1000f / sampleRate));
            // The beat starts peakOffset samples before the current sample count.
            beat = new BeatInfo(sampleCount - peakOffset, sampleCount, (short)
                    beatNumber, (short) qrsWidth, (short) rrInterval, (short) beatTypeCode);
            float ecgScale = SampleConfig.getInstance().getSamplePeriod();
            rhythmAnalyzer.add((ecgScale * amplitude) / 1000f, (short) qrsWidth);
            beat.valid = rhythmAnalyzer.isValid();
            beat.rangeFlag = rhythmAnalyzer.getRangeFlag();
            short[] params = new short[25];
            params[6] = (short) amplitude;
            params[21] = (short) type;
            params[2] = (short) qrsWidth;
            params[1] = (short) beatNumber;
            params[3] = (short) rrInterval;
            params[24] = (short) beatTypeCode;
            beat.params = params;
            BeatFeedback feedback = new BeatFeedback();
            beat.feedback = feedback;
            feedback.rhythmType = beat.rhythmType;
            feedback.shape = beat.shape;
            feedback.startIndex = (int) beat.startIndex;
            feedback.beatType = beat.beatType;
            // Overwrites the startIndex written two lines above, so the final value is the raw
            // peakOffset.
            feedback.startIndex = peakOffset;
            feedback.arrhythmiaType = (short) arrhythmiaType;
            BeatAnnotator.annotate(beat, ecgScale, sampleRate);
        }
        // beat stays null when qrsWidth is not positive, and listeners must accept a null
        // result.
        if (listener != null) {
            listener.onResult(beat, warnings);
        }
    }

    @Override
    public final void onHeartRate(int heartRate) {
        if (listener != null) {
            listener.onHeartRateChanged(heartRate);
        }
    }
}
