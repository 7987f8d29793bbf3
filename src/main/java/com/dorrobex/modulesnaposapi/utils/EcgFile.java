package com.dorrobex.modulesnaposapi.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The .ecg text file that EcgOpenApi.sendEcg also reads: line 1 the start time in ms, line 2
 * the sample rate in Hz, then one lead-0 sample a line.
 */
public class EcgFile {

    /** Null when the file is not there. */
    public static EcgDataSource read(File file) throws Exception {
        // A null file or a directory gives null instead of an exception.
        if (file == null || !file.isFile()) {
            return null;
        }
        // The stream overload closes this stream when its reader closes.
        return read(new FileInputStream(file));
    }

    public static EcgDataSource read(InputStream in) throws Exception {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            // A file shorter than two lines fails here with a NullPointerException. Text that is
            // not a number fails with a NumberFormatException.
            long startTime = Long.parseLong(reader.readLine().trim());
            int sample = Integer.parseInt(reader.readLine().trim());
            // A rate of zero or below in the file throws here.
            EcgDataSource data = new EcgDataSource(startTime, sample);
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Blank lines are skipped, so a trailing newline is harmless.
                if (!line.isEmpty()) {
                    // Only lead 0 is kept, because write stores nothing else.
                    data.addPackage(new int[]{Integer.parseInt(line)});
                }
            }
            return data;
        }
    }

    /** False when the file is already there or there is nothing to write. */
    public static boolean write(File file, EcgDataSource data) throws IOException {
        // An existing file is never overwritten.
        if (data == null || file.exists()) {
            return false;
        }
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            writer.write(data.getDataStartTime() + "\n" + data.getSample() + "\n");
            for (int value : data.getLead0()) {
                writer.write(value + "\n");
            }
        }
        return true;
    }
}
