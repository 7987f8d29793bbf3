package com.ecglib.signal.core;

import com.dallatec.analysis.model.AnalysisResult;
import com.dallatec.data.block.EcgAnalysisItem;
import com.galrizo.data.beat.BeatInfo;
import com.tortarix.core.process.EcgProcessor;

/**
 * The ECG detector that the stream layer drives: com.tortarix.core.process.EcgProcessor under
 * another name, with each beat handed on as an AnalysisResult instead of a BeatInfo.
 */
public final class EcgDetector implements EcgProcessor.EcgListener {

    public interface Listener {
        void onMotion(double[] motion);

        void onResult(AnalysisResult result, int[] warnings);

        void onHeartRateChanged(int heartRate);
    }

    private final EcgProcessor processor = new EcgProcessor();
    private Listener listener;
    private int heartRate = 0;

    public EcgDetector() {
        // The listener is set at construction, so no result is produced before this object is
        // wired in.
        processor.setListener(this);
    }

    public final void setListener(Listener l) {
        listener = l;
    }

    /**
     * The processor's exception reaches the caller unchanged.
     */
    public final void setSampleRate(int rate) throws Exception {
        processor.setSampleRate(rate);
    }

    public final void setAccSample(int rate) throws Exception {
        processor.setAccSample(rate);
    }

    public final void feedSample(short value) {
        processor.feedSample(value);
    }

    public final short[] process(short x, short y, short z) {
        return processor.process(x, y, z);
    }

    @Override
    public final void onMotion(double[] motion) {
        // Without a listener the event is dropped.
        if (listener != null) {
            listener.onMotion(motion);
        }
    }

    /**
     * The result carries the RR interval in samples (params[3]) and the heart rate last reported
     * through onHeartRateChanged; its item the beat's place (samples since its R peak) and types.
     */
    @Override
    public final void onResult(BeatInfo beat, int[] warnings) {
        // A null beat still reaches the listener, as a null result.
        AnalysisResult result = null;
        if (beat != null) {
            result = new AnalysisResult();
            // This stays 0 until the first onHeartRateChanged.
            result.heartRate = heartRate;
            result.interval = beat.params[3];
            // A non-null beat needs warnings with at least one element.
            result.alarm = warnings[0] == 1;
            EcgAnalysisItem item = result.item;
            // This is the beat's length in samples, narrowed to int.
            item.index = (int) (beat.endIndex - beat.startIndex);
            item.heartRate = heartRate;
            item.beatType = beat.beatType;
            item.rhythmType = beat.rhythmType;
            // beat.feedback must be set before a beat is reported.
            item.arrhythmiaType = beat.feedback.arrhythmiaType;
        }
        if (listener != null) {
            listener.onResult(result, warnings);
        }
    }

    @Override
    public final void onHeartRateChanged(int heartRate) {
        // The rate is stored even without a listener, so later results carry it.
        this.heartRate = heartRate;
        if (listener != null) {
            listener.onHeartRateChanged(heartRate);
        }
    }
}
