/*
 * Draggable horizontal scale for choosing a number. Values are kept as an integer step count above
 * minValue, and toStep and toValue convert between steps and values with clamping and rounding. A
 * drag adds finger movement to dragOffset and moves whole steps into selectedStep through moveTo,
 * which tells the listener. The leftover shifts the drawing until the lift snaps to the nearest
 * step. onDraw draws only the ticks that fit on either side of the fixed centre mark.
 */
package com.draverex.niaoda.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.draverex.niaoda.R;

/**
 * Horizontal scale that the user drags to choose a value. The value under the fixed centre mark
 * is selected; it moves in steps of perValue between minValue and maxValue (layout attributes),
 * with a longer, numbered tick every ten steps.
 */
public class RulerView extends View {

    public interface ValueChangeListener {
        void onValueChanged(float value);
    }

    private static final int STEPS_PER_LABEL = 10;

    private float minValue;
    private float maxValue;
    private float perValue;
    // the selected value, as a number of steps above minValue
    private int selectedStep;
    /**
     * Pixels dragged but not yet turned into whole steps; positive means the scale moved left.
     * During a drag it stays between -stepWidth and stepWidth, and it is 0 at rest.
     */
    private float dragOffset;
    /**
     * Finger x of the previous event, so each move adds only its own distance.
     */
    private float lastX;

    private final float stepWidth;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ValueChangeListener listener;

    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RulerView);
        minValue = a.getFloat(R.styleable.RulerView_minValue, 0f);
        maxValue = a.getFloat(R.styleable.RulerView_maxValue, 100f);
        perValue = a.getFloat(R.styleable.RulerView_perValue, 1f);
        // Applied at the end of the constructor, once minValue, maxValue and perValue are in place
        // for toStep.
        float selectValue = a.getFloat(R.styleable.RulerView_selectValue, minValue);
        a.recycle();

        float density = getResources().getDisplayMetrics().density;
        // 8 dp per step, which is 24 px on a density 3 screen.
        stepWidth = 8 * density;
        linePaint.setColor(Color.GRAY);
        linePaint.setStrokeWidth(density);
        markPaint.setColor(getResources().getColor(R.color.jiayuColor));
        markPaint.setStrokeWidth(2 * density);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        setSelectValue(selectValue);
    }

    public void setOnValueChangeListener(ValueChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Moves the scale to the step nearest to value, kept within minValue and maxValue.
     */
    public void setSelectValue(float value) {
        selectedStep = toStep(value);
        // Any half-finished drag is dropped, so the chosen step sits exactly under the mark.
        dragOffset = 0;
        invalidate();
    }

    public float getSelectValue() {
        return toValue(selectedStep);
    }

    private int toStep(float value) {
        int step = Math.round((value - minValue) / perValue);
        // Clamped to the range from 0 to the last step. With min 0, max 100 and per 1, a value of
        // 120 gives 100, -5 gives 0, and 2.4 rounds to 2.
        return Math.max(0, Math.min(step, Math.round((maxValue - minValue) / perValue)));
    }

    // Rounded to hundredths so that e.g. 30 + 360 * 0.1 reads 66.0, not 65.99999.
    private float toValue(int step) {
        return Math.round((minValue + step * perValue) * 100) / 100f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                // Keep a scrolling parent from taking the drag.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging the scale left brings higher values under the centre mark.
                dragOffset += lastX - event.getX();
                lastX = event.getX();
                // The cast truncates toward zero, so the remainder keeps its sign. With 8 px
                // steps, an offset of 19 moves 2 steps and leaves 3, and -19 moves -2 and leaves
                // -3.
                int steps = (int) (dragOffset / stepWidth);
                if (steps != 0) {
                    dragOffset -= steps * stepWidth;
                    moveTo(selectedStep + steps);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The leftover snaps to the nearest step: 3 of 8 px rounds to 0 steps, and 5 of 8
                // rounds to 1.
                moveTo(selectedStep + Math.round(dragOffset / stepWidth));
                dragOffset = 0;
                invalidate();
                break;
        }
        return true;
    }

    private void moveTo(int step) {
        // Going through the value clamps the step to the scale. The listener hears only a real
        // change, and gets the value after clamping.
        int newStep = toStep(toValue(step));
        if (newStep != selectedStep) {
            selectedStep = newStep;
            if (listener != null) {
                listener.onValueChanged(getSelectValue());
            }
        }
        // Clearing the leftover here keeps it from dragging the drawing past the scale's end.
        if (newStep != step) {
            // at an end of the scale
            dragOffset = 0;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float height = getHeight();
        float longLine = height / 2;
        int lastStep = toStep(maxValue);
        // Enough ticks to cover half the width plus one on each side of the selected step, cut off
        // at the scale's ends. A 480 px view with 8 px steps draws up to 31 ticks each way.
        int visibleSteps = (int) (centerX / stepWidth) + 1;
        int from = Math.max(0, selectedStep - visibleSteps);
        int to = Math.min(lastStep, selectedStep + visibleSteps);
        for (int step = from; step <= to; step++) {
            // Ticks sit stepWidth apart from the centre, shifted left by the unfinished drag.
            float x = centerX + (step - selectedStep) * stepWidth - dragOffset;
            // Labels fall on steps 0, 10, 20 and so on, counted from minValue, not on round
            // values.
            boolean labelled = step % STEPS_PER_LABEL == 0;
            canvas.drawLine(x, 0, x, labelled ? longLine : longLine / 2, linePaint);
            if (labelled) {
                float value = toValue(step);
                // Whole values drop the .0, so 30.0 reads 30, while 31.5 stays 31.5.
                String text = value == (int) value ? String.valueOf((int) value) : String.valueOf(value);
                // The baseline is raised by the descent so the lowest glyph pixels touch the
                // bottom edge.
                canvas.drawText(text, x, height - textPaint.descent(), textPaint);
            }
        }
        // The mark is drawn last, on top of the ticks, at 1.2 times the long tick's length.
        canvas.drawLine(centerX, 0, centerX, longLine * 1.2f, markPaint);
    }
}
