/*
 * Draws a horizontal row of circular color swatches, one for each entry of a JSON map parsed by
 * setColor. Each swatch carries a centered "A" in its entry's text color, and the selected swatch
 * gets a white ring. onMeasure sizes the cells through computeLayout. One shared CellDrawable
 * reuses its Paints and is re-pointed at each entry during onDraw. Taps pass through a
 * GestureDetector to indexAt, which maps an x coordinate back to a cell position. Selection is
 * stored as a position in the map's key iteration order, so getSelectedColorKey walks the keys to
 * recover it, and both a tap and setSelectedPosition notify OnColorSelectListener.
 */
package com.draverex.niaoda.app.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.draverex.niaoda.common.util.StringUtils;

import java.util.Iterator;
import java.util.Map;

public class AnnotationThemeSelectorView extends View implements GestureDetector.OnGestureListener {

    private GestureDetector gestureDetector;
    /**
     * -1 means nothing is selected; any other value is a position in colorMap's key iteration
     * order.
     */
    private int selectedIndex;
    private CellDrawable cellDrawable;
    /**
     * Gap between neighbouring cells in pixels. It starts as strokeWidth + 5 (8 px) and may be
     * widened by computeLayout.
     */
    private int cellSpacing;
    private float cellRadius;
    private int strokeWidth;
    private int highlightColor;
    /**
     * Shifts from the padded edge that spread or center the cells. draw and indexAt both use them,
     * so the two stay in step.
     */
    private int offsetX;
    private int offsetY;

    /**
     * Cell positions come from this map's iteration order. onDraw, indexAt and getSelectedColorKey
     * all depend on seeing that same order.
     */
    private Map<String, ThemeColor> colorMap;
    private OnColorSelectListener colorSelectListener;

    public AnnotationThemeSelectorView(Context context) {
        super(context);
        init();
    }

