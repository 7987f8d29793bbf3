package com.calnenex.osdk.ecgbrowser;

/**
 * Told of each change of the browser's scale, in tenths: 10 mm/mV comes as 100, 25 mm/s as 250.
 * It may be called on the frame thread.
 */
public interface EcgBrowserInteractive {
    /**
     * Gain comes first here, the reverse of setSpeedAndGain(speed, gain).
     */
    void onChangeGainAndSpeed(int gain, int speed);
}
