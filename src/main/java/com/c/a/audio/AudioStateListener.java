package com.c.a.audio;

import com.galrizo.transport.audio.AudioIo;

/**
 * AudioIo.StallListener，转发到 AudioService。
 */
final class AudioStateListener implements AudioIo.StallListener {

    final AudioService owner;

    AudioStateListener(AudioService owner) {
        this.owner = owner;
    }

    @Override
    public void onStall() {
        // A stall only moves the machine from 1 to 2. The 3 s step timer is reset before the first
        // start bytes go out.
        if (owner.state == 1) {
            owner.stateStartTime = System.currentTimeMillis();
            owner.advanceState(2, owner.getStartBytes());
        }
    }

    @Override
    public void onRecover() {
        // A recovery while still waiting in state 1 counts as a timeout, and a recovery while in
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
