/*
 * Works out the device screen's diagonal in inches from the context's display metrics and rounds
 * it to one decimal place; keepADecimal offers the same rounding for any float.
 */
package com.dorrobex.modulesnaposapi.utils;

import android.util.DisplayMetrics;

import com.dorrobex.modulesnaposapi.APIModuleSnap;

public class CommUtil {
    public static float getScreenSizeOfDevice() {
        DisplayMetrics dm = APIModuleSnap.getEcgContext().getResources().getDisplayMetrics();
        return calculateDiagonalLineInch(dm.widthPixels, dm.heightPixels, dm.xdpi, dm.ydpi);
    }

    public static float keepADecimal(float screenSize) {
        // Adds half and truncates: 5.46 gives 54.6 + 0.5 = 55.1, then 55, then 5.5.
        int decimal = (int) (screenSize * 10 + 0.5);
        return decimal / 10f;
    }

    /**
     * 计算对角线尺寸
     */
    private static float calculateDiagonalLineInch(float width, float height, float xdpi, float ydpi) {
        // Pixels divided by dots per inch give inches on each axis, for example 1080 px at 400 dpi
        // is 2.7 in.
        float screenWidth = width / xdpi;
        float screenHeight = height / ydpi;
        // Pythagoras on the two sides: 2.7 and 4.8 give sqrt(7.29 + 23.04), about 5.507, which
        // getDot1 rounds to 5.5.
        double diagonalLineInch = Math.sqrt(screenWidth * screenWidth + screenHeight * screenHeight);
        return getDot1(diagonalLineInch);
    }

    private static float getDot1(double screenSize) {
        long inch = Math.round(screenSize * 10);
        return inch / 10f;
    }
}
