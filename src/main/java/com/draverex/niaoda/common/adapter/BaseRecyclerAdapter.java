/*
 * RecyclerView adapter base that keeps the data count apart from the item count, so one footer row
 * can follow the data. getItemCount adds one when hasFooter is set. getItemViewType maps that last
 * position to footerViewType and every other position to getViewType. ItemViewHolder registers
 * itself for clicks and long clicks on its item view, resolves the current adapter position and
 * item, and forwards them to the listeners stored on the adapter.
 */
package com.draverex.niaoda.common.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * @description 基础RecyclerView公共适配器，可在末尾附加一个Footer
 */
public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
  /**
   * Returned for data rows by the default getViewType; subclass view types must not use -1, which
   * marks the footer.
   */
  protected final int normalViewType = 0;

  protected final int footerViewType = -1;

  protected OnItemClickListener onItemClickListener;

  protected OnItemLongClickListener onItemLongClickListener;

  /**
   * Set by subclasses. For example, 5 data items give an item count of 6, with the footer at
   * position 5.
   */
  protected boolean hasFooter = false;

  public abstract Object getItem(int position);

  /**
   * 获取RecyclerView内的数据量
   *
   * @return
   */
  public abstract int getDataCount();

  public abstract class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    public ItemViewHolder(View view) {
      super(view);

      view.setOnClickListener(this);
      view.setOnLongClickListener(this);
    }

    @Override
    public final void onClick(View v) {
      // getAdapterPosition returns NO_POSITION while the holder is unbound or its update is still
      // pending. Such clicks are dropped instead of reaching getItem with -1.
      int position = getAdapterPosition();
      if (position == RecyclerView.NO_POSITION) {
        return;
      }
      dispatchItemClick(v, position, getItem(position));
    }

    /**
     * 派发列表项点击事件
     *
     * @param view
     * @param position
     */
    protected void dispatchItemClick(View view, int position, Object data) {
      if (onItemClickListener != null) {
        onItemClickListener.onItemClick(this, view, position, data);
      }
    }

    @Override
    public final boolean onLongClick(View v) {
      int position = getAdapterPosition();
      if (position == RecyclerView.NO_POSITION) {
        return false;
      }

      return dispatchItemLongClick(v, position, getItem(position));
    }

    /**
     * 派发列表项长按事件
     *
     * @param view
     * @param position
     */
    protected boolean dispatchItemLongClick(View view, int position, Object data) {
      // The long press counts as consumed whenever a listener is set, so the view then skips its
      // own default long-click handling.
      boolean consumed = false;

      if (onItemLongClickListener != null) {
        onItemLongClickListener.onItemLongClick(this, view, position, data);

        consumed = true;
      }

      return consumed;
    }

    /**
     * 根据id快速查找view
     *
     * @param viewId
     * @return
     */
    protected <T extends View> T findView(int viewId) {
      View rootView = this.itemView;

      // Unlike the list adapter's holder, nothing is cached here; each call searches the item
      // view.
      return (rootView != null) ? (T) rootView.findViewById(viewId) : null;
    }

    /**
     * 绑定数据
     *
     * @param data
     * @param position
     */
    public abstract void bindData(Object data, int position);
  }

  /**
   * 绑定列表项点击事件
   *
   * @param listener
   */
  public void setOnItemClickListener(OnItemClickListener listener) {
    onItemClickListener = listener;
  }

  /**
   * 绑定列表项长按事件
   *
   * @param listener
   */
  public void setOnItemLongClickListener(OnItemLongClickListener listener) {
    onItemLongClickListener = listener;
  }

  @Override
  public final int getItemCount() {
    int count = getDataCount();

    if (hasFooter) {
      count++;
    }

    return count;
  }

  /**
   * 如果有特殊View，请重载
   *
   * @param position
   * @return
   */
  public int getViewType(int position) {
    return 0;
  }

  /**
   * 获取数据项类别
   *
   * @param position
   * @return
   */
  @Override
  public final int getItemViewType(int position) {
    int viewType;

    // With the footer, the last index equals the data count; with 3 items the footer sits at
    // position 3.
    if (hasFooter && position == (getItemCount() - 1)) {
      viewType = footerViewType;
    } else {
      viewType = getViewType(position);
    }

    return viewType;
  }

  /**
   * 列表项点击事件监听器
   *
   */
  public interface OnItemClickListener {
    public void onItemClick(RecyclerView.ViewHolder viewHolder, View view, int position, Object data);
  }

  /**
   * 列表项长按事件监听器
   *
   */
  public interface OnItemLongClickListener {
    public void onItemLongClick(RecyclerView.ViewHolder viewHolder, View view, int position, Object data);
  }
}
