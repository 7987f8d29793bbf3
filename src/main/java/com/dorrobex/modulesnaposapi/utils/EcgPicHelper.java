/*
 * Builds one bitmap per call. drawEcgBitmap sizes the page from the sample count, writes two
 * header lines from the public fields, draws the millimetre grid, then draws one path per
 * ten-second row. saveBitmapWithPng encodes a bitmap and writes it to a path. The public fields,
 * ecgSampleHz included, are read during drawing, so set them first.
 */
package com.dorrobex.modulesnaposapi.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

/**
 * Draws an ECG strip as a report page: a header with the patient's data, then lead 0 on ECG
 * paper at 25 mm/s and 10 mm/mV (1000 = 1 mV), ten seconds a row.
 */
public class EcgPicHelper {
    private static final int ROW_SECONDS = 10;
    private static final float SPEED_MM_S = 25f;
    private static final float GAIN_MM_MV = 10f;
    private static final float UNITS_PER_MV = 1000f;
    private static final int ROW_MM = 30;
    private static final int MARGIN_MM = 5;
    private static final int HEADER_MM = 14;

    public String measureTime = "";
    public String name = "";
    public String hr = "";
    public String gender = "";
    public String age = "";
    /**
     * This sets how many samples fill a row and how far apart they are drawn.
     */
    public int ecgSampleHz = 500;

    private final float pxPerMm;

    /** @param dpi the resolution of the page */
    public EcgPicHelper(int dpi) {
        // At 300 dpi this gives about 11.81 pixels per millimetre of paper.
        pxPerMm = dpi / 25.4f;
    }

    public Bitmap drawEcgBitmap(int[] ecg) {
        // This is a ceiling division by samples per row: at 500 Hz a row holds 5000, so 12000
        // samples need 3 rows, and an empty array still gets one.
        int rows = Math.max(1, (ecg.length + ROW_SECONDS * ecgSampleHz - 1) / (ROW_SECONDS * ecgSampleHz));
        // Ten seconds at 25 mm/s make a 250 mm grid, about 2953 px at 300 dpi.
        float gridWidth = ROW_SECONDS * SPEED_MM_S * pxPerMm;
        float top = (MARGIN_MM + HEADER_MM) * pxPerMm;
        int width = (int) (gridWidth + 2 * MARGIN_MM * pxPerMm);
        int height = (int) (top + (rows * ROW_MM + MARGIN_MM) * pxPerMm);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.BLACK);
        text.setTextSize(4 * pxPerMm);
        float left = MARGIN_MM * pxPerMm;
        canvas.drawText("姓名：" + name + "   性别：" + gender + "   年龄：" + age + "   心率：" + hr + " bpm",
                left, (MARGIN_MM + 5) * pxPerMm, text);
        canvas.drawText("测量时间：" + measureTime + "   走速：25 mm/s   增益：10 mm/mV",
                left, (MARGIN_MM + 11) * pxPerMm, text);

        // paper: a thin line each millimetre, a bold one each 5 mm
        Paint thin = new Paint();
        thin.setColor(Color.rgb(0xF4, 0xC2, 0xC2));
        Paint bold = new Paint();
        bold.setColor(Color.rgb(0xE0, 0x70, 0x70));
        bold.setStrokeWidth(Math.max(1f, pxPerMm / 4));
        // Grid lines span exactly the rows drawn; the header and margins stay white.
        float bottom = top + rows * ROW_MM * pxPerMm;
        for (int mm = 0; mm <= ROW_SECONDS * SPEED_MM_S; mm++) {
            float x = left + mm * pxPerMm;
            canvas.drawLine(x, top, x, bottom, mm % 5 == 0 ? bold : thin);
        }
        for (int mm = 0; mm <= rows * ROW_MM; mm++) {
            float y = top + mm * pxPerMm;
            canvas.drawLine(left, y, left + gridWidth, y, mm % 5 == 0 ? bold : thin);
        }

        Paint trace = new Paint(Paint.ANTI_ALIAS_FLAG);
        trace.setColor(Color.BLACK);
        trace.setStyle(Paint.Style.STROKE);
        trace.setStrokeWidth(Math.max(1f, pxPerMm / 4));
        // At 500 Hz each sample advances 0.05 mm, so 5000 samples fill the 250 mm row.
        float pxPerSample = SPEED_MM_S * pxPerMm / ecgSampleHz;
        // 1000 units rise 10 mm, so a value of 500 is drawn 5 mm above the baseline.
        float pxPerUnit = GAIN_MM_MV * pxPerMm / UNITS_PER_MV;
        int perRow = ROW_SECONDS * ecgSampleHz;
        for (int row = 0; row < rows; row++) {
            // The baseline sits 20 mm down each 30 mm row, leaving 20 mm above it for positive
            // swings and 10 mm below before the next row.
            float baseline = top + (row * ROW_MM + ROW_MM * 2 / 3f) * pxPerMm;
            Path path = new Path();
            for (int i = row * perRow; i < Math.min(ecg.length, (row + 1) * perRow); i++) {
                float x = left + (i - row * perRow) * pxPerSample;
                float y = baseline - ecg[i] * pxPerUnit;
                // Each row starts with moveTo, so the end of one row is not joined to the start of
                // the next.
                if (i == row * perRow) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            canvas.drawPath(path, trace);
        }
        return bitmap;
    }

    public boolean saveBitmapWithPng(String path, Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        // Encoding into memory first means a failed compress returns before the file is opened, so
        // no file is created.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            png.writeTo(out);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
