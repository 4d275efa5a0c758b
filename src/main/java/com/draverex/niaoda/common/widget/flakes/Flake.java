/*
 * Holds the state of one falling bitmap (position, size, speed, rotation and spin) and creates it
 * with random values. Scaled bitmaps are cached in a static map keyed by width, which every flake
 * shares.
 */
package com.draverex.niaoda.common.widget.flakes;

import android.graphics.Bitmap;

import com.draverex.niaoda.common.util.DeviceInfo;

import java.util.HashMap;

public class Flake {
    /**
     * Keyed by width alone, so a later flake with the same width reuses the first bitmap made at
     * that width.
     */
    static HashMap<Integer, Bitmap> bitmapCache = new HashMap<Integer, Bitmap>();

    float x, y;
    float rotation;
    float speed;
    float spin;
    int width, height;
    Bitmap bitmap;

    /**
     * 创建红包雨的每一次掉落，
     *
     * @param viewWidth 掉落红包时宽度
     */
    static Flake create(float viewWidth, Bitmap icon) {
        Flake flake = new Flake();
        if (DeviceInfo.getDisplayMetrics().widthPixels >= 1080) {
            // Widths range from 5 to 85 on displays at least 1080 pixels wide, otherwise from 5 to
            // 55.
            flake.width = (int) (5f + (float) Math.random() * 80f);
            // The height-to-width ratio is divided as ints before the cast, e.g. a 100x80 icon
            // gives 1, so width 40 gives height 60 + 40 = 100.
            flake.height = (int) (60f + (float) (icon.getHeight() / icon.getWidth()) * flake.width);

        } else {
            flake.width = (int) (5f + (float) Math.random() * 50f);
            flake.height = (int) (40f + (float) (icon.getHeight() / icon.getWidth()) * flake.width);
        }
        flake.x = (float) Math.random() * (viewWidth - flake.width);
        // Starts between one and two heights above the top edge, so the flake falls into view.
        flake.y = 0f - ((float) flake.height + (float) Math.random() * flake.height);
        flake.speed = 50f + (float) Math.random() * 150f;
        flake.rotation = (float) Math.random() * 180f - 90f;
        flake.spin = (float) Math.random() * 90f - 45f;
        flake.bitmap = bitmapCache.get(flake.width);
        if (flake.bitmap == null) {
            flake.bitmap = Bitmap.createScaledBitmap(icon, flake.width, flake.height, true);
            bitmapCache.put(flake.width, flake.bitmap);
        }
        return flake;
    }
}
