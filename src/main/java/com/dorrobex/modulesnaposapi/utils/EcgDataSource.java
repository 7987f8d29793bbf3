package com.dorrobex.modulesnaposapi.utils;

import com.calnenex.osdk.ecgbrowser.DataSourceEcgBrowser;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One ECG record held in memory: its start time, its sample rate and one package (a value per
 * lead) per sample instant. The review screen plays it back, EcgFile writes and reads it.
 */
public class EcgDataSource implements DataSourceEcgBrowser.DataSourceReader {
    /** Seconds of lead 0 that getInterceptEcgData hands out at most, one report page. */
    public static final int INTERCEPT_SECONDS = 30;

    private final long dataStartTime;
    private final int sample;
    private final ArrayList<int[]> packages = new ArrayList<>();

    /**
     * A rate of zero or below is refused here, because getSeconds divides by it and
     * getInterceptEcgData multiplies by it.
     */
    public EcgDataSource(long dataStartTime, int sample) throws Exception {
        if (sample <= 0) {
            throw new Exception("sample rate must be positive: " + sample);
        }
        this.dataStartTime = dataStartTime;
        this.sample = sample;
    }

    /**
     * The array is stored as given, not copied. Every package needs at least index 0, which
     * getInterceptEcgData and getLead0 read.
     */
    public synchronized void addPackage(int[] pkg) {
        packages.add(pkg);
    }

    @Override
    public synchronized ArrayList<int[]> read(long from, int maxRead) {
        // A negative from starts at 0, and a from past the end gives an empty list. A negative
        // maxRead counts as 0.
        int start = (int) Math.max(0, Math.min(from, packages.size()));
        // The sum is done in long, so a maxRead near Integer.MAX_VALUE cannot wrap.
        int end = (int) Math.min(packages.size(), (long) start + Math.max(0, maxRead));
        // This is a new list, so a later addPackage does not disturb a caller walking it. The int
        // arrays are shared.
        return new ArrayList<>(packages.subList(start, end));
    }

    @Override
    public void updateIndex(int currentPackage) {
        // the record does not follow the playing position
    }

    @Override
    public synchronized long getPackageNum() {
        return packages.size();
    }

    @Override
    public int getSample() {
        return sample;
    }

    @Override
    public long getDataStartTime() {
        return dataStartTime;
    }

    /** Whole seconds recorded. */
    public synchronized int getSeconds() {
        // A partial second is dropped: 1250 packages at 500 Hz give 2.
        return packages.size() / sample;
    }

    /** Lead 0 from the given second on, INTERCEPT_SECONDS at most. */
    public synchronized int[] getInterceptEcgData(int startSecond) {
        // At 500 Hz, second 5 starts at package 2500. A start past the end gives an empty array.
        int start = Math.min(packages.size(), Math.max(0, startSecond) * sample);
        // This is at most 15000 values at 500 Hz.
        int end = Math.min(packages.size(), start + INTERCEPT_SECONDS * sample);
        int[] lead = new int[end - start];
        for (int i = start; i < end; i++) {
            lead[i - start] = packages.get(i)[0];
        }
        return lead;
    }

    /** Lead 0 of every package, for the file. */
    synchronized int[] getLead0() {
        int[] lead = new int[packages.size()];
        Arrays.setAll(lead, i -> packages.get(i)[0]);
        return lead;
    }
}
