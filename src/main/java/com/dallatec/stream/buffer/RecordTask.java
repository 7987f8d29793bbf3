/*
 * Reads frames from a shared packet buffer at a rotating position and encodes them into recording
 * files through RecordFileWriter. start() builds one encoder for each data type that SampleConfig
 * reports. Each readNext() call opens files on file-start frames, feeds typed frames to their
 * encoders and, for every batchSize ECG frames, writes all pending blocks and marks one segment.
 * The analysis frames are written at once as their own blocks. stop() drains the frames left up to
 * the latest packet, closes the file, reports the end of the record and clears the writer's record
 * state.
 */
package com.dallatec.stream.buffer;

import com.dallatec.analysis.result.EcgAnalysisResult;
import com.dallatec.data.RecordInfo;
import com.dallatec.data.TypeInfo;
import com.dallatec.data.block.AccelerateAnalysisBlockWriter;
import com.dallatec.data.block.AccelerateBlockWriter;
import com.dallatec.data.packet.ConfigPacketWriter;
import com.dallatec.data.block.EcgAnalysisItem;
import com.dallatec.data.block.EcgBlockWriter;
import com.dallatec.data.block.TemperatureBlockWriter;
import com.dallatec.stream.EcgTypeInfo;
import com.dallatec.stream.SampleConfig;
import com.calnenex.config.DeviceConfig;
import com.calnenex.file.EcgFile;
import test.com.TestMonitor;

import java.io.IOException;
import java.util.HashMap;

/**
 * 录制数据任务
 */
public class RecordTask extends PeriodicBufferReader {

    /**
     * 用于跟踪实例的增长序号
     */
    public static long instanceCount = 0L;

    /**
     * 类型信息集合
     */
    private HashMap<String, TypeInfo> infoMap;


    /**
     * 心电文件编码器
     */
    private EcgBlockWriter ecgRecorder;

    /**
     * 三轴加速度编码器
     */
    private AccelerateBlockWriter accelerateRecorder;

    /**
     * 温度编码器
     */
    private TemperatureBlockWriter temperatureRecorder;

    /**
     * 心电分析编码器
     */
    private ConfigPacketWriter ecgAnalysisRecorder;

    /**
     * 加速度分析编码器
     */
    private AccelerateAnalysisBlockWriter accelerateAnalysisRecorder;

    /**
     * 录制文件写入器
     */
    private RecordFileWriter fileWriter;

    /**
     * 一次循环处理的数据数量
     */
    private int batchSize;

    /**
     * 当前文件内已读取的包数量
     */
    private int packageCount;

    /**
     * 缓存批处理当前的记录数量，到达批大小后清零
     */
    private int batchCount;

    /**
     * 用于标识编号
     */
    private short marker;

    /**
     * 是否就绪
     */
    private boolean ready;

    /**
     * 启动时间
     */
    private long startTime;

    /**
     * 前一次的打点数据
     */
    @SuppressWarnings("unused")
    private RecordMark mark;

    /**
     * batchSize is 200 until start() replaces it with the sample rate. instanceCount gives each
     * task a numbered thread name.
     */
    public RecordTask() {
        this.fileWriter = new RecordFileWriter();
        this.batchSize = 200;
        this.batchCount = 0;
        this.packageCount = 0;
        this.marker = 0;
        this.mark = null;
        this.ready = true;
        this.startTime = 0L;
        instanceCount++;
        this.threadName = RecordTask.class.getSimpleName() + ":"
                + instanceCount;
        this.frequency = 1;
    }

    public final void setListener(RecordListener listener) {
        // The listener sits on the file writer, where both the writer and this task use it for
        // file events and for errors.
        this.fileWriter.listener = listener;
    }


    @Override
    public final synchronized void stop() {
        // After super.stop(), readNext() is called directly on this thread to drain the frames
        // that remain.
        super.stop();
        RecordTask.class.getSimpleName();
        new StringBuilder("stop--").append(instanceCount);
        TestMonitor.get().reset();
        try {
            // The samples still queued when the record stops go into its file before it closes.
            for (long end = this.packetSource.getLatest().packageNum, last = -1; this.checkpoint.packageNum < end
                    && this.checkpoint.packageNum > last; ) {
                last = this.checkpoint.packageNum;
                readNext();
            }
            RecordFileWriter recordWriter = this.fileWriter;
            EcgFile file = recordWriter.writer;
            // The writer is cleared before closing, as in open(), so no flush reaches the file
            // being closed.
            recordWriter.writer = null;
            recordWriter.closeBlock(file);
            if (recordWriter.listener != null) {
                recordWriter.listener.onRecordStop(recordWriter.currentRecord);
            }
            // With opened false and no record, the next file-start frame starts a new record
            // instead of rolling over to another hour.
            recordWriter.opened = false;
            recordWriter.currentRecord = null;
        } catch (IOException e) {
            e.printStackTrace();
            // A file that fails to close ends the record too, reported as an error.
            if (this.fileWriter.listener != null) {
                this.fileWriter.listener.onError(e);
            }
            this.fileWriter.opened = false;
            this.fileWriter.currentRecord = null;
        }

    }

