/*
 * Holds a copy of a zoom configuration: base, display, crop and view rectangles, a scale and a
 * scale type.
 */
package com.draverex.niaoda.common.widget.photoview;

import android.graphics.RectF;
import android.widget.ImageView;

public class ZoomState {
    RectF baseRect = new RectF();
    RectF displayRect = new RectF();
    RectF cropRect = new RectF();
    RectF viewRect = new RectF();
    float scale;
    ImageView.ScaleType scaleType;

    public ZoomState(RectF baseRect, RectF displayRect, RectF cropRect, RectF viewRect, float scale, ImageView.ScaleType scaleType) {
        // Copying with set keeps later changes to the caller's rectangles from reaching this
        // state.
        this.baseRect.set(baseRect);
        this.displayRect.set(displayRect);
        this.cropRect.set(cropRect);
        this.viewRect.set(viewRect);
        this.scale = scale;
        this.scaleType = scaleType;
    }
}
