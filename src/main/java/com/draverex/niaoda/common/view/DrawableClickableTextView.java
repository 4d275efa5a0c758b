/*
 * Text view that turns touches on a compound drawable's strip into a click callback and leaves all
 * other touches to normal TextView handling.
 */
package com.draverex.niaoda.common.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * TextView that reports a tap on one of its compound drawables (left, top, right or bottom) to an
 * OnDrawableClickListener.
 */
public class DrawableClickableTextView extends TextView {

    public interface OnDrawableClickListener {
        void onDrawableClick(DrawableClickableTextView view);
    }

    private OnDrawableClickListener listener;

    public DrawableClickableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDrawableClickListener(OnDrawableClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Once a listener is set, every event inside a drawable's area is consumed, so the view's
        // own click and text handling never see it; the click fires only on the lift. Each event
        // is tested on its own, so a press outside followed by a lift on a drawable still counts.
        if (listener != null && isOnDrawable(event.getX(), event.getY())) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                listener.onDrawableClick(this);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    private boolean isOnDrawable(float x, float y) {
        Drawable[] drawables = getCompoundDrawables();
        Drawable left = drawables[0];
        Drawable top = drawables[1];
        Drawable right = drawables[2];
        Drawable bottom = drawables[3];
        // Each side's area is the padding plus the drawable's size, measured in from that edge
        // across the whole view; && binds before ||. Example: with paddingRight 10 and a 24 px
        // right drawable in a 300 px view, any x above 266 counts.
        return left != null && x < getPaddingLeft() + left.getBounds().width()
                || top != null && y < getPaddingTop() + top.getBounds().height()
                || right != null && x > getWidth() - getPaddingRight() - right.getBounds().width()
                || bottom != null && y > getHeight() - getPaddingBottom() - bottom.getBounds().height();
    }
}
