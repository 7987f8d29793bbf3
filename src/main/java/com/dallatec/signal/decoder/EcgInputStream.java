/*
 * Decodes a stream of boolean voltage samples into bytes and serves them through InputStream.read.
 * addVoltageArray reads the samples in pairs, and SymbolDecoder.classify sorts each pair into a
 * symbol class. In the synchronize state the decoder looks for ten sync symbols in a row. In the
 * read state it takes 20-sample frames (a head symbol, eight data bits and a closing sync symbol)
 * and appends each good byte to a ring buffer. read drains that buffer through its own head index.
 * Fewer than 20 leftover samples carry into the next call.
 */
package com.dallatec.signal.decoder;

import com.dallatec.signal.buffer.BufferEntry;
import com.dallatec.signal.buffer.RingBuffer;

import java.io.IOException;
import java.io.InputStream;

public final class EcgInputStream extends InputStream {
    /**
     * Decoded bytes in 2048 slots, filled by addVoltageArray and drained by read.
     */
    private RingBuffer buffer;
    private boolean debugRead;
    private boolean debugSync;
    /**
     * Slot that read returns next; it wraps to 0 at the buffer's size.
     */
    private int head;
    /**
     * Set once a frame head has been seen in the read state; after that, any pair that does not
     * start a frame sends the decoder back to sync.
     */
    private boolean headFound;
    /**
     * Timestamp of the last entry returned; an entry at head older than this means no new byte has
     * landed there.
     */
    private long lastReadTime;
    private StateListener listener;
    /**
     * Guards the carry-over copies in addVoltageArray and the decoder reset in close.
     */
    private Object lock;
    /**
     * Carry-over samples from the previous call; at most 19 are ever stored, since both stores
     * happen only when fewer than 20 samples remain.
     */
    private boolean[] pending;
    private int pendingCount;
    /**
     * Pairs skipped in the read state without a frame; reaching ten sends the decoder back to
     * sync. Only resetToSync and close clear it.
     */
    private int pairsWithoutFrame;
    private SymbolDecoder.State state;
    /**
     * Last synced value passed to notifyState, used to suppress repeated callbacks.
     */
    private boolean stateReported;

    public static interface StateListener {
        void onStateChanged(boolean synced);
    }

    public EcgInputStream() {
        this.debugSync = false;
        this.debugRead = false;
        this.buffer = new RingBuffer(2048);
        this.head = 0;
        this.lastReadTime = 0;
        this.state = SymbolDecoder.State.STATE_SYNCHRONIZE;
        this.lock = new Object();
        this.pending = null;
        this.pendingCount = 0;
        // Starting above the limit of ten means that, before the first reset, a single non-frame
        // pair in the read state already returns to sync.
        this.pairsWithoutFrame = 12;
        this.pending = new boolean[10204];
    }

    public final void setListener(StateListener stateListener) {
        this.listener = stateListener;
    }

    /**
     * Never blocks: returns -1 when the slot at head is empty or holds an entry older than the
     * last one returned; otherwise advances head.
     */
    public final int read() throws IOException {
        BufferEntry entry = this.buffer.get(this.head);
        if (entry == null || entry.timestamp < this.lastReadTime) {
            return -1;
        }
        this.lastReadTime = entry.timestamp;
        this.head++;
        if (this.head >= this.buffer.size()) {
            this.head = 0;
        }
        // Masking with 255 turns a stored byte such as -1 into 255, so a data byte never looks
        // like the -1 that means no data.
        return ((Byte) entry.value).byteValue() & 255;
    }

    public final int available() throws IOException {
        // Always 0, so callers cannot size reads from it and must poll read.
        return 0;
    }

