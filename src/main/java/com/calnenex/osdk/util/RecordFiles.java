/*
 * Handles a record's data on disk and in the database. The data directory is the cache dir plus
 * createRecordTime, getDataFile zips its files for upload and stores the zip's MD5 on the record,
 * and the delete methods clear that directory or the database row. Several methods are plain
 * aliases. The number helpers go through NumberUtils, so bad text gives 0.
 */
package com.calnenex.osdk.util;

import com.calnenex.osdk.EcgOpenApi;
import com.calnenex.osdk.beans.Record;
import com.calnenex.osdk.db.RecordStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 记录的数据文件（缓存目录下以 createRecordTime 命名的目录）及数据库行
 */
public final class RecordFiles {
    private RecordFiles() {
    }

    private static File recordDir(Record record) {
        return new File(EcgOpenApi.getCacheDir() + "/" + record.createRecordTime);
    }

    /** 删除记录的数据文件 */
    public static void deleteFiles(Record record) {
        // Only direct entries are deleted. A non-empty subdirectory stays, and then the directory
        // itself is not removed.
        File[] files = recordDir(record).listFiles();
        // listFiles returns null when the directory is missing or is not a directory.
        if (files != null) {
            for (File f : files) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        }
        //noinspection ResultOfMethodCallIgnored
        recordDir(record).delete();
    }

    public static void deleteDataFile(Record record) {
        deleteFiles(record);
    }

    /** 删除数据库中的记录 */
    public static void deleteRecord(Record record) {
        RecordStore.getInstance().deleteRecord(record.id);
    }

    public static void removeRecord(Record record) {
        deleteRecord(record);
    }

    /**
     * 把记录的数据文件打成上传用的 zip 包，并填入其 md5
     *
     * @return 临时文件，无数据文件时为 null
     */
    public static File getDataFile(Record record) throws IOException {
        File[] files = recordDir(record).listFiles();
        // With no directory or an empty one, no zip is made and the record's md5 is left as it
        // was.
        if (files == null || files.length == 0) {
            return null;
        }
        // The zip goes in the cache dir under the record's fileUniqueId, and an existing file of
        // that name is overwritten.
        File zip = new File(EcgOpenApi.getCacheDir(), record.fileUniqueId + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // One buffer is reused for every file.
            byte[] buf = new byte[8192];
            for (File f : files) {
                // Entries are flat, named by file name only.
                out.putNextEntry(new ZipEntry(f.getName()));
                try (InputStream in = new FileInputStream(f)) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                }
                out.closeEntry();
            }
        }
        // Runs after the try block has closed the stream, so the digest covers the finished
        // archive. It is "" if reading the zip fails.
        record.md5 = CodecUtils.fileDigest(zip);
        return zip;
    }

    /** yyyyMMddHHmmss → yyyy-MM-dd HH:mm:ss */
    public static String formatCreateTime(String createRecordTime) {
        Date date = DateUtils.parse(createRecordTime, "yyyyMMddHHmmss");
        // Parses the compact time into millis and formats it again with dashes and colons. Text
        // that cannot be parsed is returned unchanged.
        return date == null ? createRecordTime : DateUtils.formatFileTime(String.valueOf(date.getTime()));
    }

    public static int toInt(String text) {
        // The cast keeps only the low 32 bits of the parsed long.
        return (int) toLong(text);
    }

    public static short toShort(String text) {
        // The cast keeps only the low 16 bits, so "70000" becomes 4464.
        return (short) toLong(text);
    }

    public static long toLong(String text) {
        return NumberUtils.toLong(text);
    }
}
