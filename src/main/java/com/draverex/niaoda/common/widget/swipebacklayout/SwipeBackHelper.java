/*
 * Wires an activity into a SwipeBackLayout in two steps, since the layout can only take over the
 * content after setContentView has run.
 */
package com.draverex.niaoda.common.widget.swipebacklayout;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

/**
 * Puts an activity's content into a SwipeBackLayout: create it in onCreate, attach it in
 * onPostCreate once the content view is set.
 */
public class SwipeBackHelper {
    private Activity activity;
    private SwipeBackLayout swipeBackLayout;

    public SwipeBackHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * The window turns transparent so that the screen below shows while the content slides away.
     */
    public void onActivityCreate() {
        // Clearing the window background lets the screen below show through once the content moves
        // aside.
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        swipeBackLayout = new SwipeBackLayout(activity);
    }

    public void onPostCreate() {
        // onActivityCreate must have run first, since it creates the layout.
        swipeBackLayout.attachToActivity(activity);
    }

    public View findViewById(int id) {
        // Returns null before onActivityCreate; afterwards it searches the layout, which holds the
        // content after onPostCreate.
        return swipeBackLayout != null ? swipeBackLayout.findViewById(id) : null;
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return swipeBackLayout;
    }
}
