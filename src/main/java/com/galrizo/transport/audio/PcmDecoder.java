package com.galrizo.transport.audio;

import com.dallatec.signal.decoder.EcgInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Microphone PCM to bytes. The device sends each flag as SLOT samples of one sign (14700 flags/s)
 * and keeps the line quiet between transmissions: a run of one sign is round(length / SLOT) flags,
 * and a quiet stretch ends the run. EcgInputStream takes the Manchester UART bytes out of the flags.
 * inputHigh is the input level (AudioConfig.inputHigh): false inverts the microphone.
 */
public final class PcmDecoder {
    static final int SLOT = 3;
    static final int LEVEL = 1000;

    private boolean inputHigh;
    private final EcgInputStream stream = new EcgInputStream();
    private boolean[] flags = new boolean[4096];
    private int flagCount = 0;
    private int sign = 0;
    private int run = 0;
    private int quiet = 0;

    public PcmDecoder(boolean inputHigh) {
        this.inputHigh = inputHigh;
    }

    public synchronized void setInputHigh(boolean inputHigh) {
        this.inputHigh = inputHigh;
    }

    public synchronized void reset() {
        sign = 0;
        run = 0;
        quiet = 0;
        flagCount = 0;
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    synchronized void write(short[] buf, int count) {
        for (int i = 0; i < count; i++) {
            int value = inputHigh ? buf[i] : -buf[i];
            int level = value > LEVEL ? 1 : value < -LEVEL ? -1 : 0;
            if (level == 0) {
                if (sign != 0) {
                    run++;
                    if (++quiet > 2 * SLOT) {
                        endRun(run - quiet);
                        sign = 0;
                    }
                }
            } else if (level == sign) {
                run++;
                quiet = 0;
            } else {
                if (sign != 0) {
                    endRun(run);
                }
                sign = level;
                run = 1;
                quiet = 0;
            }
        }
    }

    private void endRun(int length) {
        for (int n = (length + SLOT / 2) / SLOT; n > 0; n--) {
            if (flagCount == flags.length) {
                boolean[] more = new boolean[flags.length * 2];
                System.arraycopy(flags, 0, more, 0, flagCount);
                flags = more;
            }
            flags[flagCount++] = sign > 0;
        }
    }

    /**
     * The bytes decoded since the last call; empty when there are none.
     */
    public synchronized byte[] decode() {
        if (flagCount > 0) {
            boolean[] batch = new boolean[flagCount];
            System.arraycopy(flags, 0, batch, 0, flagCount);
            flagCount = 0;
            stream.addVoltageArray(batch);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (int b = stream.read(); b >= 0; b = stream.read()) {
                out.write(b);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out.toByteArray();
    }
}
