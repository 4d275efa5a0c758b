/*
 * A vertical LinearLayoutManager for the sectioned list, with jumps pinned to the top.
 */
package com.draverex.niaoda.common.widget.slm;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Vertical layout manager of a sectioned list: section headers and items one per row, so every
 * header takes the full width. The adapters put {@link GridSLM.LayoutParams} on the item views.
 */
public class LayoutManager extends LinearLayoutManager {

    public LayoutManager(Context context) {
        super(context);
    }

    /**
     * The position jumped to (a section header picked on the side bar) comes to the top.
     */
    @Override
    public void scrollToPosition(int position) {
        // The base version scrolls only until the item becomes visible; an offset of 0 puts it at
        // the top edge.
        scrollToPositionWithOffset(position, 0);
    }
}
