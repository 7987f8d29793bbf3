/*
 * Turns debounced headset reports into service actions. A headset with a microphone posts
 * HEADSET_PLUGGED and starts audio; anything else stops the service and posts HEADSET_UNPLUGGED.
 */
package com.c.a.audio;

/**
 * 耳机监听回调，处理耳机插拔事件。
 */
final class HeadsetStateListener implements HeadsetMonitor.HeadsetStateCallback {

    final HeadsetAudioManager manager;

    HeadsetStateListener(HeadsetAudioManager manager) {
        this.manager = manager;
    }

    @Override
    public void onHeadsetStateChanged(boolean headphonesConnected, boolean micConnected) {
        // A headset without a microphone is handled like a removal. This runs on the monitor's
        // checker thread, so startAudio runs there too.
        if (headphonesConnected && micConnected) {
            if (manager.handler != null) {
                manager.handler.obtainMessage(AudioMessage.HEADSET_STATE, AudioMessage.HEADSET_PLUGGED, 0).sendToTarget();
            }
            manager.startAudio();
        } else {
            manager.audioService.stop();
            if (manager.handler != null) {
                manager.handler.obtainMessage(AudioMessage.HEADSET_STATE, AudioMessage.HEADSET_UNPLUGGED, 0).sendToTarget();
            }
        }
    }
}