    /**
     * Clears every encoder, so the next start() builds only those its config reports.
     */
    @Override
    protected final void onRestart() throws IOException {
        super.onRestart();
        this.ready = true;
        this.infoMap = null;
        this.ecgRecorder = null;
        this.accelerateRecorder = null;
        this.temperatureRecorder = null;
        this.ecgAnalysisRecorder = null;
        this.accelerateAnalysisRecorder = null;
        // Back to 200 until the next start() sets the sample rate again.
        this.batchSize = 200;
        this.batchCount = 0;
        this.marker = 0;
        this.packageCount = 0;
    }

    @Override
    public final synchronized void start() {
        RecordTask.class.getSimpleName();
        new StringBuilder("start--").append(instanceCount);
        // A running task keeps its encoders, so a second start() changes nothing.
        if (this.running) return;
        this.ready = true;
        SampleConfig config = SampleConfig.getInstance();
        // batchSize becomes the sample rate, so one batch of ECG frames forms one segment of the
        // file and one unit of record.blockCount.
        this.batchSize = config.getSampleRate();
        this.infoMap = EcgTypeInfo.buildTypeInfo(config);
        TypeInfo tinfo = this.infoMap.get("KEY_TYPE_INFO_ECG");
        // Each encoder is built only if its type is in the map. A null encoder turns every later
        // frame of that type into a no-op.
        if (tinfo != null) {
            this.ecgRecorder = new EcgBlockWriter(tinfo.format);
        }


        tinfo = this.infoMap.get("KEY_TYPE_INFO_ECG_ANALYSIS");
        if (tinfo != null) {
            this.ecgAnalysisRecorder = new ConfigPacketWriter();
        }
        tinfo = this.infoMap.get("KEY_TYPE_INFO_ACCELERATE");
        if (tinfo != null) {
            this.accelerateRecorder = new AccelerateBlockWriter();
        }

        tinfo = this.infoMap.get("KEY_TYPE_INFO_ACCELERATE_ANALYSIS");
        if (tinfo != null) {
            this.accelerateAnalysisRecorder = new AccelerateAnalysisBlockWriter();
        }

        tinfo = this.infoMap.get("KEY_TYPE_INFO_TEMPERATURE");
        if (tinfo != null) {
            this.temperatureRecorder = new TemperatureBlockWriter();
        }
        this.batchCount = 0;
        super.start();
    }

