/*
 * Pager adapter that pools page views removed from the pager and hands them out again before
 * creating new ones. destroyItem detaches a page, calls onViewRecycled, then appends it to the
 * pool. instantiateItem takes the oldest pooled view and calls createView only when the pool is
 * empty. setupView gets a recycled flag, so subclasses can tell a fresh view from one still
 * holding another page's content. Each page object is the view itself, which is why
 * isViewFromObject compares identity.
 */
package com.draverex.niaoda.common.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;

/**
 * 基础pager适配器
 *
 */
public abstract class BasePagerAdapter extends PagerAdapter {
  private LinkedList<View> recycledViews = new LinkedList<View>();

  public BasePagerAdapter() {
    super();

    this.recycledViews = new LinkedList<View>();
  }

  protected abstract View createView(int position);

  protected abstract void setupView(View view, int position, boolean recycled);

  protected void onViewRecycled(View view) {
  }

  /**
   * @see android.support.v4.view.PagerAdapter#instantiateItem(android.view.ViewGroup,
   * int)
   */
  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    View view = null;
    boolean recycled = false;

    if ((recycledViews != null) && (recycledViews.size() > 0)) {
      view = recycledViews.getFirst();
      recycledViews.removeFirst();
      recycled = true;
    } else {
      view = createView(position);
    }

    // The view is attached before setupView runs, so setup sees it already inside the container.
    container.addView(view);
    setupView(view, position, recycled);

    return view;
  }

  /**
   * @see android.support.v4.view.PagerAdapter#destroyItem(android.view.ViewGroup,
   * int, java.lang.Object)
   */
  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    container.removeView((View)object);

    if (object != null) {
      onViewRecycled((View)object);
      recycledViews.addLast((View)object);
    }
  }

  /**
   * @see android.support.v4.view.PagerAdapter#isViewFromObject(android.view.View,
   * java.lang.Object)
   */
  @Override
  public boolean isViewFromObject(View view, Object object) {
    return (view == object);
  }
}
