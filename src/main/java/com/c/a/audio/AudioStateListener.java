package com.c.a.audio;

import com.galrizo.transport.audio.AudioIo;

/**
 * AudioIo.LineListener，转发到 AudioService。
 */
final class AudioStateListener implements AudioIo.LineListener {

    final AudioService owner;

    AudioStateListener(AudioService owner) {
        this.owner = owner;
    }

    @Override
    public void onLineActive() {
        // An active line only moves the machine from 1 to 2. The 3 s step timer is reset before the
        // first start bytes go out.
        if (owner.state == 1) {
            owner.stateStartTime = System.currentTimeMillis();
            owner.advanceState(2, owner.getStartBytes());
        }
    }

    @Override
    public void onLineQuiet() {
        // A quiet line while still waiting in state 1 counts as a timeout, and a quiet line while in
        // state 7 counts as a lost connection.
        if (owner.state == 1) {
            owner.onConnectTimeout();
        } else if (owner.isConnected()) {
            owner.onConnectFailed();
        } else {
            owner.isConnecting();
        }
    }
}
