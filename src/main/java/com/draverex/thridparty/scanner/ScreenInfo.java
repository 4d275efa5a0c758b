/*
 * Static fields shared across the process, each 0 until assigned; convertPxToDp reads the density
 * from the context instead.
 */
package com.draverex.thridparty.scanner;

import android.content.Context;

/**
 * Size and density of the screen, filled by DisplayInitializer and read by the scanner screens.
 */
public class ScreenInfo {
    public static float density;
    public static int densityDpi;
    public static int screenWidth;
    public static int screenHeight;
    public static int screenWidthDp;
    public static int screenHeightDp;

    public static int convertPxToDp(Context context, int px) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest value: 100 px at density 3 gives 33.
        return (int) (px / scale + 0.5f);
    }
}
