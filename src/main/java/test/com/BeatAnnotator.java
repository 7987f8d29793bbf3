package test.com;

import com.galrizo.data.beat.BeatInfo;

/**
 * Fills a beat's types from its parameters: beatType from the morphology type (params[21]),
 * rhythmType from the beat type code (params[24]), and shape 1 for a QRS wider than 120 ms,
 * 2 for an R wave under 0.5 mV (params[6] in units of ecgScale microvolts), else 0.
 */
public final class BeatAnnotator {

    public static void annotate(BeatInfo beat, float ecgScale, int sampleRate) {
        short[] params = beat.params;
        beat.beatType = params[21];
        beat.rhythmType = params[24];
        // Kept in integers. Example: at 200 Hz the limit is 120 * 200 / 1000 = 24 samples, so a
        // width of 25 gives 1.
        if (params[2] * 1000 > 120 * sampleRate) {
            beat.shape = 1;
        } else if (params[6] * ecgScale < 500) {
            beat.shape = 2;
        } else {
            beat.shape = 0;
        }
    }
}
