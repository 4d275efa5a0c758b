/*
 * Base class for RecyclerView adapters whose items are SectionItem wrappers laid out by GridSLM.
 * onBindViewHolder sends every position to bindSectionItem. That method lets the subclass fill the
 * holder through bindItem and then rewrites the item view's GridSLM layout params from the item's
 * spanSize and fullWidth. Subclasses supply the items through getItem and the binding through
 * bindItem.
 */
package com.draverex.niaoda.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draverex.niaoda.common.adapter.BaseRecyclerAdapter;
import com.draverex.niaoda.common.widget.slm.GridSLM;
import com.draverex.niaoda.common.widget.slm.GridSpanType;

public abstract class SectionAdapter<VH extends RecyclerView.ViewHolder> extends BaseRecyclerAdapter<VH> {

    protected Context context;
    /**
     * Taken from the context's system service for subclasses to inflate rows.
     */
    protected LayoutInflater inflater;

    @Override
    public void onBindViewHolder(VH holder, int position) {
        bindSectionItem((ItemViewHolder) holder, position);
    }

    public SectionAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Final so that the layout-param step always runs after the subclass's bindItem. A null item
     * skips both the binding and the params.
     */
    public final void bindSectionItem(ItemViewHolder holder, int position) {
        SectionItem sectionItem = (SectionItem) getItem(position);
        if (sectionItem != null) {
            View view = holder.itemView;

            bindItem(holder, sectionItem, position);

            // Converts the view's current params into GridSLM params, keeping what they already
            // hold.
            final GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(view.getLayoutParams());
            if (sectionItem.fullWidth) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                // header display flags for full-width items
                lp.headerDisplay = 17;
                lp.headerEndMarginAuto = true;
                lp.headerStartMarginAuto = true;
            }

            // Span count and the fixed 4 columns apply to every item, full width or not.
            lp.setSpanCount(getSpanCount());
            lp.setNumColumns(4);
            lp.setSpanSize(sectionItem.spanSize);

            // The params must be set back on the view for the layout manager to see them.
            view.setLayoutParams(lp);
        }
    }

    /**
     * Subclasses override this to change the span count applied in bindSectionItem.
     */
    protected int getSpanCount() {
        return GridSpanType.ID;
    }

    protected abstract void bindItem(ItemViewHolder holder, SectionItem sectionItem, int position);

    /**
     * Mutable wrapper with public fields; selected always starts false, and the other fields come
     * from the constructor.
     */
    public static class SectionItem {
        public int spanSize;
        public boolean fullWidth;
        public Object data;
        public int viewType;
        public boolean selected;

        public SectionItem(int spanSize, boolean fullWidth, int viewType, Object data) {
            this.spanSize = spanSize;
            this.fullWidth = fullWidth;
            this.data = data;
            this.viewType = viewType;
            this.selected = false;
        }
    }
}
