/*
 * Turns a stream of ECG samples into beat, rhythm and heart-rate events, and a separate stream of
 * three-axis motion samples into motion results, all delivered to one EcgListener. Each ECG sample
 * goes through BeatDetector, then ArrhythmiaClassifier, and a found beat is reported with a rhythm
 * verdict built from the classifier's code. Changing the sample rate or the motion parameters
 * releases the current helpers and builds new ones. release() frees every helper and resets
 * lastHeartRate, so the next ECG sample reports a heart rate again.
 */
package com.calnenex.process;

/**
 * ECG数据分析引擎。
 * <p>
 * 整合BeatDetector、MotionProcessor、WaveFilter、BaselineTracker等模块，
 * 对ECG数据进行心搏检测、心率计算、节律分类和运动分析。
 * <p>
 * 接收心电和运动数据，输出心搏、节律、心率变化等事件。
 *
 */
public class EcgAnalyzer {

    private int beatWindow = 6;
    private int hrWindow = 5;
    /**
     * Never reset by setSampleRate or release, so beat positions keep counting across rate
     * changes.
     */
    private long sampleIndex = 0; // 已接收的ECG样本数
    private long motionSampleCount = 0; // 运动数据样本数

    private int sampleRate = 0;
    /**
     * Converts sample counts to milliseconds; at the default 200 Hz it is 5 ms per sample.
     */
    private float msPerSample = 0;
    private int motionRate = 0;
    private float motionMsPerSample = 0;

    /** 运动检测结果 */
    private int motionResult = 0;
    private int motionResultCount = 0;
    private int lastBeatIndex = 0;
    private int lastBeatPosition = 0;

    private RhythmCallback.Callback callback = new CallbackAdapter(this);
    private BeatDetector beatDetector;   // 心搏检测类
    private MotionProcessor motionTracker;  // 运动检测算法类
    private WaveFilter waveFilter;
    private BaselineTracker baselineTracker;
    private StatsCollector statsCollector;
    private ArrhythmiaClassifier arrhythmiaClassifier;  // 节律分类
    private EcgListener listener; // 引擎事件监听器
    /**
     * The constructor calls setMotionParams while motionRate is still 0, so the first
     * MotionProcessor is built with rate 0 and setMotionRate(0) then replaces it.
     */
    private int userHeight, userWeight, userAge; // 运动检测参数，默认为175，60，60
    private RhythmCallback rhythmCallback;
    private int lastHeartRate = -1;

    /**
     * Builds every helper through the setters, so a new analyzer is ready for samples without
     * further calls.
     */
    public EcgAnalyzer() {
        // 运动检测参数默认为175，60，60。
        setMotionParams(175, 60, 60);
        setSampleRate(200); // 默认采样率200Hz
        setMotionRate(0);
    }

    /**
     * A rate of zero or less keeps the previous motionMsPerSample, but the tracker is still
     * rebuilt with that rate and the stored user parameters.
     */
    public final void setMotionRate(int rate) {
        motionRate = rate;
        if (motionRate > 0) {
            motionMsPerSample = 1000f / motionRate;
            motionResult = 0;
        }
        if (motionTracker != null) {
            motionTracker.release();
        }
        motionTracker = new MotionProcessor(motionRate, userHeight, userWeight, userAge);
    }

    public final void setMotionParams(int height, int weight, int age) {
        userHeight = height;
        userWeight = weight;
        userAge = age;
        if (motionTracker != null) {
            motionTracker.release();
        }
        motionTracker = new MotionProcessor(motionRate, userHeight, userWeight, userAge);
    }

    /**
     * For example, 250 Hz gives msPerSample 4. A zero or negative rate leaves msPerSample and the
     * beat indexes unchanged, yet all four helpers are still released and rebuilt with it.
     */
    public final void setSampleRate(int rate) {
        sampleRate = rate;
        if (sampleRate > 0) {
            msPerSample = 1000f / sampleRate;
            lastBeatIndex = 0;
            lastBeatPosition = 0;
        }
        if (beatDetector != null) {
            beatDetector.release();
        }
        beatDetector = new BeatDetector(sampleRate);
        if (waveFilter != null) {
            waveFilter.release();
        }
        waveFilter = new WaveFilter(sampleRate);
        if (baselineTracker != null) {
            baselineTracker.release();
        }
        baselineTracker = new BaselineTracker();
        if (arrhythmiaClassifier != null) {
            arrhythmiaClassifier.release();
        }
        arrhythmiaClassifier = new ArrhythmiaClassifier(sampleRate);
    }

