/*
 * Holds the per-item layout params of a sectioned list; the class itself only namespaces them.
 */
package com.draverex.niaoda.common.widget.slm;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Section data of the items of a sectioned list: which section an item belongs to and how its
 * header shows. The adapters set it on each item view when they bind it.
 */
public final class GridSLM {

    /**
     * Never instantiated; only the nested class is used.
     */
    private GridSLM() {
    }

    public static class LayoutParams extends RecyclerView.LayoutParams {

        /**
         * Display flags of a section header.
         */
        public int headerDisplay;
        public boolean headerStartMarginAuto;
        public boolean headerEndMarginAuto;

        /**
         * Kept only inside the params; they are set through the setters below.
         */
        private int spanCount;
        private int numColumns;
        private int spanSize;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        /**
         * The params of a view as GridSLM params: the same object if they already are, else new
         * ones with the same size and margins.
         */
        public static LayoutParams from(ViewGroup.LayoutParams source) {
            // A view without params gets full width and wrapped height, like a vertical list row.
            if (source == null) {
                return new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            } else if (source instanceof LayoutParams) {
                // The same object is returned, so setters on it change the view's own params
                // without a new setLayoutParams call.
                return (LayoutParams) source;
            } else if (source instanceof ViewGroup.MarginLayoutParams) {
                // Margins are copied only when the source carries them; otherwise just width and
                // height.
                return new LayoutParams((ViewGroup.MarginLayoutParams) source);
            }
            return new LayoutParams(source);
        }

        /**
         * @param spanCount the kind of section, e.g. {@link GridSpanType#ID}
         */
        public void setSpanCount(int spanCount) {
            this.spanCount = spanCount;
        }

        public void setNumColumns(int numColumns) {
            this.numColumns = numColumns;
        }

        /**
         * @param spanSize the adapter position of the section's first item (its header)
         */
        public void setSpanSize(int spanSize) {
            this.spanSize = spanSize;
        }
    }
}
