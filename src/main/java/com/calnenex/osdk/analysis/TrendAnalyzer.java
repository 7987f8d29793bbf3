/*
 * Reads an ECG record's per-beat data from one or more files and derives heart-rate trends,
 * time-axis labels and rhythm statistics from it. The constructor runs loadSamples, which loads
 * each file and reads it in segments of at most a minute. onPacket collects the packets into
 * per-segment and whole-record lists; loadSamples then builds per-minute averages and a heart-rate
 * series. buildTimeLabels runs afterwards because it reads the loaded file's duration. The public
 * methods only read these lists, except computeTrendDistribution, which appends to trendClasses on
 * every call, so the list grows with each call while its percentages stay the same.
 */
package com.calnenex.osdk.analysis;

import android.text.format.Time;

import com.ecgfile.analysis.beat.Sample;
import com.ecgfile.reader.BaseParser;
import com.ecgfile.reader.packet.DataPacket;
import com.calnenex.osdk.beans.Record;
import com.calnenex.osdk.util.DateUtils;
import com.calnenex.osdk.util.RecordFiles;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class TrendAnalyzer extends BaseParser {
    /**
     * Lead-in used by computeIntervals: a five-value window starting at index i is taken only
     * while i + 5 is at most size - 2.
     */
    private static int windowOffset = 5;
    /**
     * Samples per second of the loaded file, 500 until a header is read; computeTrendDistribution
     * multiplies it by 60 to find each minute's end in sample-time units.
     */
    private int sampleRate = 500;
    /**
     * Seven axis labels; stays empty when the record has no items and holds seven nulls when
     * recordItems is null.
     */
    private String[] timeLabels = new String[0];
    /**
     * For a single file under 600 seconds, every sample value read; otherwise one entry per full
     * minute, equal to that minute's packet count plus one.
     */
    List<Integer> heartRates = new ArrayList();
    /**
     * Per-minute rates derived by computeIntervals; for records over 600 seconds it becomes the
     * same list object as heartRates, so changing one changes the other.
     */
    List<Integer> rrIntervals = new ArrayList();
    List<Integer> rawValues = new ArrayList();
    List<Sample> samples = new ArrayList();
    /**
     * Every packet of the whole record, never cleared, unlike samples, which holds only the
     * current segment.
     */
    List<Sample> allSamples = new ArrayList();
    /**
     * One mean per segment that had packets, in reading order; computeTrendDistribution uses entry
     * i - 1 as the reference for minute i.
     */
    List<Integer> averages = new ArrayList();
    /**
     * Per-segment state shared by onPacket and averageSegment: sampleIndex is the newest packet's
     * position in samples, while count and sum total the middle values of normal-beat triples;
     * loadSamples resets all three along with samples.clear after each segment.
     */
    int sampleIndex = 0;
    int count = 0;
    int sum = 0;
    /**
     * Highest arrhythmia level seen so far; it starts at 1 and only rises.
     */
    private int maxLevel = 1;
    /**
     * One class, 5, 15 or 25, per classified sample, appended by computeTrendDistribution.
     */
    ArrayList<Integer> trendClasses = new ArrayList();
    private Record record;
    private String basePath;
    /**
     * Record duration in seconds; the labels are spaced interval / 6 seconds apart.
     */
    int interval;
    /**
     * Start of the first item, passed to Time.set as milliseconds since the epoch.
     */
    long startTime;
    short totalSeconds;

    /**
     * Loading must come before the labels, since computeDiff reads the duration from the loaded
     * file header.
     */
    public TrendAnalyzer(Record record, String basePath) {
        this.record = record;
        this.basePath = basePath;
        loadSamples();
        buildTimeLabels();
    }

    /**
     * Label i lies i * (interval / 6) seconds after startTime, using integer division: a
     * 3600-second record gives steps of 600 and labels up to 3600, while a 100-second record gives
     * steps of 16, so the last label is at 96. Spans over 360 seconds drop the seconds from the
     * format.
     */
    private void buildTimeLabels() {
        if (this.record.recordItems == null) {
            this.timeLabels = new String[7];
        } else if (this.record.recordItems.size() != 0) {
            String fileTime = this.record.recordItems.get(0).fileTime;

            this.startTime = RecordFiles.toLong(DateUtils.parseDate(fileTime, 1));
            this.timeLabels = new String[7];
            this.interval = RecordFiles.toInt(this.record.duration);

            for (int i = 0; i < 7; i++)
                this.timeLabels[i] = (computeDiff() > 360
                        ? formatTime(this.startTime, i * (this.interval / 6), "%H:%M")
                        : formatTime(this.startTime, i * (this.interval / 6), "%H:%M:%S"));
        }
    }

    /**
     * Duration in seconds, taken from the last loaded file header for single-file records and from
     * the record's duration text for multi-file ones.
     */
    private int computeDiff() {
        return this.record.recordItems.size() <= 1 ? getInfo().getDuration() : RecordFiles.toInt(this.record.duration);
    }


    /**
     * Adds the offset to the base time and formats it with an strftime-style pattern in the
     * device's default time zone.
     */
    private static String formatTime(long base, long offsetSeconds, String pattern) {
        Time time = new Time();

        time.set(base + offsetSeconds * 1000L);

        return time.format(pattern);
    }

    /**
     * Each file sits at basePath + createRecordTime + "/" + fileName, so basePath must end with a
     * separator; the _trend.MED file is used when present, otherwise _main.MED.
     */
    private void loadSamples() {
        try {
            String root = this.basePath;
            String itemRoot;
            int intervalSec = 60;

            if (this.record.recordItems.size() <= 1) {
                String pathString = root;
                if (new File(pathString + this.record.createRecordTime + "/" + this.record.recordItems.get(0).fileName + "_trend.MED").exists())
                    loadFile(pathString + this.record.createRecordTime + "/" + this.record.recordItems.get(0).fileName + "_trend.MED");
                else
                    loadFile(pathString + this.record.createRecordTime + "/" + this.record.recordItems.get(0).fileName + "_main.MED");
                this.sampleRate = sampleRateFor(getInfo().getHeader().getConfig().rateCode);
                this.totalSeconds = getInfo().getDuration();

                // Up to 60 seconds: one segment covers the whole file, keeping every sample value
                // and one average.
                if (this.totalSeconds <= intervalSec) {
                    readSegment((short) 0, this.totalSeconds);
                    for (int i = 0; i < this.samples.size(); i++)
                        this.heartRates.add(this.samples.get(i).value);
                    if (this.samples.size() > 0)
                        averageSegment(this.samples);

                    this.sampleIndex = 0;
                    this.count = 0;
                    this.sum = 0;
                    this.samples.clear();
                } else if (this.totalSeconds < 600) {
                    for (int i = 0; i <= this.totalSeconds / intervalSec; i++) {
                        readSegment((short) (i * intervalSec), (short) intervalSec);

                        for (int j = 0; j < this.samples.size(); j++)
                            this.heartRates.add(this.samples.get(j).value);

                        if (this.samples.size() > 0)
                            averageSegment(this.samples);

                        this.sampleIndex = 0;
                        this.count = 0;
                        this.sum = 0;
                        this.samples.clear();
                    }
                } else {
                    // 600 seconds or more: the same loop, but the final index, the partial minute,
                    // adds nothing; 650 seconds gives entries for minutes 0 to 9 only.
                    for (int i = 0; i <= this.totalSeconds / intervalSec; i++) {
                        readSegment((short) (i * intervalSec), (short) intervalSec);

                        if (i != this.totalSeconds / intervalSec) {
                            if (this.samples.size() > 0)
                                averageSegment(this.samples);
                            // Adds the segment's packet count plus one, not a sample value.
                            this.heartRates.add(this.sampleIndex + 1);
                        }

                        this.sampleIndex = 0;
                        this.count = 0;
                        this.sum = 0;
                        this.samples.clear();
                    }
                }

            } else {

                for (int i = 0; i < this.record.recordItems.size(); i++) {
                    itemRoot = root;

                    if (new File(itemRoot + this.record.createRecordTime + "/" + this.record.recordItems.get(i).fileName + "_trend.MED").exists())
                        loadFile(itemRoot + this.record.createRecordTime + "/" + this.record.recordItems.get(i).fileName + "_trend.MED");
                    else
                        loadFile(itemRoot + this.record.createRecordTime + "/" + this.record.recordItems.get(i).fileName + "_main.MED");
                    this.sampleRate = sampleRateFor(getInfo().getHeader().getConfig().rateCode);
                    // Every item but the last covers a full hour
                    if (i != this.record.recordItems.size() - 1)
                        this.totalSeconds = 3600;
                    else {
                        // The last item covers what remains of the record: a duration of 7500 with
                        // three items leaves 7500 - 2 * 3600 = 300 seconds, or five minutes.
                        this.totalSeconds = RecordFiles.toShort(RecordFiles.toInt(this.record.duration) - i * 3600 + "");
                    }

                    // Only whole minutes are read, so s never reaches totalSeconds / 60, every
                    // read minute adds an entry, and a trailing partial minute is skipped.
                    for (int s = 0; s < this.totalSeconds / intervalSec; s = s + 1) {
                        readSegment((short) (s * intervalSec), (short) intervalSec);

                        if (s != this.totalSeconds / 60) {
                            if (this.samples.size() > 0)
                                averageSegment(this.samples);
                            this.heartRates.add(this.sampleIndex + 1);
                        }

                        this.sampleIndex = 0;
                        this.count = 0;
                        this.sum = 0;
                        this.samples.clear();
                    }
                }

            }

        } catch (Exception e) {
            // A failure stops loading at that point, including a null or empty recordItems list;
            // computeIntervals below still runs on whatever was collected.
            e.printStackTrace();
        }

        computeIntervals();
    }


    /**
     * Maps the header's rate code to samples per second; unlisted codes, 4 among them, give 500.
     */
    private static int sampleRateFor(int rateCode)
    {
        switch (rateCode)
        {
            case 0:
                return 100;
            case 1:
                return 128;
            case 2:
                return 200;
            case 3:
                return 256;
            case 5:
                return 512;
            default:
                return 500;
        }
    }

    // Averages the segment, skipping five values at each end of longer segments
    private void averageSegment(List<Sample> list) {
        // When onPacket has already counted normal-beat triples, their mean is used; the raw
        // values are averaged only when count is zero. Callers pass only non-empty lists, so count
        // is never zero at the division. With 12 values the trimmed mean uses indices 5 and 6;
        // with 11, index 5 alone.
        if (this.count == 0)

            if (list.size() > 10) {

                for (int i = 5; i < list.size() - 5; i++) {
                    this.count += 1;
                    this.sum += list.get(i).value;
                }
                this.averages.add(this.sum / this.count);
            } else {

                for (int i = 0; i < list.size(); i++) {
                    this.count += 1;
                    this.sum += list.get(i).value;
                }
                this.averages.add(this.sum / this.count);
            }

        else
            this.averages.add(this.sum / this.count);

    }

    private void computeIntervals() {
        int k;

        if (computeDiff() <= 600) {
            // Fewer than nine values (too few for one window past the offset) skip smoothing and
            // are converted one by one; zero stays zero to avoid dividing by zero.
            if (this.heartRates.size() >= 9) {

                // Five-point moving average converted to a per-minute rate
                for (int i = 2; i < this.heartRates.size(); i++)
                    if (windowOffset + i <= this.heartRates.size() - 2) {
                        // The window covers indices i to i + 4; with nine values only i = 2
                        // qualifies, giving one output from indices 2 to 6, and in general size -
                        // 8 outputs.
                        k = this.heartRates.get(i) + this.heartRates.get(i + 1) + this.heartRates.get(i + 2) + this.heartRates.get(i + 3);

                        // Example: an average of 800 gives 60000 / 800 = 75; an average of zero is
                        // stored as zero.
                        k = (k + this.heartRates.get(i + 4)) / 5;
                        if (k == 0)
                            this.rrIntervals.add(k);
                        else
                            this.rrIntervals.add(60000 / k);
                    }

            } else {

                for (int i = 0; i < this.heartRates.size(); i++)
                    if (this.heartRates.get(i) == 0)
                        this.rrIntervals.add(this.heartRates.get(i));
                    else
                        this.rrIntervals.add(60000 / this.heartRates.get(i));
            }

        } else {
            // Longer records already hold per-minute counts, so the list is shared rather than
            // converted.
            this.rrIntervals = this.heartRates;
        }
    }

    /**
     * Integer mean of rrIntervals, which computeIntervals fills with heart rates (beats a minute);
     * zero when the list is empty.
     */
    public final int averageHeartRate() {
        int i = 0;
        int j = this.rrIntervals.size();
        if (j != 0) {
            int k = 0;
            for (int ii = 0; ii < j; ii++)
                k += this.rrIntervals.get(ii);
            // Integer division truncates, so 72 and 73 average to 72.
            i = k / j;
        }

        return i;
    }


    @Override
    public final void onPacket(DataPacket packet) {
        // Each packet goes to three lists: rawValues and allSamples for the whole record, and
        // samples for the current segment.
        Sample sample = new Sample(packet.time, packet.arrhythmiaType, packet.beatType, packet.value);
        this.rawValues.add(sample.value);
        this.allSamples.add(sample);
        this.samples.add(sample);

        // Level 2 for codes 1, 6, 15 and 16, level 3 for codes 2 to 13, otherwise 1
        int i = 1;
        switch (sample.arrhythmiaType) {

            case 1:
            case 6:
            case 15:
            case 16:
                i = 2;
                break;

            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                i = 3;
                break;
        }


        if (i >= this.maxLevel) {
            this.maxLevel = i;
        }
        // samples was just appended to, so sampleIndex is the new packet's position; when it and
        // the two before it have beatType 1, the middle value is added to sum and count. Beat
        // types 1, 1, 1, 1 add the values at positions 1 and 2.
        if (this.sampleIndex >= 2)
            if ((this.samples.get(this.sampleIndex - 2).beatType == 1) && (this.samples.get(this.sampleIndex - 1).beatType == 1) && (this.samples.get(this.sampleIndex).beatType == 1)) {
                this.count += 1;
                this.sum += this.samples.get(this.sampleIndex - 1).value;
            }
        this.sampleIndex += 1;
    }


    /**
     * Levels 2 and 3 from onPacket decide alone; otherwise the combined share of classes 15 and 25
     * decides: up to 10 percent gives 1, over 20 gives 3, and anything between gives 2. With no
     * classified samples both shares are -1, the sum is -2 and the result is 1. Each of the two
     * calls appends another pass to trendClasses.
     */
    public final int computeLevel() {
        int k;
        if (this.maxLevel == 2)
            k = 2;
        else {
            if (this.maxLevel == 3)
                k = 3;
            else {
                double share = computeTrendDistribution()[1] + computeTrendDistribution()[2];
                if (share <= 10.0D)
                    k = 1;
                else if (share > 20.0D)
                    k = 3;
                else
                    k = 2;
            }
        }
        return k;

    }

    /**
     * Counts 50-59 and 101-119 as mild and below 50 or 120 and above as marked, leaving 60-100 as
     * normal; negative values land in no bucket but stay in the divisor. Percentages are rounded
     * to whole numbers and the normal share is 100 minus the others, so rounding error lands
     * there: one 55 and two 130 among ten values give {70, 10, 20}. An empty list gives -1 in all
     * three slots.
     */
    public final int[] computeHeartRateDistribution() {
        float f1 = 0, f3 = 0;
        for (int i = 0; i < this.rrIntervals.size(); i++) {
            int j = this.rrIntervals.get(i);

            if ((j >= 0) && (j < 50)) {
                f3 += 1;
            } else if ((j >= 50) && (j < 60)) {
                f1 += 1;
            } else if ((j >= 60) && (j <= 100)) {

            } else if ((j > 100) && (j < 120)) {
                f1 += 1;
            } else if (j >= 120) {
                f3 += 1;
            }
        }

        DecimalFormat format = new DecimalFormat("0");
        int[] result;
        if (this.rrIntervals.size() == 0) {
            result = new int[3];
            result[0] = -1;
            result[1] = -1;
            result[2] = -1;
        } else {

            int k = RecordFiles.toInt(format.format(f1 / this.rrIntervals.size() * 100.0F));
            int l = RecordFiles.toInt(format.format(f3 / this.rrIntervals.size() * 100.0F));
            result = new int[3];
            result[0] = (100 - k - l);
            result[1] = k;
            result[2] = l;
        }
        return result;

    }

    // Classes each sample against its minute average: 5 within 12 percent,
    // otherwise 25 when 60000 / local mean exceeds 90, else 15
    public final int[] computeTrendDistribution() {
        // i is the current minute, starting at 1; samples from index 1 on are compared with
        // averages.get(i - 1), so index 0 is never classified, and samples are skipped once i
        // passes the number of averages.
        int i = 1;
        for (int j = 1; j < this.allSamples.size(); j++)
            if ((this.allSamples.get(j).time < this.sampleRate * 60 * i) && (i <= this.averages.size())) {
                float k = this.averages.get(i - 1);

                float f1;
                // Deviation in percent, capped at 100 above but not below.
                if ((this.allSamples.get(j).value - k) / k * 100.0F > 100.0F)
                    f1 = 100.0F;
                else {
                    f1 = (this.allSamples.get(j).value - k) / k * 100.0F;
                }
                if ((f1 >= -12.0F) && (f1 <= 12.0F)) {
                    this.trendClasses.add(Integer.valueOf(5));
                } else if ((f1 < -12.0F) || (f1 > 12.0F)) {
                    int l = 0;
                    // Local mean over up to seven samples, j - 3 to j + 3, clipped at both ends,
                    // with the divisor matching the number summed: j = 1 among ten samples sums
                    // indices 0 to 4 and divides by 5.
                    if ((j < 3) && (3 + j >= this.allSamples.size())) {
                        for (int i1 = 0; i1 < this.allSamples.size(); i1++)
                            l += this.allSamples.get(i1).value;
                        l /= this.allSamples.size();
                    } else if ((j < 3) && (j + 3 < this.allSamples.size())) {
                        for (int i2 = 0; i2 <= 3 + j; i2++)
                            l += this.allSamples.get(i2).value;
                        l /= 3 + j + 1;
                    } else if ((j >= 3) && (j + 3 >= this.allSamples.size())) {
                        for (int i3 = j - 3; i3 < this.allSamples.size(); i3++)
                            l += this.allSamples.get(i3).value;
                        l /= this.allSamples.size() - j + 3;
                    } else if ((j >= 3) && (j + 3 < this.allSamples.size())) {
                        for (int i4 = j - 3; i4 <= j + 3; i4++)
                            l += this.allSamples.get(i4).value;
                        l /= 7;
                    }

                    int i5 = l != 0 ? 60000 / l : 0;

                    if (i5 > 90) {
                        this.trendClasses.add(Integer.valueOf(25));
                    } else {
                        this.trendClasses.add(Integer.valueOf(15));
                    }


                }

                // Moves to the next minute when the following sample's time reaches the current
                // minute's end, sampleRate * 60 * i.
                if ((j + 1 < this.allSamples.size()) && (this.allSamples.get(j + 1).time >= this.sampleRate * 60 * i)) {
                    i++;
                }
            }
        float j = 0;
        float k = 0;
        for (int l = 0; l < this.trendClasses.size(); l++) {

            if (this.trendClasses.get(l) != 5) {

                if (this.trendClasses.get(l) == 15) {
                    j += 1;
                } else if (this.trendClasses.get(l) == 25) {
                    k += 1;
                }


            }
        }
        DecimalFormat format = new DecimalFormat("0");
        int[] result;
        // Same rounding and -1 convention as computeHeartRateDistribution; the result holds the
        // shares of classes 5, 15 and 25.
        if (this.trendClasses.size() == 0) {
            result = new int[3];
            result[0] = -1;
            result[1] = -1;
            result[2] = -1;
        } else {

            int i1 = RecordFiles.toInt(format.format(j / this.trendClasses.size() * 100.0F));
            int i2 = RecordFiles.toInt(format.format(k / this.trendClasses.size() * 100.0F));
            result = new int[3];
            result[0] = (100 - i1 - i2);
            result[1] = i1;
            result[2] = i2;
        }
        return result;

    }
}
