/*
 * A pull-to-refresh container that moves its content with scrollTo, so the header laid out above
 * the top edge or the footer laid out below the bottom edge scrolls into view.
 * onInterceptTouchEvent takes over a vertical drag once it passes the touch slop and the content
 * can't scroll further that way; onTouchEvent then tracks the pull and, on release, either starts
 * a refresh or load-more or scrolls back. While refreshing or loading, the scroll rests at the
 * header's or footer's height, and no new pull starts until refreshComplete or finishLoadMore
 * animates it back to 0. A RefreshHeader header or footer hears each stage.
 */
package com.draverex.niaoda.common.widget.pullrefreshlayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.draverex.niaoda.R;

/**
 * Pull-to-refresh container. Its children are found by id: can_refresh_header above,
 * can_content_view filling the layout, can_refresh_footer below (header and footer optional).
 * Pulling the content down past the header's height and letting go refreshes; pulling it up past
 * the footer's height loads more. The header or footer stays in view until refreshComplete or
 * finishLoadMore is called.
 */
public class CanRefreshLayout extends ViewGroup {

    public interface LoadMoreListener {
        void onLoadMore();
    }

    /**
     * A refresh listener is also a LoadMoreListener, but load-more only runs with a listener
     * passed to setOnLoadMoreListener.
     */
    public interface OnRefreshListener extends LoadMoreListener {
        void onRefresh();

        void onRefreshFinish();
    }

    /**
     * The content moves half as far as the finger, e.g. a 240 px drag scrolls 120 px.
     */
    private static final float DRAG_RATE = 0.5f;
    private static final int ANIMATION_DURATION = 200;

    private View headerView;
    private View contentView;
    private View footerView;

    private OnRefreshListener refreshListener;
    private LoadMoreListener loadMoreListener;

    private boolean refreshEnabled = true;
    private boolean loadMoreEnabled = true;
    private boolean refreshing;
    private boolean loadingMore;

    private final int touchSlop;
    /**
     * Where the current drag is measured from; startDrag moves it to the point where the slop was
     * passed, so the pull starts at 0 instead of jumping.
     */
    private float downY;
    // 1 while the header is pulled down, -1 while the footer is pulled up, 0 otherwise.
    private int dragDirection;
    /**
     * At most one scroll animation runs; a new one or a new drag cancels the last.
     */
    private ValueAnimator scrollAnimator;

    public CanRefreshLayout(Context context) {
        this(context, null);
    }

    public CanRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        headerView = findViewById(R.id.can_refresh_header);
        contentView = findViewById(R.id.can_content_view);
        footerView = findViewById(R.id.can_refresh_footer);
        // The header and footer learn their role once, after inflation.
        if (headerView instanceof RefreshHeader) {
            ((RefreshHeader) headerView).setIsHeaderOrFooter(true);
        }
        if (footerView instanceof RefreshHeader) {
            ((RefreshHeader) footerView).setIsHeaderOrFooter(false);
        }
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadMoreListener(LoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void setRefreshEnabled(boolean enabled) {
        refreshEnabled = enabled;
    }

    public void setLoadMoreEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
    }

    /**
     * The layout's own background shows only where the content has been pulled away.
     */
    public void setRefreshBackgroundResource(int resId) {
        setBackgroundResource(resId);
    }

    /**
     * Ends a refresh: the header hides and the refresh listener hears onRefreshFinish.
     */
    public void refreshComplete() {
        // Repeated calls do nothing, so the listener hears onRefreshFinish once per refresh.
        if (!refreshing) {
            return;
        }
        refreshing = false;
        if (headerView instanceof RefreshHeader) {
            ((RefreshHeader) headerView).onComplete();
        }
        scrollBack(headerView);
        if (refreshListener != null) {
            refreshListener.onRefreshFinish();
        }
    }

    /**
     * Ends a load-more: the footer hides.
     */
    public void finishLoadMore() {
        if (!loadingMore) {
            return;
        }
        loadingMore = false;
        if (footerView instanceof RefreshHeader) {
            ((RefreshHeader) footerView).onComplete();
        }
        scrollBack(footerView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // measureChild applies the child's own layout params, so a wrap_content header or
                // footer keeps its natural height within these exact bounds.
                measureChild(child, MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == headerView) {
                // The header sits fully above the top edge and the footer below the bottom, both
                // hidden at scroll 0.
                child.layout(0, -child.getMeasuredHeight(), width, 0);
            } else if (child == footerView) {
                child.layout(0, height, width, height + child.getMeasuredHeight());
            } else {
                child.layout(0, 0, width, child.getMeasuredHeight());
            }
        }
    }

