/*
 * Draws a row of rounded color swatches read from a color array resource and lets a tap choose
 * one, marking the chosen swatch with a flag bitmap. onMeasure fits the swatches to the width,
 * shrinking them to the content height when needed, and onDraw places each swatch from that width
 * and spacing. A GestureDetector turns single taps into an index through getIndexAt, and
 * setSelectIndex stores it, notifies the listener and redraws.
 */
package com.draverex.niaoda.app.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.draverex.niaoda.R;

/**
 * 创建组 的颜色选择
 */
public class GroupColorSelectView extends View implements GestureDetector.OnGestureListener {
    private int[] colors;
    /**
     * This starts at -1 (none), so the first setSelectIndex always fires the callback.
     */
    private int selectedIndex = -1;
    private Paint paint;
    private RectF rect;
    private int itemWidth;
    /**
     * Spacing in pixels between swatches; onMeasure may replace it so that swatches capped by the
     * height still fill the width.
     */
    private int itemSpacing = 8;
    private OnColorSelectListener colorListener;
    private GestureDetector gestureDetector;
    private Bitmap flagBitmap;

    public GroupColorSelectView(Context context) {
        this(context, null);
    }

    public GroupColorSelectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GroupColorSelectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        // Each entry of new_group_colors becomes one swatch; an entry that is not a color reads as
        // 0.
        TypedArray typedArray = getContext().getResources().obtainTypedArray(R.array.new_group_colors);
        colors = new int[typedArray.length()];
        for (int i=0;i<colors.length;i++) {
            colors[i] = typedArray.getColor(i, 0);
        }
        typedArray.recycle();
        gestureDetector = new GestureDetector(getContext(), this);
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        rect = new RectF();
        loadFlagBitmap();
    }

    private void loadFlagBitmap() {
        flagBitmap = BitmapFactory.decodeResource(getResources(),R.mipmap.ic_group_color_selected_flag);
    }

    public int getColorTotalCount() {
        return colors==null ? 0 : colors.length;
    }

    /**
     * 设置当前选中的颜色
     * @param index
     */
    public void setSelectIndex(int index) {
        // Indexes outside the array are ignored, which matters because getIndexAt can return an
        // index past the last swatch for a tap beyond the row.
        if (index >= 0 && index < colors.length) {
            if(index != selectedIndex){
                selectedIndex = index;
                if (colorListener!=null) {
                    colorListener.onColorSelected(this, index, colors[index]);
                }
                postInvalidate();
            }
        }
    }

    public void setOnSelectColorListener(OnColorSelectListener listener) {
        this.colorListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // Example: width 400, no padding, 5 colors, spacing 8 gives (400 - 32) / 5 = 73; with a
        // content height of 60, 73 is too tall, so the width becomes 60 and the spacing (400 -
        // 300) / 4 = 25.
        itemWidth = (int) (width - getPaddingLeft() - getPaddingRight() - (colors.length - 1) * itemSpacing) / colors.length;
        if (itemWidth > getMeasuredHeight() - getPaddingBottom() - getPaddingTop()) {
            itemWidth = getMeasuredHeight() - getPaddingBottom() - getPaddingTop();
            itemSpacing = (int) (width - getPaddingLeft() - getPaddingRight() - itemWidth * colors.length)/(colors.length-1);
        }
        // The shift by one halves the spare height, centring the square swatches vertically; only
        // left and right change per item in drawItem.
        rect.top = (getMeasuredHeight()-itemWidth)>>1;
        rect.bottom = rect.top + itemWidth;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < colors.length; i++) {
            paint.setColor(colors[i]);
            drawItem(canvas, i);
        }

    }

    private void drawItem(Canvas canvas, int index) {
        rect.left = getItemLeft(index);
        rect.right = rect.left+itemWidth;
        canvas.drawRoundRect(rect, 4.0f, 4.0f, paint);
        if (selectedIndex == index) {
            drawSelectedFlag(canvas);
        }
    }

    private void drawSelectedFlag(Canvas canvas) {
        // The flag is drawn in the swatch's bottom-right corner, inset 2 pixels from both edges.
        canvas.drawBitmap(flagBitmap,rect.right-flagBitmap.getWidth()-2.0f,rect.bottom-flagBitmap.getHeight()-2.0f,null);
    }

    private int getItemLeft(int index) {
        return index * (itemWidth + itemSpacing) + getPaddingLeft();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true claims the gesture from its first touch, which the detector needs before
        // it can report onSingleTapUp.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        int index = getIndexAt(e);
        boolean handled = false;
        if (index >= 0) {
            setSelectIndex(index);
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }


    /**
     * Each swatch owns half the gap on either side. Example with itemWidth 60 and spacing 25: w =
     * 72, so x below 72 is index 0, and x = 100 gives (100 - 72) / 85 + 1 = 1.
     */
    private int getIndexAt(MotionEvent event) {
        int x = (int) event.getX();
        int w = itemWidth+(itemSpacing>>1);
        int left = getPaddingLeft()+w;
        int index;
        if (x<left) {
            index = 0;
        }else {
            index = ((x-left)/(itemWidth+itemSpacing))+1;
        }
        return index;
    }

    public interface OnColorSelectListener {
        /**
         * 回调color
         * @param view
         * @param index 位置
         * @param color 选中的颜色
         */
        public void onColorSelected(GroupColorSelectView view, int index, int color);
    }


}
