/*
 * Adds an edge swipe-to-close gesture to ToolbarActivity through SwipeBackHelper, which is created
 * after super.onCreate and completed in onPostCreate. A subclass turns the gesture off by
 * overriding isSwipeBackEnabled.
 */
package com.draverex.niaoda.common;

import android.os.Bundle;
import android.view.View;

import com.draverex.niaoda.common.widget.swipebacklayout.SwipeBackHelper;
import com.draverex.niaoda.common.widget.swipebacklayout.SwipeBackLayout;

public class SwipeBackActivity extends ToolbarActivity {
    private SwipeBackHelper swipeBackHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // isSwipeBackEnabled is read only here, so later changes need setSwipeBackEnable.
        swipeBackHelper = new SwipeBackHelper(this);
        swipeBackHelper.onActivityCreate();
        setSwipeBackEnable(isSwipeBackEnabled());
    }

    /**
     * Subclasses return false to turn the edge swipe off.
     */
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        swipeBackHelper.onPostCreate();
    }

    @Override
    public View findViewById(int id) {
        View v = super.findViewById(id);
        // Views not found in the content are looked up through the helper. Before the helper
        // exists, during super.onCreate, there is no fallback.
        if (v == null && swipeBackHelper != null)
            return swipeBackHelper.findViewById(id);
        return v;
    }

    public SwipeBackLayout getSwipeBackLayout() {
        // Only valid after onCreate has created the helper.
        return swipeBackHelper.getSwipeBackLayout();
    }

    public void setSwipeBackEnable(boolean enabled) {
        getSwipeBackLayout().setEnableGesture(enabled);
    }
}
