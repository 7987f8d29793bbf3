package com.calnenex.stat;

/**
 * Sums the values given to add() over an interval of seconds and reports each interval's sum to
 * the listener. An interval ends at the first add() after its time is up, and that add() counts
 * toward the next one.
 */
public class CountMonitor {

    public interface Listener {
        void onValue(float value);
    }

    protected final String name;
    private Listener listener;
    private long intervalNanos = 1000000000L;
    private long windowStart = 0;
    private long sum = 0;
    private boolean stopped = false;

    public CountMonitor(String name) {
        this.name = name;
    }

    public final void setInterval(int seconds) {
        // The long literal makes the product long: 3 seconds gives 3000000000, beyond the int
        // range.
        this.intervalNanos = seconds * 1000000000L;
    }

    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    public final synchronized void add(int n) {
        if (stopped) return;
        long now = System.nanoTime();
        // windowStart 0 means not started, so the first add() opens a window and reports nothing.
        if (windowStart == 0) {
            windowStart = now;
        } else if (now - windowStart >= intervalNanos) {
            float value = sum;
            sum = 0;
            windowStart = now;
            // The listener runs while this object's lock is held.
            if (listener != null) {
                listener.onValue(value);
            }
        }
        sum += n;
    }

    /**
     * Drops the running sum and counts again from the next add().
     */
    public final synchronized void reset() {
        sum = 0;
        windowStart = 0;
        stopped = false;
    }

    /**
     * Ignores add() until the next reset().
     */
    public final synchronized void stop() {
        // Unlike reset(), later add() calls are ignored until reset().
        stopped = true;
        sum = 0;
        windowStart = 0;
    }
}