    public final void release() {
        if (rhythmCallback != null) {
            rhythmCallback.release();
            rhythmCallback = null;
        }
        if (statsCollector != null) {
            statsCollector.release();
        }
        if (beatDetector != null) {
            beatDetector.release();
            beatDetector = null;
        }
        if (motionTracker != null) {
            motionTracker.release();
            motionTracker = null;
        }
        if (waveFilter != null) {
            waveFilter.release();
            waveFilter = null;
        }
        if (baselineTracker != null) {
            baselineTracker.release();
            baselineTracker = null;
        }
        if (statsCollector != null) {
            statsCollector.release();
            statsCollector = null;
        }
        if (arrhythmiaClassifier != null) {
            arrhythmiaClassifier.release();
            arrhythmiaClassifier = null;
        }

        // -1 never equals a real rate, so the first sample after release always fires onHeartRate.
        lastHeartRate = -1;
    }

    public final int getHeartRate() {
        // Returns 0 once release has cleared the detector.
        return beatDetector != null ? beatDetector.getHeartRate() : 0;
    }

    public final void setListener(EcgListener aListener) {
        listener = aListener;
    }

    /**
     * The native call fills a fresh six-element array. Only result[0] is kept as motionResult,
     * while the listener receives the whole array. The sample is counted even when no tracker
     * exists.
     */
    public final void onMotionSample(short longitudinal, short lateral, short vertical) {
        if (motionTracker != null) {
            double[] result = new double[6];
            motionTracker.process(longitudinal, lateral, vertical, result);
            motionResult = (int) result[0];

            if (listener != null) {
                listener.onMotion(result);
            }
        }
        motionSampleCount++;
    }

    public final void onEcgSample(short ecgValue) {
        
        if (beatDetector != null) {
            int[] beatInfo = new int[7];
            int[] rhythm = new int[3];
            beatDetector.process(ecgValue, beatInfo, rhythm);
            // A positive beatInfo[1] marks a beat and is also used below as the beat width in
            // samples.
            boolean isBeat = beatInfo[1] > 0;
            int rhythmCode = 0;

            int rrInterval = 0;
            if (beatInfo[1] > 0) {
                // The RR interval is passed to the classifier only on beat samples; on every other
                // sample it gets 0.
                rrInterval = beatInfo[5];
            }

            if (arrhythmiaClassifier != null) {
                rhythmCode = arrhythmiaClassifier.classify(ecgValue, isBeat ? 1 : 0, rrInterval);
            }

            // some beat is found
            if (beatInfo[1] > 0) {
                lastBeatPosition = beatInfo[0];
                lastBeatIndex = beatInfo[0];
                beatInfo[0] = lastBeatIndex;

                int[] rhythmOut = new int[3];
                boolean hasRhythm = false;
                // Rhythm codes of 4 or more become type 1 carrying the code, 2 becomes type 2, and
                // 3 becomes type 3. Type 3 does not set hasRhythm, and codes 0 or 1 leave
                // rhythmOut all zeros.
                if (rhythmCode >= 4) {
                    rhythmOut[0] = 1;
                    rhythmOut[1] = rhythmCode;
                    hasRhythm = true;
                } else if (rhythmCode == 2) {
                    rhythmOut[0] = 2;
                    hasRhythm = true;
                } else if (rhythmCode == 3) {
                    rhythmOut[0] = 3;
                }
                // A beat with no type in beatInfo[6] is tagged 12 when rhythm type 1 or 2 applies;
                // an existing type is kept.
                if (hasRhythm && beatInfo[6] == 0) {
                    beatInfo[6] = 12;
                }

                int width = beatInfo[1];
                // sampleIndex is still this sample's zero-based index. For example, index 1000
                // with beatInfo[2] of 40 at 5 ms gives (1000 - 40) * 5 = 4800 ms.
                long beatPosition = (long) ((sampleIndex - beatInfo[2]) * msPerSample);
                // For example, a width of 20 samples at 5 ms is 100 ms.
                long widthMs = (long) (width * msPerSample);

                if (listener != null) {
                    listener.onBeat(beatInfo, rhythmOut);
                }
                if (rhythmCallback != null) {
                    rhythmCallback.onBeat(widthMs, beatPosition);
                }
            }
        }
        // The index is incremented after beat handling, so the position above uses the index of
        // the current sample.
        sampleIndex++;

        // heart rate detect
        int currentHr = 0;
        if (beatDetector != null) {
            currentHr = beatDetector.getCurrentRate();
        }

        // onHeartRate fires only when the rate differs from the last reported one, or on the first
        // sample after construction or release.
        boolean hrChanged = (lastHeartRate != currentHr);
        if (lastHeartRate == -1) {
            hrChanged = true;
        }

        if (hrChanged) {
            if (listener != null) {
                listener.onHeartRate(currentHr);
            }
            lastHeartRate = currentHr;
        }
    }

    /** 节律名称映射 */
    static final String[] ARRHYTHMIA_NAMES = {"不是联律", "单发室早", "室早成对", "室速", "室性二联律", "室性三联律",
            "单发室上早", "室上早成对", "室上速", "室上性二联律", "室上性三联律", "停搏", "房颤", "室颤", "心律不齐", "心动过速",
            "心动过缓"};

    /** 心搏类型标记数组 */
    static final String[] BEAT_TYPES = {"", "N", "V", "S", "L", "E", "T", "U"};
}
