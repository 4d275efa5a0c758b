/*
 * Turns a page-width ratio into side padding, and ViewPager lays its pages out inside that
 * padding. Because clipping to padding is off, the neighbouring pages show in the padding. The
 * padding is worked out again whenever the ratio or the mode changes, and on every measure before
 * the pages are measured.
 */
package com.draverex.niaoda.common.widget.ultraviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager whose pages may take only part of its width, so that the neighbouring pages show at
 * the sides.
 */
public class UltraViewPager extends ViewPager {

    private float multiScreen = 1f;
    private boolean showTwoPage;

    public UltraViewPager(Context context) {
        super(context);
    }

    public UltraViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param ratio the part of the pager's width one page takes, e.g. 0.7f
     */
    public void setMultiScreen(float ratio) {
        multiScreen = ratio;
        setClipToPadding(false);
        // Before the first layout getWidth() is 0, so this sets no side padding; onMeasure
        // supplies the real width later.
        updatePagePadding(getWidth());
    }

    /**
     * true: the current page sits at the left edge and the next one fills the rest; false: the
     * current page is centred between parts of the previous and the next page.
     */
    public void setIsShowTwoPage(boolean showTwoPage) {
        this.showTwoPage = showTwoPage;
        updatePagePadding(getWidth());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        updatePagePadding(MeasureSpec.getSize(widthMeasureSpec));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // ViewPager lays its pages out over the width inside the padding.
    private void updatePagePadding(int width) {
        int rest = (int) (width * (1f - multiScreen));
        if (showTwoPage) {
            setPadding(0, getPaddingTop(), rest, getPaddingBottom());
        } else {
            // Width 1000 and ratio 0.75 give a rest of 250, so 125 on each side; an odd rest such
            // as 251 gives 125 and 126, so the two sides always add up to the rest.
            setPadding(rest / 2, getPaddingTop(), rest - rest / 2, getPaddingBottom());
        }
    }
}
