/*
 * RecyclerView decoration that reserves space pixels under every item except the last and paints
 * that gap in one colour. getItemOffsets makes the room and onDraw fills it, both using the same
 * last-item test.
 */
package com.draverex.niaoda.common.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A gap of a given height below each item of a vertical list but the last, filled with a colour.
 */
public class SpaceDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private final int space;

    /**
     * @param space the gap in pixels
     */
    public SpaceDividerItemDecoration(int color, int space) {
        paint.setColor(color);
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view with NO_POSITION, such as one being removed, gets no gap, and neither does the
        // last item. The count comes from state, so a list of 5 gets gaps under positions 0 to 3.
        if (position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1) {
            outRect.set(0, 0, 0, space);
        } else {
            outRect.setEmpty();
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1) {
                // Drawn from below the child's bottom margin, across the list's width inside its
                // padding.
                int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
                c.drawRect(left, top, right, top + space, paint);
            }
        }
    }
}
