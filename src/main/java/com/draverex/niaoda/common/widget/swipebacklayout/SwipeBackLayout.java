/*
 * Wraps an activity's content so a drag from the left edge can slide it off to the right.
 * attachToActivity moves the decor view's first child inside this layout, and a ViewDragHelper set
 * to track the left edge does the dragging. The helper captures the content only when an edge drag
 * starts; on release it settles the content either fully off screen or back at 0, driven frame by
 * frame through computeScroll. The activity finishes, without a transition, when the content
 * reaches the right edge.
 */
package com.draverex.niaoda.common.widget.swipebacklayout;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds an activity's content. A drag from the left edge slides the content to the right; let go
 * past a third of the width, the activity finishes, otherwise the content slides back.
 */
public class SwipeBackLayout extends FrameLayout {
    private final ViewDragHelper dragHelper;
    private Activity activity;
    private View contentView;
    private boolean enableGesture = true;

    public SwipeBackLayout(Context context) {
        super(context);
        dragHelper = ViewDragHelper.create(this, new DragCallback());
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
    }

    public void setEnableGesture(boolean enable) {
        enableGesture = enable;
    }

    /**
     * Moves the window's content into this layout and puts this layout in its place. The content
     * takes the window background, so it stays opaque while it slides.
     */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        // getResourceId yields 0 when the theme's window background isn't a resource reference,
        // and then the content keeps its own background.
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        int background = a.getResourceId(0, 0);
        a.recycle();

        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The decor view's first child is taken as the whole content.
        contentView = decor.getChildAt(0);
        if (background != 0) {
            contentView.setBackgroundResource(background);
        }
        // A view can have only one parent, so the content leaves the decor before it is added
        // here.
        decor.removeView(contentView);
        addView(contentView);
        decor.addView(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return enableGesture && dragHelper.shouldInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enableGesture) {
            return super.onTouchEvent(event);
        }
        // Returning true keeps the drag's events coming to the helper.
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        // Keeps moving the released content toward its settle point, one animation frame at a
        // time.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Plain touches never capture a child; only onEdgeDragStarted does, so drags that
            // start away from the edge pass through.
            return false;
        }

        @Override
        public void onEdgeDragStarted(int edgeFlags, int pointerId) {
            if (contentView != null) {
                dragHelper.captureChildView(contentView, pointerId);
            }
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // A range above 0 lets the helper treat horizontal moves as drags.
            return getWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // The content moves only between its rest place and one full width to the right.
            return Math.min(Math.max(left, 0), getWidth());
        }

        @Override
        public void onViewReleased(View child, float xvel, float yvel) {
            // E.g. with a width of 1080, letting go beyond 360 slides the content out to 1080;
            // otherwise back to 0.
            int left = child.getLeft() > getWidth() / 3 ? getWidth() : 0;
            dragHelper.settleCapturedViewAt(left, 0);
            invalidate();
        }

        @Override
        public void onViewPositionChanged(View child, int left, int top, int dx, int dy) {
            // Fires once the content is fully off screen; isFinishing stops repeat calls as
            // positions keep changing, and the empty transition avoids animating content that has
            // already slid away.
            if (left >= getWidth() && activity != null && !activity.isFinishing()) {
                activity.finish();
                activity.overridePendingTransition(0, 0);
            }
        }
    }
}
