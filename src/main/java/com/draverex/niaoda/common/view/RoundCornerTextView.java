/*
 * Text view that keeps its solid background colour in a GradientDrawable whose corner radius
 * follows half the view's height. The constructor moves a colour set in the layout into that
 * drawable, and later colour changes reuse the same drawable.
 */
package com.draverex.niaoda.common.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose background colour is drawn with fully rounded ends (corner radius half the
 * height), e.g. a count badge or a tag.
 */
public class RoundCornerTextView extends TextView {

    private GradientDrawable roundBackground;

    public RoundCornerTextView(Context context) {
        this(context, null);
    }

    public RoundCornerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only a plain colour background is converted; a drawable or selector from the layout is
        // kept as it is.
        if (getBackground() instanceof ColorDrawable) {
            setBackgroundColor(((ColorDrawable) getBackground()).getColor());
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        if (roundBackground == null) {
            roundBackground = new GradientDrawable();
            // Before layout the height is 0, so the corners start square until onSizeChanged sets
            // the radius, for example 16 for a 32 px tall view.
            roundBackground.setCornerRadius(getHeight() / 2f);
        }
        roundBackground.setColor(color);
        setBackground(roundBackground);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Nothing to update if no colour has been set yet.
        if (roundBackground != null) {
            roundBackground.setCornerRadius(h / 2f);
        }
    }
}
