/*
 * Progress indicator that draws stepCount numbered circles in equal cells across the width, joined
 * by lines. Steps whose index is below currentStep, and the line leading into each of them, use
 * the done colour; the rest are light grey. Both values come only from layout attributes and
 * cannot change later.
 */
package com.draverex.niaoda.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.draverex.niaoda.R;

/**
 * Numbered circles joined by a line, one per step of a procedure; the steps up to the current
 * one (layout attributes stepCount and currentStep, counted from 1) are coloured.
 */
public class StepView extends View {

    private final int stepCount;
    private final int currentStep;
    private final Paint donePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint todoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public StepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StepView);
        // At least one step, so the cell width is never divided by zero. currentStep is not
        // clamped: 0 colours no steps, and stepCount or more colours all of them.
        stepCount = Math.max(1, a.getInt(R.styleable.StepView_stepCount, 3));
        currentStep = a.getInt(R.styleable.StepView_currentStep, 1);
        a.recycle();

        float density = getResources().getDisplayMetrics().density;
        donePaint.setColor(getResources().getColor(R.color.jiayuColor));
        donePaint.setStrokeWidth(2 * density);
        todoPaint.setColor(Color.LTGRAY);
        todoPaint.setStrokeWidth(2 * density);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellWidth = getWidth() / (float) stepCount;
        float cy = getHeight() / 2f;
        // The radius is a third of the smaller of cell width and height. A 300 by 60 view with 3
        // steps gets 100 px cells, radius 20 and centres at 50, 150 and 250.
        float radius = Math.min(cellWidth, getHeight()) / 3f;
        for (int i = 0; i < stepCount; i++) {
            float cx = cellWidth * (i + 0.5f);
            Paint paint = i < currentStep ? donePaint : todoPaint;
            if (i > 0) {
                // Joins the previous circle's right edge to this circle's left edge, here from 70
                // to 130, in this step's colour.
                canvas.drawLine(cx - cellWidth + radius, cy, cx - radius, cy, paint);
            }
            canvas.drawCircle(cx, cy, radius, paint);
            // The baseline is moved by half of ascent plus descent so the number sits centred in
            // its circle.
            canvas.drawText(String.valueOf(i + 1), cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
    }
}