    private boolean canPullDown() {
        // A pull down needs a listener and a header, no refresh or load already running, and
        // content already at its top.
        return refreshEnabled && refreshListener != null && headerView != null
                && !refreshing && !loadingMore
                && (contentView == null || !contentView.canScrollVertically(-1));
    }

    private boolean canPullUp() {
        return loadMoreEnabled && loadMoreListener != null && footerView != null
                && !refreshing && !loadingMore
                && (contentView == null || !contentView.canScrollVertically(1));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            // Only a drag beyond touchSlop in an allowed direction is intercepted; from then on
            // returning true takes the stream from the child.
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragDirection = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (dy > touchSlop && canPullDown()) {
                    startDrag(1, headerView, ev.getY());
                } else if (dy < -touchSlop && canPullUp()) {
                    startDrag(-1, footerView, ev.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragDirection = 0;
                break;
        }
        return dragDirection != 0;
    }

    /**
     * Resets downY to the current point and stops any scroll-back, so a drag caught mid-animation
     * starts from the present scroll.
     */
    private void startDrag(int direction, View view, float y) {
        dragDirection = direction;
        downY = y;
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
        }
        if (view instanceof RefreshHeader) {
            ((RefreshHeader) view).onStart();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragDirection == 0) {
            // A touch that no child took: a drag may still start from here.
            return onInterceptTouchEvent(event) || event.getActionMasked() == MotionEvent.ACTION_DOWN;
        }
        View view = dragDirection > 0 ? headerView : footerView;
        int offset = (int) ((event.getY() - downY) * DRAG_RATE);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The offset is clamped to the drag's side, so pushing back past the start leaves
                // the scroll at 0.
                offset = dragDirection > 0 ? Math.max(offset, 0) : Math.min(offset, 0);
                // A negative scroll moves the content down to reveal the header; a positive one
                // reveals the footer.
                scrollTo(0, -offset);
                if (view instanceof RefreshHeader && view.getHeight() > 0) {
                    ((RefreshHeader) view).onPull(Math.abs(offset) / (float) view.getHeight());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean released = event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(getScrollY()) >= view.getHeight();
                int direction = dragDirection;
                // The direction is saved and cleared first, so the next touch starts a fresh
                // decision.
                dragDirection = 0;
                if (!released) {
                    scrollBack(view);
                } else if (direction > 0) {
                    startRefresh();
                } else {
                    startLoadMore();
                }
                break;
        }
        return true;
    }

    private void startRefresh() {
        refreshing = true;
        // The scroll settles at exactly the header's height, keeping it fully shown during the
        // refresh.
        animateScrollTo(-headerView.getHeight(), null);
        if (headerView instanceof RefreshHeader) {
            ((RefreshHeader) headerView).onRefreshing();
        }
        // Not null here, because canPullDown checked it when the drag began.
        refreshListener.onRefresh();
    }

    private void startLoadMore() {
        loadingMore = true;
        animateScrollTo(footerView.getHeight(), null);
        if (footerView instanceof RefreshHeader) {
            ((RefreshHeader) footerView).onRefreshing();
        }
        loadMoreListener.onLoadMore();
    }

    private void scrollBack(final View view) {
        // Once back at 0 the header or footer is reset, but only if the animation ran to its end.
        animateScrollTo(0, new Runnable() {
            @Override
            public void run() {
                if (view instanceof RefreshHeader) {
                    ((RefreshHeader) view).reset();
                }
            }
        });
    }

    private void animateScrollTo(int y, final Runnable endAction) {
        // Cancelling the previous animation stops two animators from writing the scroll at once.
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
        }
        scrollAnimator = ValueAnimator.ofInt(getScrollY(), y);
        scrollAnimator.setDuration(ANIMATION_DURATION);
        scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo(0, (Integer) animation.getAnimatedValue());
            }
        });
        if (endAction != null) {
            scrollAnimator.addListener(new AnimatorListenerAdapter() {
                // An animator's cancel also calls onAnimationEnd, so this flag keeps a replaced
                // scroll-back from resetting the view.
                private boolean cancelled;

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!cancelled) {
                        endAction.run();
                    }
                }
            });
        }
        scrollAnimator.start();
    }
}