    public AnnotationThemeSelectorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnnotationThemeSelectorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        selectedIndex = -1;
        cellDrawable = new CellDrawable();
        gestureDetector = new GestureDetector(getContext(), this);
        strokeWidth = 3;
        highlightColor = getContext().getResources().getColor(android.R.color.white);
        cellSpacing = strokeWidth + 5;

    }

    public void setOnColorSelectListener(OnColorSelectListener listener) {
        colorSelectListener = listener;
    }

    /**
     * An empty or missing map forces -1. Repeating the current position, or passing one at or
     * beyond the map size, is ignored. Setting -1 on a filled map clears the selection without
     * calling the listener.
     */
    public void setSelectedPosition(int position) {
        if (colorMap == null || colorMap.isEmpty()) {
            selectedIndex = -1;
            return;
        }
        if (position == selectedIndex) {
            return;
        }

        if (position >= colorMap.size()) {
            return;
        }

        selectedIndex = position;
        if (selectedIndex != -1 && colorSelectListener != null) {
            String selectedKey = getSelectedColorKey();
            colorSelectListener.onColorSelected(selectedKey, getThemeColor(selectedKey));

        }
        invalidate();
    }

    /**
     * Replaces the whole map and requests a layout so that onMeasure recomputes the cells.
     * selectedIndex is left as it is, so it now points at the new map's key in that position.
     */
    public void setColor(String jsonStr) {
        colorMap = new Gson().fromJson(jsonStr, new TypeToken<Map<String, ThemeColor>>() {
        }.getType());
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Layout is skipped for an empty map, because computeLayout divides by the map size.
        if (colorMap != null && colorMap.size() > 0) {
            computeLayout();
            cellDrawable.applyTextStyle();
        }
    }

    /**
     * Example with no padding, height 60, spacing 8 and 5 colors. At width 300: 5*60 - (300-32) =
     * 32 ≥ 0, so the radius is 268/5/2 = 26 (integer math) and offsetY is 30 - 26 = 4. At width
     * 400 the value is -68, so the radius is 30, the leftover width is 100, the spacing becomes
     * 100/4 = 25 and offsetX is 0.
     */
    private void computeLayout() {
        cellSpacing = strokeWidth + 5;
        int freeHeight = getMeasuredHeight() - getPaddingBottom() - getPaddingTop();
        int freeWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int totalSpacingWidth = cellSpacing * (colorMap.size() - 1);
        // Compares the width needed when every cell's diameter equals the free height against the
        // width left after the default gaps.
        int exceedWidth = colorMap.size() * freeHeight - (freeWidth - totalSpacingWidth);
        if (exceedWidth >= 0) {
            //the available space is not enough, reset spacing and radius.
            cellRadius = (freeWidth - totalSpacingWidth) / colorMap.size() / 2;
            // Below 5 px the method throws, and because it is called from onMeasure the layout
            // pass fails with it.
            if (cellRadius < 5) {
                throw new IllegalStateException("No enough space for drawing the color selector cell.");
            }
            offsetX = 0;
            // Centers the row vertically. paddingTop is subtracted here because draw and indexAt
            // add it back.
            offsetY = (getMeasuredHeight() >> 1) - (int) cellRadius - getPaddingTop();
        } else {
            //the available space is enough, spread the remaining width over the gaps.
            cellRadius = (freeHeight) >>> 1;
            int exceedRadiusWidth = freeWidth - freeHeight * colorMap.size();
            // The leftover width goes entirely into the gaps. A single cell has no gaps and keeps
            // the default spacing.
            cellSpacing = colorMap.size() > 1 ? exceedRadiusWidth / (colorMap.size() - 1) : cellSpacing;
            // With several cells, half of the remainder from that division is used as the left
            // inset. A single cell is centered by half of the leftover width.
            offsetX = colorMap.size() > 1 ? (exceedRadiusWidth % (colorMap.size() - 1)) >>> 1 : exceedRadiusWidth >>> 1;
            offsetY = 0;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (colorMap == null || colorMap.size() <= 0) {
            return;
        }
        int i = 0;
        // i counts keys in iteration order, which is the meaning selectedIndex has everywhere
        // else.
        for (String key : colorMap.keySet()) {
            cellDrawable.color = colorMap.get(key);
            cellDrawable.selected = (i == selectedIndex);
            cellDrawable.index = i;
            cellDrawable.draw(canvas);
            i++;
        }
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
        // Returning true claims the gesture, so the detector keeps receiving events and can report
        // onSingleTapUp.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Taps on a gap, outside the row, or on the already selected cell consume the event
        // without any change or callback.
        int index = indexAt(e);
        if (index == -1 || index == selectedIndex) {
            return true;
        }
        selectedIndex = index;
        if (colorSelectListener != null) {
            String selectedKey = getSelectedColorKey();
            colorSelectListener.onColorSelected(selectedKey, getThemeColor(selectedKey));
        }
        invalidate();
        return true;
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
     * A single instance draws every cell. onDraw sets color, selected and index just before each
     * draw call, and the position is taken from the outer view's fields rather than from drawable
     * bounds.
     */
    private class CellDrawable extends Drawable {
        ThemeColor color;
        boolean selected;
        int index;
        Paint fillPaint;
        Paint textPaint;
        Paint strokePaint;

        public CellDrawable() {
            initPaints();
        }

        @Override
        public void draw(Canvas canvas) {
            // Left edge of the cell's bounding square. For example, radius 30, spacing 25 and
            // index 2 give 2*(60+25) = 170 px past the padding and offsetX.
            float startX = getPaddingLeft() + offsetX + (cellRadius * 2 + cellSpacing) * index;
            drawCircles(canvas, startX);
            drawLabel(canvas, startX);
        }

        private void drawCircles(Canvas canvas, float startX) {
            fillPaint.setColor(color.floatsToArgb());
            canvas.drawCircle(startX + cellRadius, getPaddingTop() + offsetY + cellRadius, cellRadius, fillPaint);
            if (selected) {
                // The ring's radius is cellRadius + strokeWidth/2 (1 px with a stroke of 3), so
                // the stroke sits just outside the filled circle.
                canvas.drawCircle(startX + cellRadius, getPaddingTop() + offsetY + cellRadius, cellRadius + (strokeWidth >> 1), strokePaint);
            }
        }

        private void drawLabel(Canvas canvas, float startX) {
            textPaint.setColor(color.parseHexColor());
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            // Distance from the vertical center to the text baseline, derived from the font
            // metrics. The -5 in the drawText call lifts the glyph slightly.
            float baseline = (metrics.bottom - metrics.top) / 2 - metrics.bottom;
            canvas.drawText("A", startX + cellRadius, baseline + getPaddingTop() + offsetY + cellRadius - 5, textPaint);
        }

        public void applyTextStyle() {
            // Glyph size is the diameter minus 10; a radius of 30 gives 50 px text. It is
            // recomputed on every measure that has colors.
            textPaint.setTextSize(2 * cellRadius - 10);
            textPaint.setStyle(Paint.Style.FILL);
            strokePaint.setColor(highlightColor);
            strokePaint.setStrokeWidth(strokeWidth);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            // setAlpha and setColorFilter are no-ops, and this opacity value is returned
            // regardless of the cell's color.
            return PixelFormat.TRANSPARENT;
        }

        private void initPaints() {
            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setStrokeWidth(1);
            fillPaint.setStyle(Paint.Style.FILL);

            textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextAlign(Paint.Align.CENTER);

            strokePaint = new Paint();
            strokePaint.setAntiAlias(true);
            strokePaint.setStyle(Paint.Style.STROKE);
        }
    }

    /**
     * Checks the padded, offset rectangle first, then divides by the cell pitch. With radius 30
     * and spacing 25 the pitch is 85: x = 100 gives index 1 with remainder 15 < 60, a hit, while x
     * = 150 leaves 65, which falls in the gap and returns -1. Hits are tested against the bounding
     * square, not the circle.
     */
    private int indexAt(MotionEvent e) {
        if (e.getX() < getPaddingLeft() + offsetX || e.getY() < getPaddingTop() + offsetY
                || e.getX() > getMeasuredWidth() - getPaddingRight() - offsetX || e.getY() > getMeasuredHeight() - getPaddingBottom() - offsetY) {
            return -1;
        }
        int index = ((int) (e.getX()) - getPaddingLeft() - offsetX) / (((int) cellRadius << 1) + cellSpacing);
        if (((int) (e.getX()) - getPaddingLeft() - offsetX) % (((int) cellRadius << 1) + cellSpacing) < ((int) cellRadius << 1)) {
            return index;
        }
        return -1;
    }

    public interface OnColorSelectListener {
        public void onColorSelected(String colorKey, ThemeColor color);
    }

    /**
     * Linear walk over the keys. It returns StringUtils.EMPTY when there is no map or when no key
     * sits at selectedIndex, for example when it is -1.
     */
    public String getSelectedColorKey() {
        if (colorMap == null) {
            return StringUtils.EMPTY;
        }
        int i = 0;
        Iterator<String> keyIterator = colorMap.keySet().iterator();
        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            if (selectedIndex == i) {
                return key;
            }
            i++;
        }
        return StringUtils.EMPTY;
    }

    public ThemeColor getThemeColor(String key) {
        if (colorMap == null) {
            return null;
        }
        return colorMap.get(key);
    }

    public static class ThemeColor {
        @SerializedName("color")
        public String color;

        @SerializedName("bgcolor")
        public float[] bgColor;

        public int parseHexColor() {
            // Drops the first character, parses the rest as hex and forces full alpha, so
            // "#336699" becomes 0xff336699.
            return 0xff000000 | Integer.parseInt(color.substring(1), 16);
        }

        /**
         * The first three entries are channel values in the 0–255 range, truncated to ints, and
         * the fourth is an alpha fraction scaled by 255. For example, [255, 128, 0, 0.5] gives
         * alpha 127 and the color 0x7fff8000. At least four entries are needed.
         */
        public int floatsToArgb() {
            int rgb = 0x000000;
            rgb |= (int) bgColor[0] << 16;
            rgb |= (int) bgColor[1] << 8;
            rgb |= (int) bgColor[2];
            rgb |= ((int) (bgColor[3] * 255)) << 24;
            return rgb;
        }
    }
}
