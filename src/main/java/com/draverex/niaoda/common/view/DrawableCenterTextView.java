/*
 * A TextView that draws four drawables, read from its own styled attributes rather than the
 * compound drawables, hugging the centered text. The constructor loads the drawables and optional
 * sizes, falling back to intrinsic sizes. onMeasure enlarges non-exact dimensions to make room for
 * them. onDraw shifts the canvas so text plus drawables form a centered block, lets TextView draw
 * the text, then places each drawable beside the text's measured extent.
 */
package com.draverex.niaoda.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.draverex.niaoda.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class DrawableCenterTextView extends TextView {
    /**
     * Indexed LEFT, TOP, RIGHT, BOTTOM; a size of 0 means none was given.
     */
    private Drawable[] drawables = new Drawable[4];
    private int[] drawableWidths = new int[4];//LEFT, TOP, RIGHT, BOTTOM
    private int[] drawableHeights = new int[4];//LEFT, TOP, RIGHT, BOTTOM

    public DrawableCenterTextView(Context context) {
        this(context, null);
    }

    public DrawableCenterTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public DrawableCenterTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // onDraw assumes the text is centered when it positions the drawables.
        setGravity(Gravity.CENTER);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.DrawableCenterTextView);
        // The styleable's indices are remapped: index 1 feeds RIGHT and index 2 feeds TOP, and
        // widths 4–7 and heights 8–11 follow the same pattern.
        drawables[0] = array.getDrawable(0);
        drawables[1] = array.getDrawable(2);
        drawables[2] = array.getDrawable(1);
        drawables[3] = array.getDrawable(3);
        drawableWidths[0] = array.getDimensionPixelSize(4,0);//left
        drawableWidths[1] = array.getDimensionPixelSize(6,0);//top
        drawableWidths[2] = array.getDimensionPixelSize(5,0);//right
        drawableWidths[3] = array.getDimensionPixelSize(7,0);//bottom
        drawableHeights[0] = array.getDimensionPixelSize(8,0);//left
        drawableHeights[1] = array.getDimensionPixelSize(10,0);//top
        drawableHeights[2] = array.getDimensionPixelSize(9,0);//right
        drawableHeights[3] = array.getDimensionPixelSize(11,0);//bottom
        // A missing or zero size falls back to the drawable's intrinsic size.
        if (drawableWidths[0] == 0 && drawables[0] != null) {//left
            drawableWidths[0] = drawables[0].getIntrinsicWidth();
        }
        if (drawableWidths[1] == 0 && drawables[1] != null) {//top
            drawableWidths[1] = drawables[1].getIntrinsicWidth();
        }
        if (drawableWidths[2] == 0 && drawables[2] != null) {//right
            drawableWidths[2] = drawables[2].getIntrinsicWidth();
        }
        if (drawableWidths[3] == 0 && drawables[3] != null) {//bottom
            drawableWidths[3] = drawables[3].getIntrinsicWidth();
        }
        if (drawableHeights[0] == 0 && drawables[0] != null) {//left
            drawableHeights[0] = drawables[0].getIntrinsicHeight();
        }
        if (drawableHeights[1] == 0 && drawables[1] != null) {//top
            drawableHeights[1] = drawables[1].getIntrinsicHeight();
        }
        if (drawableHeights[2] == 0 && drawables[2] != null) {//right
            drawableHeights[2] = drawables[2].getIntrinsicHeight();
        }
        if (drawableHeights[3] == 0 && drawables[3] != null) {//bottom
            drawableHeights[3] = drawables[3].getIntrinsicHeight();
        }
        array.recycle();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void drawableStateChanged() {
        // Passes pressed and other states on to these drawables, since TextView updates only its
        // own compound drawables.
        super.drawableStateChanged();
        for (Drawable drawable : drawables) {
            if (drawable != null && drawable.isStateful()) {
                drawable.setState(getDrawableState());
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        // Only non-EXACTLY modes grow. Example: text width 100, left drawable 24, no right one,
        // padding 8 give 100+24+8 = 132. Heights grow the same way for the top and bottom
        // drawables.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            measuredWidth += drawableWidths[0] + drawableWidths[2];
            if (Math.max(drawableWidths[0], drawableWidths[2]) > measuredWidth) {
                measuredWidth = Math.max(drawableWidths[0], drawableWidths[2]) + getPaddingLeft() + getPaddingRight();
            }
            if (drawableWidths[0] > 0) {
                measuredWidth += getCompoundDrawablePadding();
            }
            if (drawableWidths[2] > 0) {
                measuredWidth += getCompoundDrawablePadding();
            }
        }
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            measuredHeight += drawableHeights[1] + drawableHeights[3];
            if (Math.max(drawableHeights[1], drawableHeights[3]) > measuredHeight) {
                measuredWidth = Math.max(drawableHeights[1], drawableHeights[3]) + getPaddingTop() + getPaddingBottom();
            }
            if (drawableHeights[1] > 0) {
                measuredHeight += getCompoundDrawablePadding();
            }
            if (drawableHeights[3] > 0) {
                measuredHeight += getCompoundDrawablePadding();
            }
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The translation is never undone, so the drawables, placed around the unshifted center,
        // land beside the shifted text.
        int compoundDrawablePadding = getCompoundDrawablePadding();
        //(m - n/2 - x - l) = (n/2 + x +m) - n => x=(n-l)/2 top和bottom同理
        //矩阵位移,起到偏移中心点的作用。
        //分别获得需要偏移的x轴的值和y轴的值。
        offsetCanvasForDrawables(canvas, compoundDrawablePadding);
        super.onDraw(canvas);
        // The division is done on integers before the cast, so the center is truncated to a whole
        // pixel.
        float centerX = (float) ((getWidth() + getPaddingLeft() - getPaddingRight()) / 2);
        float centerY = (float) ((getHeight() + getPaddingTop() - getPaddingBottom()) / 2);
        CharSequence hint = getHint();
        String hintText = hint == null ? "" : hint.toString();
        // Half the width of the text, or of the hint when the text is empty, measured with the
        // view's paint.
        float textWidth = getPaint().measureText(getText().toString().isEmpty() ? hintText : getText().toString()) / 2;
        Paint.FontMetrics fontMetrics = getPaint().getFontMetrics();
        float textHeight = (fontMetrics.descent - fontMetrics.ascent) / 2;

        int b0Left,b0Top;
        if (drawables[0] != null) {
            // The left drawable ends padding pixels before the text starts and is centered
            // vertically. Example: center 100, half text 30, padding 8, width 24 put its left edge
            // at 38.
            b0Left = (int) (centerX - compoundDrawablePadding - textWidth - drawableWidths[0]);
            b0Top = (int) (centerY - drawableHeights[0] / 2);
            drawables[0].setBounds(b0Left, b0Top, b0Left + drawableWidths[0], b0Top + drawableHeights[0]);
            canvas.save();
            drawables[0].draw(canvas);
            canvas.restore();
        }
        int b2Left,b2Top;
        if (drawables[2] != null) {
            b2Left = (int) (centerX + textWidth + compoundDrawablePadding);
            b2Top = (int) (centerY - drawableHeights[2] / 2);
            drawables[2].setBounds(b2Left, b2Top, b2Left + drawableWidths[2], b2Top + drawableHeights[2]);
            canvas.save();
            drawables[2].draw(canvas);
            canvas.restore();
        }
        int b1Left,b1Top;
        if (drawables[1] != null) {
            b1Left = (int) (centerX - drawableWidths[1] / 2);
            // The top drawable's bottom edge sits padding pixels above the top of the text,
            // centerY minus half the line height.
            b1Top = (int) (centerY - textHeight - compoundDrawablePadding);
            drawables[1].setBounds(b1Left, b1Top - drawableHeights[1], b1Left + drawableWidths[1], b1Top);
            canvas.save();
            drawables[1].draw(canvas);
            canvas.restore();
        }
        int b3Left,b3Top;
        if (drawables[3] != null) {
            b3Left = (int) (centerX - drawableWidths[3] / 2);
            b3Top = (int) (centerY + textHeight + compoundDrawablePadding);
            drawables[3].setBounds(b3Left, b3Top, b3Left +drawableWidths[3] , b3Top +drawableHeights[3]);
            canvas.save();
            drawables[3].draw(canvas);
            canvas.restore();
        }


    }

    private void offsetCanvasForDrawables(Canvas canvas, int drawablePadding) {
        // Shifts the text by half of whatever sits on one side only. Example: left drawable 24
        // wide and padding 8 give x = 16. With both sides set it shifts by half their width
        // difference.
        int x = 0, y = 0;
        if ((drawables[0] != null) && (drawables[2] != null)) {
            x = (drawableWidths[0] - drawableWidths[2]) / 2;
        } else if (drawables[0] != null) {
            x = (int) ((drawableWidths[0] + drawablePadding) / 2);
        } else if (drawables[2] != null) {
            x = -(int) ((drawableWidths[2] + drawablePadding) / 2);
        }
        if ((drawables[1] != null) && (drawables[3] != null)) {
            y = (drawableHeights[1] - drawableHeights[3]) / 2;
        } else if (drawables[1] != null) {
            y = (int) ((drawableHeights[1] + drawablePadding) / 2);
        } else if (drawables[3] != null) {
            y = -(int) ((drawableHeights[3] + drawablePadding) / 2);
        }
        canvas.translate(x, y);
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface DrawGravity {
    }
}
