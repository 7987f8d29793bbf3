/*
 * Manages the files of one recording on disk. The first open() starts a record and its hour-0
 * file, and each later open() closes the current file and creates the file for the next hour of
 * the same record. closeBlock() copies the sample configuration and the size totals into the
 * record, closes the file and notifies the listener. flush() pushes buffered data of the open
 * file. RecordTask reads and changes the package-private fields writer, opened, currentRecord,
 * segmentCount and listener directly, so both classes share this state.
 */
package com.dallatec.stream.buffer;

import com.dallatec.data.RecordInfo;
import com.dallatec.data.TypeInfo;
import com.dallatec.stream.EcgTypeInfo;
import com.dallatec.stream.SampleConfig;
import com.calnenex.config.DeviceConfig;
import com.calnenex.file.EcgFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.UUID;

/**
 * 文件写入器
 */
public final class RecordFileWriter implements BufferCallbacks.FlushHandler {
    /**
     * 当前的文件切换监听器
     */
    RecordListener listener;

    /**
     * 当前录制文件的信息
     */
    RecordInfo currentRecord;

    /**
     * 分段计数
     */
    int segmentCount = 0;

    /**
     * 小时索引
     */
    int hourIndex = 0;

    /**
     * 当前正在写入的文件
     */
    EcgFile writer = null;

    /**
     * 是否正在开启录制文件
     */
    boolean opened = false;

    public RecordFileWriter() {
    }

    /**
     * With opened false, this starts a record: it resets the counters, takes the given record or
     * builds one under the device record directory, stamps its start time, reports onRecordStart
     * and creates the hour-0 file. With opened true, the argument is ignored, the current file is
     * closed and the next hour's file is created for the same record.
     */
    public final void open(RecordInfo record) throws IllegalArgumentException, IOException {
        if (this.opened) {
            EcgFile pwriter = this.writer;
            // The field is cleared first, so flush() finds no file while the old one is being
            // closed.
            this.writer = null;
            //关闭掉上一个小时的文件
            closeBlock(pwriter);
            //小时索引自增1
            this.hourIndex++;
            //重新建立文件的时候，使用同一个record
            createFile(new EcgFile());
        } else {
            this.opened = true;
            this.hourIndex = 0;
            this.segmentCount = 0;
            long time = System.currentTimeMillis();
            if (record == null) {
                //新建录制信息
                this.currentRecord = new RecordInfo(time, DeviceConfig.getInstance().getRecordDir());
            } else {
                this.currentRecord = record;
            }
            // blockCount restarts at zero even for a passed-in record, because closeBlock copies
            // it into duration.
            this.currentRecord.blockCount = 0;
            this.currentRecord.startTime = time;
            if (listener != null) {
                listener.onRecordStart(this.currentRecord);
            }
            createFile(new EcgFile());
        }
    }

    /**
     * The file start time is the record start plus hourIndex hours. With hourIndex 2, that is
     * startTime + 7,200,000 ms.
     */
    private void createFile(EcgFile writer) throws IllegalArgumentException, IOException {

        // segmentCount counts segments in the current file only, while record.blockCount keeps
        // growing across all files of the record.
        this.segmentCount = 0;
        long baseTime = this.currentRecord.startTime;

        long it = this.hourIndex * 3600 * 1000L + baseTime;
        EcgTypeInfo.formatTime(it, "%Y-%m-%d");

        //文件存放在录制目录下
        String rootDir = this.currentRecord.rootDir + "/";
        File dirs = new File(rootDir);
        if (!dirs.exists()) dirs.mkdirs();

        // The name is the hour-shifted start time plus a random UUID, so two files created for the
        // same second still get different names.
        String f = EcgTypeInfo.formatTime(it, "%H-%M-%S") + "-" + UUID.randomUUID().toString();

        // Only the types that buildTypeInfo returns are declared in the file, in the order they
        // are added to the list below.
        HashMap<String, TypeInfo> infoMap = EcgTypeInfo.buildTypeInfo(SampleConfig.getInstance());
        TypeInfo accelerateInfo = infoMap.get("KEY_TYPE_INFO_ACCELERATE");
        TypeInfo accelerateAnalysisInfo = infoMap.get("KEY_TYPE_INFO_ACCELERATE_ANALYSIS");
        TypeInfo ecgInfo = infoMap.get("KEY_TYPE_INFO_ECG");
        TypeInfo ecgAnalysisInfo = infoMap.get("KEY_TYPE_INFO_ECG_ANALYSIS");
        TypeInfo temperatureInfo = infoMap.get("KEY_TYPE_INFO_TEMPERATURE");
        LinkedList<TypeInfo> infoList = new LinkedList<TypeInfo>();
        if (ecgInfo != null) {
            infoList.add(ecgInfo);
        }
        if (ecgAnalysisInfo != null) {
            infoList.add(ecgAnalysisInfo);
        }

        if (temperatureInfo != null) {
            infoList.add(temperatureInfo);
        }


        // Acceleration is declared only when DeviceConfig.accelerateEnabled is set, the same flag
        // that gates acceleration samples in RecordTask.
        if (accelerateInfo != null && DeviceConfig.accelerateEnabled) {
            infoList.add(accelerateInfo);
        }
        if (accelerateAnalysisInfo != null) {
            infoList.add(accelerateAnalysisInfo);
        }
        this.writer = writer;
        writer
                .create(it, rootDir, f, DeviceConfig
                                .getInstance().getDeviceModel(), encodeFactoryId(),
                        infoList, DeviceConfig.getInstance().getExtraHeader());

        // This package is built just after create, so it always reports segmentCount 0.
        PackageInfo pinfo = this.buildPackageInfo(writer);
        if (this.listener != null) {
            this.listener.onFileCreated(pinfo);
        }
    }


