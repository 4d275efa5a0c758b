/*
 * A DividerItemDecoration with no changes of its own, drawing the theme's list divider in the
 * given orientation.
 */
package com.draverex.niaoda.common.view;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;

/**
 * The theme's list divider between the items of a linear RecyclerView.
 *
 * @see DividerItemDecoration
 */
public class ListDividerItemDecoration extends DividerItemDecoration {

    /**
     * @param orientation LinearLayoutManager.VERTICAL (1) or HORIZONTAL (0), as the list's
     */
    public ListDividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
