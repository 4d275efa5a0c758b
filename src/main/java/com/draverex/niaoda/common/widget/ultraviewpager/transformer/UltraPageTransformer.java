/*
 * Scales and fades each page by its distance from the current slot, with the distance capped at
 * one page width.
 */
package com.draverex.niaoda.common.widget.ultraviewpager.transformer;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Shrinks and fades the pages beside the current one.
 */
public class UltraPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.6f;

    @Override
    public void transformPage(View page, float position) {
        // ViewPager's position ignores its left padding; measure from the padded left edge.
        View parent = (View) page.getParent();
        if (parent != null && page.getWidth() > 0) {
            // Example with width 700, left padding 150, scroll 0 and no page margin: a page at
            // left 150 gives 0, and one at 850 gives 1.
            position = (page.getLeft() - parent.getScrollX() - parent.getPaddingLeft()) / (float) page.getWidth();
        }
        // A distance of 0.5 gives scale 0.925 and alpha 0.8; a distance of 1 or more gives 0.85
        // and 0.6.
        float distance = Math.min(Math.abs(position), 1f);
        float scale = 1f - (1f - MIN_SCALE) * distance;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(1f - (1f - MIN_ALPHA) * distance);
    }
}