    /**
     * Copies the low byte of each character into a fixed 12-byte buffer. A shorter id leaves the
     * trailing bytes zero, and an empty configured id is replaced by the built-in default.
     */
    private static byte[] encodeFactoryId() throws IllegalArgumentException {

        byte[] buffer = new byte[12];

        String factoryId = DeviceConfig.getInstance().getFactoryId();
        if (factoryId.equals("")) {
            factoryId = "A07130601001";
        }

        if (factoryId == null || factoryId.equals("")) {
            throw new IllegalArgumentException("no factoryid!");
        }
        char[] idarr = factoryId.toCharArray();
        for (int i = 0; i < idarr.length; i++) {
            buffer[i] = (byte) idarr[i];
        }
        return buffer;
    }

    final void closeBlock(EcgFile writer)
            throws IOException {
        // The record is updated and the file closed only when a file exists and the record is
        // open. The listener is told in every case, and with no file the package it gets is null.
        if (writer != null && this.opened) {

            SampleConfig config = SampleConfig.getInstance();


            final RecordInfo record = this.currentRecord;
            // 机器型号
            record.deviceModel = DeviceConfig
                    .getInstance().getDeviceModel();
            // 是否有心电
            record.hasEcg = (config.getChannel() != null);
            // 是否有加速度
            record.hasAccelerate = config.hasAccelerate();
            // 是否有温度
            record.hasTemperature = config.hasTemperature();
            // 是否有三轴加速度
            record.hasThreeAxis = config.hasAccelerate();

            // 更新容量信息
            long size = writer.size();
            // Built before close(), so its size and paths come from the file while it is still
            // open.
            PackageInfo curPackage = this.buildPackageInfo(writer);

            record.packages.add(curPackage);
            float s = size / 1024.0F;
            // The value is truncated to two decimals and then to a whole number, so it ends as
            // floor(KB): 153,600 bytes gives 150.0 KB, then 15000, then 150.0, then 150.
            record.sizeKb = (int) (((int) (s * 100.0F)) / 100.0F);
            // The record's duration is its one-second segments, its size that of all its files.
            record.duration = record.blockCount;
            // Adds whole kilobytes from each file; a 1,500-byte file adds 1.
            record.size += size / 1024;
            writer.close();
        }

        PackageInfo curPackage = this.buildPackageInfo(writer);
        if (this.listener != null) {
            this.listener.onFileClosed(curPackage);
        }
    }

    /**
     * Returns null when there is no file or no record. Otherwise it lists the data path and then
     * the index path, and name and time repeat fileName and startTime.
     */
    private PackageInfo buildPackageInfo(EcgFile writer) {
        PackageInfo pinfo = null;
        if (writer != null && this.currentRecord != null) {
            pinfo = new PackageInfo();
            pinfo.fileName = writer.getFileName();
            pinfo.recordId = this.currentRecord.id;
            pinfo.segmentCount = this.segmentCount;
            pinfo.startTime = writer.getStartTime();
            pinfo.size = writer.size();
            pinfo.name = pinfo.fileName;
            pinfo.time = pinfo.startTime;
            ArrayList<String> files = pinfo.files;
            files.add(writer.getDataPath());
            files.add(writer.getIndexPath());
        }
        return pinfo;
    }


    @Override
    public final void flush() {
        // Nothing is flushed unless a record is open and a file exists.
        if (this.opened) {
            EcgFile writer = this.writer;
            if (writer != null) {
                writer.flush();
            }
        }
    }

}
