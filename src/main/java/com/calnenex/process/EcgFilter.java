/*
 * Runs one baseline WaveFilter per channel over each frame and returns either the whole filtered
 * frame or all zeros.
 */
package com.calnenex.process;

/**
 * 心电信号滤波器。
 * <p>
 * 每个通道一个 WaveFilter，去除基线漂移。输入带 +2048 偏移，输出同样加回 2048；
 * 滤波器尚未就绪时返回全 0 的数组（首值不大于 0 即表示未就绪）。
 */
public final class EcgFilter {
    private WaveFilter[] filters = new WaveFilter[0];
    private final int[] out = new int[1];

    /**
     * Releases the old filters first so their native objects are freed; before init, filter
     * returns an unchanged copy.
     */
    public final void init(int sampleRate, int channels) {
        for (WaveFilter filter : filters) {
            filter.release();
        }
        filters = new WaveFilter[channels];
        for (int i = 0; i < channels; i++) {
            filters[i] = new WaveFilter(sampleRate);
        }
    }

    public final short[] filter(short[] samples) {
        short[] result = samples.clone();
        boolean ready = true;
        // Channels beyond filters.length keep their input value.
        for (int i = 0; i < samples.length && i < filters.length; i++) {
            ready &= filters[i].filter(samples[i], out);
            result[i] = (short) (out[0] + 2048);
        }
        // One channel that is not ready zeroes the whole frame.
        return ready ? result : new short[samples.length];
    }
}
