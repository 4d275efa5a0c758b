/*
 * Copies the current display metrics of a context into the shared static fields of ScreenInfo, so
 * other code can read them. It does nothing for a null context.
 */
package com.draverex.niaoda.common.tools.qrcodescanner;

import android.content.Context;
import android.util.DisplayMetrics;

import com.draverex.thridparty.scanner.ScreenInfo;

public class DisplayInitializer {
    public static void initDisplayMetrics(Context context) {
        if (context != null) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            ScreenInfo.density = displayMetrics.density;
            ScreenInfo.densityDpi = displayMetrics.densityDpi;
            ScreenInfo.screenWidth = displayMetrics.widthPixels;
            ScreenInfo.screenHeight = displayMetrics.heightPixels;
            // The dp values come from converting the pixel sizes with ScreenInfo.convertPxToDp,
            // after the density fields above have been set.
            ScreenInfo.screenWidthDp = ScreenInfo.convertPxToDp(context, displayMetrics.widthPixels);
            ScreenInfo.screenHeightDp = ScreenInfo.convertPxToDp(context, displayMetrics.heightPixels);
        }
    }
}
