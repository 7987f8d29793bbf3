package com.calnenex.stats;

import com.calnenex.stat.CountMonitor;

/**
 * The counter the device control counts samples and bytes with: a CountMonitor whose interval is
 * called its period.
 */
public class DataCounter extends CountMonitor {

    public DataCounter(String name) {
        super(name);
    }

    /**
     * Another name for setInterval; the period is in seconds.
     */
    public final void setPeriod(int seconds) {
        setInterval(seconds);
    }
}
