/*
 * Builds a fragment's root view in code: a FrameLayout whose first child is the inflated content
 * and whose second is an AppBarLayout holding the toolbar, so the bar is drawn over the content.
 * Without overlay, the content is pushed down by the action bar height and the root fits system
 * windows; with overlay, the content starts at the top, under the bar. A double tap on the toolbar
 * smooth-scrolls the first ListView and the first RecyclerView found in the content back to the
 * start. The constructor builds root, content and toolbar in that order.
 */
package com.draverex.niaoda.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.draverex.niaoda.R;

public class ToolbarLayoutHelper {

    /**
     * Read by index in the constructor: 0 gives the bar height and 2 the root background colour.
     */
    private static int[] STYLE_ATTRS = {
        R.attr.actionBarSize,
        R.attr.windowActionBarOverlay,
        R.attr.root_view_background_color
    };

    private Context context;
    private boolean overlay;

    private int actionBarHeight;
    private int backgroundColor;

    private FrameLayout rootLayout;
    private ViewGroup contentContainer;
    private Toolbar toolbar;
    private AppBarLayout appBarLayout;

    /**
     * onDown returns true so the detector's touch handling reports the down event as consumed and
     * the toolbar keeps receiving the rest of the gesture, which a double tap needs.
     */
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            scrollContentToTop();
            return true;
        }
    };

    /**
     * Fed every toolbar touch by the listener installed in attachToolbar.
     */
    private GestureDetector gestureDetector = new GestureDetector(context, gestureListener);

    public ToolbarLayoutHelper(Context context, int contentLayoutResId, boolean overlay, View customView) {
        this.context = context;
        TypedArray typedArray = this.context.getTheme().obtainStyledAttributes(STYLE_ATTRS);
        this.overlay = overlay;
        // Falls back to the material default bar height when the theme lacks actionBarSize; the
        // result is truncated to whole pixels.
        actionBarHeight = (int) typedArray.getDimension(0, (int) this.context.getResources().getDimension(R.dimen.abc_action_bar_default_height_material));
        backgroundColor = typedArray.getColor(2, this.context.getResources().getColor(R.color.jiayuColor));
        // The TypedArray must not be read after recycle, so both values are taken first.
        typedArray.recycle();
        // Content is inflated before the toolbar so it is child 0, which inflateContent relies on,
        // and so the bar is added after it and drawn above it.
        createRootLayout();
        inflateContent(contentLayoutResId);
        attachToolbar(customView);
    }

    private void createRootLayout() {
        rootLayout = new FrameLayout(context);
        ViewGroup.LayoutParams rootLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.setId(R.id.toolbar_activity_root_view);
        rootLayout.setLayoutParams(rootLayoutParams);
        // Only the non-overlay root fits system windows; an overlay root lets content reach under
        // the status bar.
        rootLayout.setFitsSystemWindows(!overlay);
    }

    private void attachToolbar(View customView) {
        // Inflated with rootLayout as parent so the XML layout params apply, but attached only by
        // addView, after the content.
        appBarLayout = (AppBarLayout) LayoutInflater.from(context).inflate(overlay ? R.layout.overlay_toolbar_layout : R.layout.toolbar_layout, rootLayout, false);
        rootLayout.addView(appBarLayout);
        toolbar = (Toolbar) appBarLayout.findViewById(R.id.toolbar);
        FrameLayout customViewContainer = (FrameLayout) toolbar.findViewById(R.id.toolbar_custom_view_container);
        // With a custom view the container becomes visible and holds it at full size; without one
        // the container is taken out of the toolbar entirely.
        if (customView != null) {
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(customView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        } else {
            toolbar.removeView(customViewContainer);
        }
        toolbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Whatever the detector returns decides whether the toolbar consumes the touch.
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    private void inflateContent(int contentLayoutResId) {
        // Attaching to the root makes inflate return the root, so the new content is fetched as
        // child 0; that works because the root is still empty here, and the layout's top element
        // must be a ViewGroup for the cast.
        LayoutInflater.from(context).inflate(contentLayoutResId, rootLayout, true);
        contentContainer = (ViewGroup) rootLayout.getChildAt(0);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setBackgroundColor(backgroundColor);
        // Non-overlay: the top margin equals actionBarHeight, so the content begins just below the
        // bar; overlay: 0, so the bar covers the top of the content.
        layoutParams.topMargin = overlay ? 0 : actionBarHeight;
        contentContainer.setLayoutParams(layoutParams);
    }

    public FrameLayout getRootLayout() {
        return rootLayout;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public AppBarLayout getAppBarLayout() {
        return appBarLayout;
    }

    /**
     * When both kinds exist, both are scrolled; the ListView is brought to item 0 at offset 0.
     */
    private void scrollContentToTop() {
        ListView listView = findListView(contentContainer);
        if (listView != null) {
            listView.smoothScrollToPositionFromTop(0, 0);
        }
        RecyclerView recyclerView = findRecyclerView(contentContainer);
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(0);
        }
    }


    /**
     * Depth-first search that returns the first ListView met: a child that is not a ListView but
     * is a ViewGroup is searched fully before later siblings, so children [FrameLayout holding
     * ListView A, ListView B] yield A. A null parent gives null.
     */
    private ListView findListView(ViewGroup parent) {
        if (parent == null) {
            return null;
        }
        for (int i = 0; i < parent.getChildCount(); ++i) {
            if (parent.getChildAt(i) instanceof ListView) {
                return (ListView) parent.getChildAt(i);
            } else if (parent.getChildAt(i) instanceof ViewGroup) {
                ListView result = findListView((ViewGroup) parent.getChildAt(i));
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first order as findListView; a ListView is itself a ViewGroup, so it is also
     * searched for a RecyclerView inside it.
     */
    private RecyclerView findRecyclerView(ViewGroup parent) {
        if (parent == null) {
            return null;
        }
        for (int i = 0; i < parent.getChildCount(); ++i) {
            if (parent.getChildAt(i) instanceof RecyclerView) {
                return (RecyclerView) parent.getChildAt(i);
            } else if (parent.getChildAt(i) instanceof ViewGroup) {
                RecyclerView result = findRecyclerView((ViewGroup) parent.getChildAt(i));
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }
}
