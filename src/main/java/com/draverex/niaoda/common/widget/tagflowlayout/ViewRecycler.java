/*
 * Pools tag views per view type in two lists. activeViews holds detached views ready for reuse,
 * and scrapViews holds views that were handed to the layout. recycleView detaches a view and moves
 * it to the reusable list, while obtainView hands reusable views back in the order they were
 * added. After the layout removes all its children, moveScrapToActive turns every recorded view
 * into a reusable one.
 */
package com.draverex.niaoda.common.widget.tagflowlayout;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

public class ViewRecycler {
    // 可重用的 view 集合
    SparseArray<List<View>> activeViews;
    // 已添加到布局中的 view 集合
    SparseArray<List<View>> scrapViews;

    ViewRecycler(int viewTypeCount) {
        activeViews = new SparseArray<List<View>>(viewTypeCount);
        scrapViews = new SparseArray<List<View>>(viewTypeCount);
    }

    /**
     * 回收view，加入可重用集合，等待下次使用
     * 并且从原有的父布局中移除这个view
     *
     * @param view 老view
     * @param type view 类型
     */
    void recycleView(View view, int type) {
        // A null view is ignored, so callers can pass an unfilled slot.
        if (view == null) {
            return;
        }

        ViewParent parent = view.getParent();
        if (parent != null && parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
        List<View> scraps = scrapViews.get(type);
        if (scraps != null) {
            scraps.remove(view);
        }

        List<View> actives = activeViews.get(type);
        if (actives == null) {
            actives = new ArrayList<View>();
        }
        actives.add(view);
        // Forcing a layout makes a reused view measure and lay out again with its new content.
        view.forceLayout();
        activeViews.put(type, actives);
    }

    /**
     * 从 active view list中获取可以再利用的
     *
     * @param type view 类型
     * @return 可重用的view，没有时为null
     */
    View obtainView(int type) {
        List<View> actives = activeViews.get(type);
        if (actives == null || actives.isEmpty()) {
            return null;
        }
        // Takes the oldest entry, so views are reused in the order they were recycled.
        View view = actives.remove(0);
        return view;
    }

    /**
     * 记录已添加到布局中的 view
     */
    public void addScrapView(View view, int type) {
        List<View> recycles = scrapViews.get(type);
        if (recycles == null) {
            recycles = new ArrayList<View>();
        }
        // Duplicates are not checked, so adding the same view twice records it twice.
        recycles.add(view);
        scrapViews.put(type, recycles);
    }

    void moveScrapToActive() {
        // scrapViews -> activeViews
        for (int index = 0; index < scrapViews.size(); index++) {
            List<View> recycles = scrapViews.get(scrapViews.keyAt(index));
            if (recycles == null || recycles.isEmpty()) {
                continue;
            }
            List<View> actives = activeViews.get(scrapViews.keyAt(index));
            if (actives == null) {
                actives = new ArrayList<View>();
                activeViews.put(scrapViews.keyAt(index), actives);
            }
            // The scrap lists are emptied but their keys remain, so later additions reuse the same
            // lists.
            actives.addAll(recycles);
            recycles.clear();
        }
    }

    void clearActiveViews() {
        // Only the reusable pool is dropped, and views still recorded as scrap are kept.
        activeViews.clear();
    }
}