    /**
     * Processes source frames until batchSize ECG-type frames (types 0 to 3) have been consumed.
     * Other frame types do not count toward the loop limit. The loop leaves early on stop, on a
     * backward seek, or on an IOException.
     */
    @Override
    public final synchronized void readNext() {
        int currentCount = 0;
        final int endCount = this.batchSize;
        while (currentCount < endCount) {
            try {
                // 查看是否暂停或停止
                this.frame.checkState();
                // 获取读取位置锁
                long p = this.packetSource.read(this.playPosition, this.frame);
                if (frame.isStopped()) return;
                // 检查是不是执行了移动点的操作
                if (p < this.checkpoint.packageNum) break;
                boolean needBatch = false;
                DataFrame tdata = this.frame;
                // While a record is open, a file-start frame rolls over to the next hour's file,
                // and every other frame is encoded according to its type.
                if (this.fileWriter.opened) {
                    if (tdata.isFileStart()) {
                        // Pending encoder data is discarded and packageCount reset, so the new
                        // file holds nothing from the previous one, and analysis offsets count
                        // from its start.
                        this.clearEncoders();
                        RecordInfo record = (RecordInfo) tdata.data;
                        // Here the record in the frame is ignored, because open() only rolls the
                        // file while a record is open.
                        this.fileWriter.open(record);
                        TestMonitor.get();
                        this.fileWriter.writer.getDataPath();
                        TestMonitor.onFileCreated();
                    } else {
                        switch (tdata.type) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                                needBatch = true;

                                if (this.ecgRecorder != null && tdata.data instanceof short[]) {
                                    short[] nums = (short[]) tdata.data;
                                    final short[] rawNums = new short[nums.length];
                                    for (int i = 0; i < rawNums.length; i++) {
                                        // Every sample is shifted up by 2048 before encoding; for
                                        // example -100 becomes 1948 and 0 becomes 2048.
                                        rawNums[i] = (short) (nums[i] + 2048);
                                    }
                                    this.ecgRecorder.append(rawNums);

                                    this.batchCount++;
                                    this.packageCount++;

                                    // When a batch is complete, each encoder's pending data is
                                    // written as one block, in the order ECG, acceleration,
                                    // temperature, ECG analysis and acceleration analysis. Then
                                    // one segment is marked.
                                    if (this.batchCount >= this.batchSize) {
                                        if (this.ecgRecorder != null) {
                                            byte[] block = this.ecgRecorder.flush();
                                            this.writeBlock(this.ecgRecorder.getType(), block);
                                        }

                                        if (this.accelerateRecorder != null) {
                                            byte[] block = this.accelerateRecorder.flush();
                                            this.writeBlock(this.accelerateRecorder.getType(), block);
                                        }

                                        if (this.temperatureRecorder != null) {
                                            byte[] block = this.temperatureRecorder.flush();
                                            this.writeBlock(this.temperatureRecorder.getType(), block);
                                        }

                                        if (this.ecgAnalysisRecorder != null) {
                                            byte[] block = this.ecgAnalysisRecorder.flush();
                                            this.writeBlock(this.ecgAnalysisRecorder.getType(), block);
                                        }
                                        if (this.accelerateAnalysisRecorder != null) {
                                            byte[] block = this.accelerateAnalysisRecorder.flush();
                                            this.writeBlock(this.accelerateAnalysisRecorder.getType(), block);
                                        }

                                        // 标记一个分段并累加计数
                                        if (this.fileWriter.opened) {
                                            EcgFile file = this.fileWriter.writer;
                                            if (file != null) {
                                                file.markSegment();
                                            }
                                            RecordInfo record = this.fileWriter.currentRecord;
                                            if (record != null) {
                                                // segmentCount counts segments in the current file,
                                                // and blockCount counts them across the whole
                                                // record.
                                                this.fileWriter.segmentCount++;
                                                record.blockCount++;
                                            }
                                        }

                                        // Resetting only after a full batch lets a partial batch
                                        // carry over between readNext() calls.
                                        this.batchCount = 0;
                                    }
                                }

                                break;
                            case 21: { // GSDataStateTemperature
                                needBatch = false;
                                // Temperature values only collect in the encoder and reach the
                                // file at the next batch flush.
                                if (this.temperatureRecorder != null && tdata.data instanceof Short) {
                                    Short n = (Short) tdata.data;
                                    this.temperatureRecorder.append(n.shortValue());
                                }
                                break;
                            }
                            case 22: { // GSDataBlockAccelerate
                                needBatch = false;
                                // Acceleration is taken only when the config flag is set, and only
                                // the first three values of the array are used as the three axes.
                                if (this.accelerateRecorder != null && DeviceConfig.accelerateEnabled && tdata.data instanceof short[]) {
                                    short[] nums = (short[]) tdata.data;
                                    this.accelerateRecorder.append(nums[0], nums[1],
                                            nums[2]);
                                }
                                break;
                            }
                            case 25:    // GSDataBlockAccelerateAnalysis
                            {
                                needBatch = false;
                                if (this.accelerateAnalysisRecorder != null && tdata.data instanceof double[]) {
                                    double[] nums = (double[]) tdata.data;
                                    // Each double is truncated toward zero, and every item is
                                    // written at once as its own block rather than waiting for a
                                    // batch.
                                    this.accelerateAnalysisRecorder.append((int) nums[0], (int) nums[1],
                                            (int) nums[2], (int) nums[3],
                                            (int) nums[4]);
                                    this.writeBlock(this.accelerateAnalysisRecorder.getType(),
                                            this.accelerateAnalysisRecorder.flush());
                                }
                                break;
                            }
                            case 23: // PacketTypeECGAnalysis
                            {
                                needBatch = false;
                                if (this.ecgAnalysisRecorder != null && tdata.data instanceof EcgAnalysisResult) {
                                    EcgAnalysisResult ydata = (EcgAnalysisResult) tdata.data;
                                    int count = this.packageCount;
                                    EcgAnalysisItem item = new EcgAnalysisItem();
                                    EcgAnalysisItem source = ydata.item;
                                    // 换算为相对当前文件的包偏移和毫秒偏移
                                    int index = count - source.index;
                                    item.index = index;
                                    // With packageCount 500, source index 250 and batchSize 250,
                                    // index is 250 and time is 250 * 1000 / 250 = 1000 ms. A
                                    // batchSize of zero or less gives time 0.
                                    item.time = this.batchSize > 0 ? index * 1000 / this.batchSize : 0;
                                    item.heartRate = source.heartRate;
                                    item.rrInterval = source.rrInterval;
                                    item.prInterval = source.prInterval;
                                    item.qrsDuration = source.qrsDuration;
                                    item.qtInterval = source.qtInterval;
                                    item.qtcInterval = source.qtcInterval;
                                    item.pAxis = source.pAxis;
                                    item.qrsAxis = source.qrsAxis;
                                    item.tAxis = source.tAxis;
                                    item.stLevel = source.stLevel;
                                    item.rhythmType = source.rhythmType;
                                    item.beatType = source.beatType;
                                    item.arrhythmiaType = source.arrhythmiaType;
                                    item.hrvSdnn = source.hrvSdnn;
                                    item.hrvRmssd = source.hrvRmssd;
                                    item.noiseLevel = source.noiseLevel;
                                    item.signalQuality = source.signalQuality;
                                    item.leadOff = source.leadOff;
                                    item.pvcCount = source.pvcCount;
                                    item.pvcCount = source.pvcCount;
                                    item.apcCount = source.apcCount;
                                    // The item is flushed straight away, so each analysis result
                                    // becomes its own block in the file.
                                    this.ecgAnalysisRecorder.append(item);
                                    TestMonitor.get();
                                    TestMonitor.onAnalysis();
                                    byte[] block = this.ecgAnalysisRecorder.flush();
                                    this.writeBlock(this.ecgAnalysisRecorder.getType(), block);
                                }

                                break;
                            }
                            case 250: // GSDataStateTestMark
                            {
                                needBatch = false;
                                int[] marks = (int[]) tdata.data;
                                // Only the first element of the mark array is kept, narrowed to a
                                // short.
                                this.marker = (short) marks[0];
                                break;
                            }
                            case -16777214: { // DATA_TYPE_MANUAL_PESS_END
                                needBatch = false;
                                // Pushes the open file's buffered data to disk without closing it.
                                this.fileWriter.flush();
                                break;
                            }
                            default:
                                break;
                        }
                    }
                } else {


                    // With no record open, only a file-start frame does anything, and it starts a
                    // new record. Any other frame still advances the position below, so it is
                    // passed over and never recorded.
                    if (tdata.isFileStart()) {
                        new StringBuilder("dataCallBack---createfile    tdata.packageNum=").append(tdata.packageNum);
                        this.clearEncoders();
                        RecordInfo record = (RecordInfo) tdata.data;
                        this.fileWriter.open(record);
                        TestMonitor.get();
                        this.fileWriter.writer.getDataPath();
                        TestMonitor.onFileCreated();
                    }


                }

                if (needBatch) {
                    currentCount++;
                }

                // The checkpoint holds the packet number of the last consumed frame, which stop()
                // compares against the latest packet.
                this.checkpoint.packageNum = p;
                this.playPosition++;
                // The buffer is read as a ring: after its last slot, reading goes on from slot 0.
                if (this.playPosition >= this.packetSource.size()) {
                    this.playPosition = 0;
                }

                if (currentCount >= endCount) {
                    break;
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (this.fileWriter.listener != null) {
                    this.fileWriter.listener.onError(e);
                }
                break;
            }
        }
    }

    /**
     * The encoders are flushed and their blocks dropped, which discards any partial batch.
     * packageCount restarts at zero for the new file.
     */
    private void clearEncoders() {
        if (this.ecgRecorder != null) {
            this.ecgRecorder.flush();
        }
        if (this.accelerateRecorder != null) {
            this.accelerateRecorder.flush();
        }
        if (this.temperatureRecorder != null) {
            this.temperatureRecorder.flush();
        }
        if (this.ecgAnalysisRecorder != null) {
            this.ecgAnalysisRecorder.flush();
        }
        if (this.accelerateAnalysisRecorder != null) {
            this.accelerateAnalysisRecorder.flush();
        }
        this.packageCount = 0;
    }

    /**
     * A null block, or a block produced while no record or file is open, is dropped without error.
     */
    private void writeBlock(int type, byte[] block) throws IOException {
        if (block != null) {
            if (this.fileWriter.opened) {
                EcgFile file = this.fileWriter.writer;
                if (file != null) {
                    file.writeBlock(type, block);
                }
            }
        }
    }

}
