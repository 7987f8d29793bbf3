/*
 * Runs the output write loop on a maximum-priority thread. Each pass asks sampleSource to fill 100
 * flags and renders them into the left channel as tone pieces. It puts the 21 kHz carrier on the
 * right channel, optionally inverts the left, and hands the buffer to the AudioTrack. When
 * stopRequested is seen it releases the track under the owner's lock and notifies a waiting
 * start().
 */
package com.galrizo.transport.audio;

final class AudioOutputTask implements Runnable {
    final AudioOutput owner;

    AudioOutputTask(AudioOutput audioOutput) {
        owner = audioOutput;
    }

    public final void run() {

        // set thread priority
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        // The stop flag is checked once per buffer, so a stop takes effect only after the current
        // 1700 frames have been written.
        while (!owner.stopRequested) {
            // fetch the flags to send
            owner.toneIndex = 0;
            // When this returns false no flags are rendered, and the left channel holds
            // Short.MIN_VALUE for the whole buffer.
            boolean hasFlags = owner.sampleSource.fill(owner.flagBuffer);

            int index = 0;
            // Phase step per sample, 2π × 21000 / 44100, about 2.99 radians.
            double inc = (2.0 * Math.PI * owner.carrierHz / owner.sampleRate);
            int bufferLen = owner.primaryTone.length;
            int bufferLenHalf = bufferLen / 2;
            AudioOutput.ToneMode mode = AudioOutput.ToneMode.SINGLE;
            long t1 = System.currentTimeMillis();
            for (int i = 0; i < (owner.outputBuffer.length / 2); i++) {
                if (hasFlags) {
                    // A flag equal to the next one is sent as DOUBLE, with 34 samples of 613 Hz
                    // covering two flags; otherwise SINGLE sends 17 samples of 1226 Hz for one
                    // flag. Either way each flag takes 17 samples, so 100 flags fill the 1700
                    // frames.
                    if (index == 99 || owner.flagBuffer[index] != owner.flagBuffer[index + 1]) {
                        // different, only single
                        mode = AudioOutput.ToneMode.SINGLE;
                    } else {
                        // same, two tones
                        mode = AudioOutput.ToneMode.DOUBLE;
                    }

                    if (mode == AudioOutput.ToneMode.DOUBLE) {
                        if (owner.flagBuffer[index]) {
                            owner.outputBuffer[(i * 2)] = owner.primaryTone[owner.toneIndex++];
                        } else {
                            // A false flag uses the continuation table, so the wave shape marks
                            // the flag value.
                            owner.outputBuffer[(i * 2)] = owner.primaryToneAlt[owner.toneIndex++];
                        }
                        if (owner.toneIndex > (bufferLen - 1)) {
                            // The cap at 98 stops index + 1 from leaving the 100-entry flag array;
                            // the last pair repeats if frames remain.
                            if (index < 98) {
                                index += 2;
                            }
                            owner.toneIndex = 0;
                        }
                    } else if (mode == AudioOutput.ToneMode.SINGLE) {
                        if (owner.flagBuffer[index]) {
                            owner.outputBuffer[(i * 2)] = owner.secondaryTone[owner.toneIndex++];
                        } else {
                            owner.outputBuffer[(i * 2)] = owner.secondaryToneAlt[owner.toneIndex++];
                        }
                        // SINGLE reads only the first half of the secondary tables, 17 samples,
                        // before moving to the next flag.
                        if (owner.toneIndex > (bufferLenHalf - 1)) {
                            owner.toneIndex = 0;
                            if (index < 99) {
                                index++;
                            }
                        }
                    }
                } else {
                    // fill left
                    owner.outputBuffer[(i * 2)] = Short.MIN_VALUE;
                }

                // right channel: carrier wave
                if (owner.rightChannelOn) {
                    // A 21 kHz carrier on the right channel. Phase continues across buffers, and
                    // the modulo after the loop keeps its counter bounded.
                    double sample = Math.sin(owner.phase++ * inc);
                    // Scaled by 32760, just below the short maximum.
                    owner.outputBuffer[(i * 2) + 1] = (short) AudioOutput.clampSample(sample * 32760);
                } else {
                    // fill right
                    owner.outputBuffer[(i * 2) + 1] = Short.MIN_VALUE;
                }

                // invert
                if (!owner.highOutput) {
                    // With high output off the left sample is negated; a zero sample stays zero.
                    short value = owner.outputBuffer[(i * 2)];
                    if (value > 0) {
                        owner.outputBuffer[(i * 2)] = (short) -Math.abs(value);
                    } else if (value < 0) {
                        owner.outputBuffer[(i * 2)] = (short) Math.abs(value);
                    }
                }
            }
            long t2 = System.currentTimeMillis();

            // At phase 44100 × 21000 the angle is 2π × 21000², a whole number of cycles, so
            // wrapping there keeps the carrier continuous and keeps the int counter small.
            owner.phase = owner.phase % (owner.sampleRate * owner.carrierHz);

            // In stream mode this write blocks until the track takes the data, which paces the
            // loop to the playback rate.
            owner.track.write(owner.outputBuffer, 0, owner.outputBuffer.length);
        }

        // stop player
        synchronized (owner) {
            owner.threadRunning = false;
            // The track and buffer are released here on the write thread after a stop, under the
            // lock a start() waits on. threadRunning is only ever set to false.
            owner.track.release();
            owner.track = null;
            owner.outputBuffer = null;
            owner.toneIndex = 0;
            // Zero makes PcmToUartTask's test, now minus lastStart at least 1000 ms, pass at once
            // after a stop.
            owner.lastStart = 0;
            owner.notifyAll();
        }
    }
}
