/*
 * Image view that records, on each draw, how large the scaled image actually appears and where it
 * sits inside the view. ImageMarkerView reads this display size to convert touch points and size
 * labels, and calls isPointInImage to decide whether a touch hit the picture. Both values are only
 * as fresh as the most recent onDraw.
 */
package com.draverex.niaoda.app.ui.view.marker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * {@link ImageMarkerView} 中使用的图片控件
 */
public class MarkerImageView extends AppCompatImageView {

    /**
     * 实际显示图片的宽度
     */
    private int displayWidth;
    /**
     * 实际显示图片的高度
     */
    private int displayHeight;
    /**
     * 实际显示图片的范围
     */
    private Rect imageBounds = new Rect();

    //region Constructor
    public MarkerImageView(final Context context) {
        this(context, null);
    }

    public MarkerImageView(final Context context, @Nullable final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MarkerImageView(final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    //endregion

    public int getDisplayWidth() {
        return displayWidth;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        final Drawable imageDrawable = getDrawable();
        if (imageDrawable == null) {
            return;
        }

        // The display size is the drawable's bounds scaled by the image matrix: index 0 is the x
        // scale and index 4 the y scale. Example: a 400x300 drawable scaled by 2 gives 800x600. In
        // a 1080-wide view the left edge becomes (1080-800)/2 = 140 and the right edge 940, which
        // assumes the image is centered.
        final Rect imageDrawableBounds = imageDrawable.getBounds();
        final int width = imageDrawableBounds.width();
        final int height = imageDrawableBounds.height();
        final float[] matrixValues = new float[9];
        getImageMatrix().getValues(matrixValues);

        displayWidth = (int) (width * matrixValues[0]);
        displayHeight = (int) (height * matrixValues[4]);
        imageBounds.left = displayWidth < getWidth() ? (getWidth() - displayWidth) >>> 1 : 0;
        imageBounds.right = imageBounds.left + displayWidth;
        imageBounds.top = displayHeight < getHeight() ? (getHeight() - displayHeight) >>> 1 : 0;
        imageBounds.bottom = imageBounds.top + displayHeight;
    }

    /**
     * 判断点击时是否落到图片上
     *
     * @param x 点的x坐标
     * @param y 点的y坐标
     * @return 是否落到图片上
     */
    public boolean isPointInImage(final int x, final int y) {
        // Edges count as inside. Before the first draw with a drawable, all bounds are 0, so only
        // the point (0,0) passes.
        return imageBounds.left <= x
                && imageBounds.right >= x
                && imageBounds.top <= y
                && imageBounds.bottom >= y;
    }
}
