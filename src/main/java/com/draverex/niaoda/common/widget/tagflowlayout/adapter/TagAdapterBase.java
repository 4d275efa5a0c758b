/*
 * Subclasses supply the tag count and the views. The base keeps a DataSetObservable, so a layout
 * can register as an observer and is told through notifyDataChanged when the data changes.
 * getCount only forwards to getItemCount, and by default every tag has view type 0.
 */
package com.draverex.niaoda.common.widget.tagflowlayout.adapter;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Adapter of a TagFlowLayout: the count of tags, a view for each, and change notices to the
 * layout.
 */
public abstract class TagAdapterBase {

    private final DataSetObservable observable = new DataSetObservable();

    public abstract int getItemCount();

    /**
     * @param convertView a recycled view of the same view type to reuse, or null
     */
    public abstract View getView(int position, View convertView, ViewGroup parent);

    public int getCount() {
        return getItemCount();
    }

    /**
     * Must stay below getViewTypeCount(); with the defaults every position is type 0 of 1.
     */
    public int getItemViewType(int position) {
        return 0;
    }

    public int getViewTypeCount() {
        return 1;
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }

    /**
     * Tells the layout to lay the tags out again.
     */
    public void notifyDataChanged() {
        observable.notifyChanged();
    }
}