    /**
     * Feeds one batch of samples to the decoder; null is ignored. A symbol or frame is examined
     * only when at least 20 samples remain from i, which keeps every index up to i + 19 inside the
     * array.
     */
    public final void addVoltageArray(boolean[] samples) {
        if (samples != null) {
            int length;
            // Earlier leftovers go in front of the new samples, so a frame split across two calls
            // is decoded whole.
            if (this.pendingCount == 0) {
                length = samples.length;
            } else {
                length = samples.length + this.pendingCount;
                boolean[] merged = new boolean[length];
                synchronized (this.lock) {
                    System.arraycopy(this.pending, 0, merged, 0, this.pendingCount);
                    System.arraycopy(samples, 0, merged, this.pendingCount, samples.length);
                    this.pendingCount = 0;
                    samples = merged;
                }
            }
            // Less than one frame: keep the samples for the next call
            if (length < 20) {
                synchronized (this.lock) {
                    this.pendingCount = length;
                    System.arraycopy(samples, 0, this.pending, 0, this.pendingCount);
                }
                return;
            }
            int i = 0;
            while (i < length) {
                boolean stop;
                int pos;
                // Example: after i advances past 40 of 45 samples, 5 are left; they go to pending
                // and the next call starts with them.
                if (length - i < 20) {
                    synchronized (this.lock) {
                        this.pendingCount = length - i;
                        System.arraycopy(samples, i, this.pending, 0, this.pendingCount);
                    }
                    return;
                }
                boolean flag;
                switch (this.state) {
                    case STATE_SYNCHRONIZE:
                        flag = false;
                        // A sync run must begin with a pair whose first sample is low; the nine
                        // pairs after it are checked by class alone.
                        if (isSyncPair(samples[i], samples[i + 1])) {
                            flag = true;
                        }
                        if (this.debugSync) {
                            getClass().getSimpleName();
                            new StringBuilder("addVoltageArray--------   STATE_SYNCHRONIZE   findhead=").append(flag).append(",countDataPoint=").append(i);
                        }
                        if (flag) {
                            // Count the sync symbols that follow; ten of them switch to reading
                            int run = 1;
                            flag = false;
                            // run counts matched symbols; the loop ends at ten or at the first
                            // pair of another class. With 20 samples guaranteed, pos reaches at
                            // most i + 18.
                            while (run < 10 && !flag) {
                                stop = true;
                                pos = (run * 2) + i;
                                if (SymbolDecoder.classify(samples[pos], samples[pos + 1]) == 1) {
                                    run++;
                                    pos += 2;
                                    if (pos <= length) {
                                        stop = flag;
                                    }
                                    flag = stop;
                                } else {
                                    flag = true;
                                }
                            }
                            // Skips the matched symbols either way. A run of 4 moves i by 8 and
                            // the search goes on from there, while a run of 10 moves i past all 20
                            // samples and enters the read state.
                            i += run * 2;
                            if (run >= 10) {
                                this.state = SymbolDecoder.State.STATE_READ;
                                notifyState(true);
                                break;
                            }
                        } else {
                            // No sync start here, so the search slides by one sample and can align
                            // to either sample phase.
                            i++;
                            break;
                        }
                        break;
                    case STATE_READ:
                        // A frame head is a pair whose first sample is high and whose class is 2.
                        if (samples[i] && SymbolDecoder.classify(samples[i], samples[i + 1]) == 2) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                        if (this.debugRead) {
                            getClass().getSimpleName();
                            new StringBuilder("addVoltageArray--------   STATE_READ   findhead=").append(flag).append(",countDataPoint=").append(i);
                        }
                        if (flag) {
                            this.headFound = true;
                            int cursor = i;
                            flag = false;
                            int value = 0;
                            int bit = 0;
                            // Eight data symbols, least significant bit first
                            while (bit < 8 && !flag) {
                                cursor += 2;
                                // Class 1 sets the bit, class 2 leaves it clear, and class 0 or 3
                                // aborts the frame. Example: classes 1,2,1,1,2,2,2,2 give 1 + 4 +
                                // 8 = 13.
                                switch (SymbolDecoder.classify(samples[cursor], samples[cursor + 1])) {
                                    case 0:
                                    case 3:
                                        flag = true;
                                        continue;
                                    case 1:
                                        value += 1 << bit;
                                        break;
                                    case 2:
                                        break;
                                    default:
                                        continue;
                                }
                                bit++;
                            }
                            if (flag) {
                                resetToSync();
                            } else {
                                // The symbol after the eighth data bit, at i + 18, must be a sync
                                // pair for the byte to be kept; otherwise the frame is dropped and
                                // the decoder resyncs.
                                cursor += 2;
                                if (isSyncPair(samples[cursor], samples[cursor + 1])) {
                                    this.buffer.add((byte) value);
                                } else {
                                    resetToSync();
                                }
                            }
                            // A frame always consumes 20 samples (head, eight data symbols and the
                            // closing sync symbol), whether or not its byte was kept.
                            i += 20;
                            break;
                        } else if (this.headFound) {
                            resetToSync();
                            break;
                        }
                        // Before the first head, step one symbol at a time and give up once the
                        // counter reaches ten.
                        i += 2;
                        this.pairsWithoutFrame++;
                        if (this.pairsWithoutFrame < 10) {
                            break;
                        }
                        resetToSync();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns to the synchronize state, clears the frame flag and the counter, and reports the
     * loss of sync.
     */
    private void resetToSync() {
        this.state = SymbolDecoder.State.STATE_SYNCHRONIZE;
        this.headFound = false;
        this.pairsWithoutFrame = 0;
        if (this.debugSync) {
            getClass().getSimpleName();
        }
        notifyState(false);
    }

    /**
     * Resets both the reader side and the decoder side. pairsWithoutFrame goes to 0 here, not to
     * the constructor's 12. stateReported goes to false, so a later notifyState(false) stays
     * silent.
     */
    public final void close() throws IOException {
        super.close();
        this.head = 0;
        this.lastReadTime = 0;
        this.buffer.clear();
        synchronized (this.lock) {
            this.state = SymbolDecoder.State.STATE_SYNCHRONIZE;
            this.pendingCount = 0;
            this.pairsWithoutFrame = 0;
            this.headFound = false;
            this.stateReported = false;
        }
    }

    /**
     * Calls the listener only when synced differs from the last reported value. The value is
     * recorded even when no listener is set, so a listener added later hears only the next change.
     */
    private void notifyState(boolean synced) {
        if (!(this.listener == null || this.stateReported == synced)) {
            this.listener.onStateChanged(synced);
        }
        this.stateReported = synced;
    }

    /**
     * Unlike the class check inside the sync run, this also requires the first sample to be low.
     */
    private static boolean isSyncPair(boolean b1, boolean b2) {
        return !b1 && SymbolDecoder.classify(b1, b2) == 1;
    }
}
