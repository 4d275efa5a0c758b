/*
 * Indicator for two equal tabs that holds the selected index, draws it as a coloured block, and
 * tells a listener when setIndex changes it. Selection starts at 0 without a callback.
 */
package com.draverex.niaoda.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.draverex.niaoda.R;

/**
 * The underline strip below a row of equal-width tabs: a thin line across, and a thick line under
 * the selected tab. setIndex selects a tab and tells the OnTabChangeListener.
 */
public class SubLineTab extends View {

    public interface OnTabChangeListener {
        void onTabChanged(int index);
    }

    // The login screen's two tabs: password and verify code.
    private static final int TAB_COUNT = 2;

    private int index;
    private OnTabChangeListener listener;
    private final Paint linePaint = new Paint();
    private final Paint selectedPaint = new Paint();

    public SubLineTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.LTGRAY);
        selectedPaint.setColor(getResources().getColor(R.color.jiayuColor));
    }

    public void setOnTabChangeListener(OnTabChangeListener listener) {
        this.listener = listener;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        // Out-of-range and repeated indices are ignored, so the listener fires only on a real
        // change.
        if (index < 0 || index >= TAB_COUNT || index == this.index) {
            return;
        }
        this.index = index;
        invalidate();
        if (listener != null) {
            listener.onTabChanged(index);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float height = getHeight();
        // The thin line is a quarter of the height and at least 1 px, so an 8 px strip gets a 2 px
        // line along its bottom.
        canvas.drawRect(0, height - Math.max(1, height / 4), getWidth(), height, linePaint);
        float tabWidth = getWidth() / (float) TAB_COUNT;
        // The selected block fills the full height of its half, over the thin line; in a 720 px
        // view, index 1 covers 360 to 720.
        canvas.drawRect(tabWidth * index, 0, tabWidth * (index + 1), height, selectedPaint);
    }
}
