/*
 * Base adapter for ListView-style widgets where subclasses pick a layout per position and bind an
 * item into it. getView gets a ViewHolder, either inflating a new row or reusing the one tagged on
 * convertView, then passes it to convert with getItem(position). ViewHolder keeps the inflated
 * root and caches child lookups by id in a SparseArray, so repeated findView calls on a reused row
 * skip the view-tree search.
 */
package com.draverex.niaoda.common.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class BaseListAdapter<T> extends BaseAdapter {
  /**
   * Used to inflate rows, and exposed to subclasses through getContext.
   */
  private Context context;

  public BaseListAdapter(Context context) {
    this.context = context;
  }

  @Override
  public abstract T getItem(int position);

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // The layout id only matters when a new row is inflated; a reused convertView keeps the layout
    // it already has.
    ViewHolder holder = ViewHolder.get(context, convertView, parent, getLayoutId(position));

    // 绑定数据
    convert(position, holder, getItem(position));

    return holder.getRootView();
  }

  /**
   * 获取数据项的布局编号
   *
   * @param position
   * @return
   */
  protected abstract int getLayoutId(int position);

  /**
   * 将数据项绑定到view
   */
  public abstract void convert(int position, ViewHolder holder, T model);

  /**
   * ViewHolder
   *
   */
  public static class ViewHolder {
    public View rootView;
    private final SparseArray<View> views;

    /**
     * 获取view的持有者
     *
     * @param context
     * @param parent
     * @param layoutId
     * @return
     */
    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
      ViewHolder holder = null;

      if (convertView == null) {
        holder = new ViewHolder(context, parent, layoutId);
      } else {
        // Works because the constructor tags each root it inflates with its own holder; a
        // convertView carrying any other tag would fail this cast.
        holder = (ViewHolder)convertView.getTag();
      }

      return holder;
    }

    private ViewHolder(Context context, ViewGroup parent, int layoutId) {
      this.views = new SparseArray<View>();

      LayoutInflater inflater = LayoutInflater.from(context);

      // 获取根容器
      this.rootView = inflater.inflate(layoutId, parent, false);
      // The tag lets get() recover this holder when the list hands the same root back as
      // convertView.
      this.rootView.setTag(this);
    }

    /**
     * 获取根容器
     *
     * @return
     */
    public View getRootView() {
      return this.rootView;
    }

    /**
     * 通过id查找view
     *
     * @param viewId
     * @return
     */
    public <V extends View> V findView(int viewId) {
      View view = views.get(viewId);

      if (view == null) {
        view = rootView.findViewById(viewId);

        // Cached per holder, so while an id resolves to a view it is searched in the row only
        // once.
        views.put(viewId, view);
      }

      return (V)view;
    }
  }

  protected Context getContext() {
    return context;
  }
}
