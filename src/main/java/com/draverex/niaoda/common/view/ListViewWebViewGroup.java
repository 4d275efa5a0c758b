/*
 * Stacks a WebView above a ListView of the same size and scrolls the whole group vertically
 * between 0 and the WebView's measured height, so that dragging up slides the list in after the
 * web content. onInterceptTouchEvent decides, once a vertical move passes the touch slop, whether
 * the group or a child owns the drag. onTouchEvent then moves the group with scrollBy, clamped to
 * that range, and a fling on release is run by a Scroller and applied frame by frame in
 * computeScroll. Once the group sits at one end of its range during a claimed drag,
 * dispatchTouchEvent forwards the events straight to the child at that end. The touch methods
 * share isDragging, intercepted, lastTouchY, activePointerId and the VelocityTracker.
 */
package com.draverex.niaoda.common.view;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.draverex.niaoda.R;
import com.draverex.niaoda.common.log.Logger;

import java.lang.reflect.Method;

public class ListViewWebViewGroup extends RelativeLayout {
    private WebView webView;
    private Scroller scroller;
    private VelocityTracker velocityTracker;
    private static String TAG = "ListViewWebViewGroup";
    private ListViewScroller listViewScroller;
    /**
     * True while a vertical drag past the touch slop, or a catch of a running fling, is in
     * progress; reset on every ACTION_DOWN in dispatchTouchEvent.
     */
    private boolean isDragging = false;
    /**
     * Set when onInterceptTouchEvent claims the gesture; together with isDragging it enables
     * direct forwarding to a child in dispatchTouchEvent.
     */
    private boolean intercepted;
    /**
     * Ensures only one synthetic ACTION_DOWN is sent to a child per gesture before forwarding
     * starts.
     */
    private boolean actionDispatched;
    private int touchSlop;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private int lastTouchY;
    /**
     * Scroller Y from the previous computeScroll frame, used to turn absolute fling positions into
     * per-frame deltas for the children.
     */
    private int lastScrollY;
    /**
     * 1 when the finger last moved down, 2 when it moved up.
     */
    private int scrollDirection = 0;
    /**
     * -1 means no pointer is being tracked.
     */
    private int activePointerId = -1;

    public ListViewWebViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ListViewWebViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onFinishInflate() {
        // Any children declared in XML are dropped, and the group's own layout is inflated in
        // their place; inflation goes through the addView overrides, so their two-child limit
        // applies here too.
        removeAllViews();
        initViews(getContext());
    }

    private void initViews(Context context) {
        scroller = new Scroller(context);
        LayoutInflater.from(context).inflate(R.layout.layout_list_view_web_view_group, this, true);
        webView = (WebView) findViewById(R.id.list_web_view_group_webview);
        webView.setVerticalScrollBarEnabled(false);
        ListView listView = (ListView) findViewById(R.id.list_web_view_group_listview);
        // The list is reached through the ListViewScroller wrapper, so computeScroll can scroll it
        // by pixels on every API level.
        listViewScroller = new ListViewScroller(listView);
        listViewScroller.listView.setVerticalScrollBarEnabled(false);
        ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        touchSlop = viewConfiguration.getScaledTouchSlop();
        minFlingVelocity = viewConfiguration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = viewConfiguration.getScaledMaximumFlingVelocity();
    }

    public WebView getWebView() {
        return webView;
    }

    public ListView getListView() {
        return listViewScroller.listView;
    }

    /**
     * Each addView overload rejects a child only once two are already present, so up to two
     * children are accepted.
     */
    @Override
    public void addView(View child) {
        if (getChildCount() >= 2) {
            throw new IllegalStateException("ListViewWebViewGroup do not support addView(View)");
        }
        super.addView(child);
    }

    @Override
    public void addView(View child, int index) {
        if (getChildCount() >= 2) {
            throw new IllegalStateException("ListViewWebViewGroup do not support addView(View)");
        }
        super.addView(child, index);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        if (getChildCount() >= 2) {
            throw new IllegalStateException("ListViewWebViewGroup do not support addView(View)");
        }
        super.addView(child, params);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (getChildCount() >= 2) {
            throw new IllegalStateException("ListViewWebViewGroup do not support addView(View)");
        }
        super.addView(child, index, params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The list is given exactly the web view's measured size, so it fills one full viewport
        // below it; for example a 1080x1920 web view yields a 1080x1920 list.
        int w = MeasureSpec.makeMeasureSpec(webView.getMeasuredWidth(), MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec(webView.getMeasuredHeight(), MeasureSpec.EXACTLY);
        listViewScroller.listView.measure(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are stacked rather than laid out by RelativeLayout rules, so the list starts
        // where the web view ends and is revealed by scrolling the group itself.
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int childLeft = paddingLeft;
        int childTop = paddingTop;

        //布局WebView
        MarginLayoutParams params = (MarginLayoutParams) webView.getLayoutParams();
        childLeft += params.leftMargin;
        childTop += params.topMargin;
        int childRight = getMeasuredWidth() - paddingRight - params.rightMargin;
        int childBottom = childTop + webView.getMeasuredHeight();
        webView.layout(childLeft, childTop, childRight, childBottom);
        // With no padding or margins and a 1920px web view, the web view occupies 0..1920 and the
        // list 1920..3840; a group scrollY of 1920 shows only the list.
        childTop = childBottom;

        //布局ListView
        params = (MarginLayoutParams) listViewScroller.listView.getLayoutParams();
        childLeft = paddingLeft + params.leftMargin;
        childTop += params.topMargin;
        childRight = getMeasuredWidth() - paddingRight - params.rightMargin;
        childBottom = childTop + listViewScroller.listView.getMeasuredHeight();
        listViewScroller.listView.layout(childLeft, childTop, childRight, childBottom);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // At the bottom end (scrollY at or past the web view height) the answer comes from the
        // list, at the top end (scrollY 0 or less) from the web view, and anywhere in between the
        // group itself can always move.
        if (direction > 0) {
            if (getScrollY() >= webView.getMeasuredHeight()) {
                return ViewCompat.canScrollVertically(listViewScroller.listView, direction);
            }
        } else {
            if (getScrollY() <= 0) {
                return ViewCompat.canScrollVertically(webView, direction);
            }
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        // A new gesture clears all per-gesture flags and records the starting Y before any
        // intercept or touch handling runs.
        if(action == MotionEvent.ACTION_DOWN) {
            isDragging = false;
            intercepted = false;
            actionDispatched = false;
            lastTouchY = (int) ev.getY();
        }
        // lastTouchY is not updated here; the diff is measured against the value the intercept and
        // touch handlers last stored.
        if (intercepted && isDragging) {
            int y = (int) ev.getY();
            int lastYDiff = y - lastTouchY;
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    // A finger moving down at the group's top edge hands the events to the web
                    // view, while a finger moving up at the bottom edge hands them to the list;
                    // otherwise the group keeps handling the event.
                    if (lastYDiff > 0) {
                        if (getScrollY() <= 0) {
                            dispatchActionOnce(ev, webView, action);
                            return webView.dispatchTouchEvent(ev);
                        }
                    } else {
                        if (getScrollY() >= webView.getMeasuredHeight()) {
                            Log.e(TAG, "gggggg");
                            dispatchActionOnce(ev, listViewScroller.listView, action);
                            return listViewScroller.listView.dispatchTouchEvent(ev);
                        }
                    }
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The child has not seen this gesture's real DOWN because the group intercepted it, so the
     * action is temporarily rewritten to DOWN to start the child's gesture, then restored for the
     * real dispatch that follows.
     */
    private void dispatchActionOnce(MotionEvent ev, View view, int action) {
        if (!actionDispatched) {
            actionDispatched = true;
            ev.setAction(MotionEvent.ACTION_DOWN);
            view.dispatchTouchEvent(ev);
            ev.setAction(action);
        }
    }

    // Children are never allowed to block this group's interception.
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Log.e(TAG, "onInterceptTouchEvent");
        int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                final int y = (int) ev.getY();
                lastTouchY = y;
                activePointerId = ev.getPointerId(0);
                initVelocityTracker();
                velocityTracker.addMovement(ev);
                // A touch that lands while a fling is still running counts as a drag right away,
                // so the group catches the moving content.
                isDragging = !scroller.isFinished();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final int activePointerId = this.activePointerId;
                if (activePointerId != -1) {
                    final int pointerIndex = ev.findPointerIndex(activePointerId);
                    if (pointerIndex == -1) {
                        Logger.error(TAG,
                                "Invalid pointerId=" + activePointerId + " in onInterceptTouchEvent");
                        break;
                    }
                    final int y = (int) ev.getY(pointerIndex);
                    final int yDiff = y - lastTouchY;
                    // Nothing is decided until the finger has moved more than the touch slop from
                    // the last recorded Y.
                    if (Math.abs(yDiff) > touchSlop) {
                        isDragging = true;
                        lastTouchY = y;
                        ensureVelocityTracker();
                        velocityTracker.addMovement(ev);
                        if (yDiff < 0) {
                            scrollDirection = 2;
                            // Because && binds tighter than ||, the web view keeps an upward drag
                            // either when it can still scroll its own content down and the range
                            // test holds, or when the group is already at its bottom end; in every
                            // other case the group intercepts.
                            if (canScrollDown(webView) && (getScrollY() < webView.getMeasuredHeight() || getScrollY() > 0)
                                    || getScrollY() >= webView.getMeasuredHeight()) {
                                return false;
                            }
                            intercepted = true;
                            return true;
                        } else {
                            scrollDirection = 1;
                            View childView = listViewScroller.listView;
                            // Mirrors the upward case: the list keeps a downward drag when it can
                            // still scroll up and the range test holds, or when the group is
                            // already at its top end.
                            if (canScrollUp(childView) && (getScrollY() < webView.getMeasuredHeight() || getScrollY() > 0)
                                    || getScrollY() <= 0) {
                                return false;
                            }
                            intercepted = true;
                            return true;
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                isDragging = false;
                activePointerId = -1;
                break;
            // A newly pressed finger becomes the active pointer, and its Y becomes the reference
            // for later moves.
            case MotionEvent.ACTION_POINTER_DOWN: {
                final int index = ev.getActionIndex();
                final int y = (int) ev.getY(index);
                lastTouchY = y;
                activePointerId = ev.getPointerId(index);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                // handlePointerUp may switch the active pointer, so the reference Y is re-read
                // from whichever pointer is active afterwards.
                handlePointerUp(ev);
                final int index = ev.findPointerIndex(activePointerId);
                final int y = (int) ev.getY(index);
                lastTouchY = y;
                break;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        ensureVelocityTracker();
        velocityTracker.addMovement(ev);
        Logger.error("ListViewWebViewGroup", "====== onTouchEvent ======");
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // Touching during a fling stops it and starts a drag at once; the parent is asked
                // not to intercept so the drag stays with this group.
                isDragging = !scroller.isFinished();
                if(isDragging) {
                    final ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                final int y = (int) ev.getY();
                lastTouchY = y;
                activePointerId = ev.getPointerId(0);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Moves are measured only from the active pointer; an id missing from this event
                // is logged and the move is ignored.
                final int activePointerIndex = ev.findPointerIndex(activePointerId);
                if (activePointerIndex == -1) {
                    Log.e("ListViewWebViewGroup",
                            "Invalid pointerId=" + activePointerId + " in onTouchEvent");
                    break;
                }
                final int y = (int) ev.getY(activePointerIndex);
                int deltaY = y - lastTouchY;
                if (!isDragging && Math.abs(deltaY) > touchSlop) {
                    isDragging = true;
                }
                if (isDragging) {
                    // A positive deltaY means the finger moves down, which lowers scrollY; at
                    // scrollY 0 the move is consumed without scrolling, which leaves lastTouchY
                    // unchanged.
                    if (deltaY > 0) {
                        scrollDirection = 1;
                        if (getScrollY() == 0) {
                            return true;
                        } else if ((getScrollY() - deltaY) <= 0) {
                            Log.e("ListViewWebViewGroup", "requestDisallowInterceptTouchEvent:false");
                            requestDisallowInterceptTouchEvent(true);
                            // Clamps the last step to land exactly at the top: with scrollY 30 and
                            // deltaY 50, 30 - 50 = -20 <= 0, so deltaY becomes 30 and scrollBy(0,
                            // -30) ends at 0.
                            deltaY = getScrollY();
                        }
                    } else {
                        scrollDirection = 2;
                        if (getScrollY() == webView.getMeasuredHeight()) {
                            return true;
                        } else if ((getScrollY() - deltaY) >= webView.getMeasuredHeight()) {
                            requestDisallowInterceptTouchEvent(true);
                            // Clamps the last step to land exactly at the bottom: with a 1920px
                            // web view, scrollY 1900 and deltaY -50, 1950 >= 1920, so deltaY
                            // becomes -20 and scrollBy(0, 20) ends at 1920.
                            deltaY = getScrollY() - webView.getMeasuredHeight();
                        }
                    }
                    scrollBy(0, -deltaY);
                    lastTouchY = y;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                if (isDragging) {
                    final VelocityTracker tracker = velocityTracker;
                    // Velocity is computed in pixels per 5000 ms and capped at the system maximum
                    // fling speed; it is negated for fling because a finger moving down (positive
                    // velocity) must lower scrollY.
                    tracker.computeCurrentVelocity(5000, maxFlingVelocity);
                    int initialVelocity = (int) tracker.getYVelocity(activePointerId);
                    if (Math.abs(initialVelocity) > minFlingVelocity) {
                        fling(-initialVelocity);
                    }
                    activePointerId = -1;
                    isDragging = false;
                    recycleVelocityTracker();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // The tracker is recycled only for a cancelled drag, so the next gesture starts
                // with a fresh one.
                if (isDragging && (getChildCount() > 0)) {
                    activePointerId = -1;
                    isDragging = false;
                    recycleVelocityTracker();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                handlePointerUp(ev);
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int currentY = scroller.getCurrY();
            int deltaY =scroller.getCurrY() - lastScrollY;
            // Strictly between the ends the group follows the Scroller's absolute Y; at an end,
            // the change since the last frame is passed on to the web view (above the top) or to
            // the list (past the bottom).
            if (getScrollY() > 0 && getScrollY() < webView.getMeasuredHeight()) {
                scrollToY(currentY);
            }  else if (getScrollY() == 0) {
                if (scroller.getCurrY() < 0) {
                    webView.scrollBy(0, deltaY);
                }
            } else if (scroller.getCurrY() > webView.getMeasuredHeight()) {
                listViewScroller.scrollBy(deltaY);
            }
            // Updated on every animated frame, so the next deltaY covers one frame only.
            lastScrollY = scroller.getCurrY();
        }
    }

    /**
     * Clamps into [0, webView height]: for a 1920px web view, -40 becomes 0 and 2000 becomes 1920.
     */
    private void scrollToY(int scrollToY) {
        if (scrollToY < 0) {
            scrollToY = 0;
        } else if (scrollToY > webView.getMeasuredHeight()) {
            scrollToY = webView.getMeasuredHeight();
        }
        scrollTo(scroller.getCurrX(), scrollToY);
        // Requesting another draw keeps computeScroll running until the Scroller finishes.
        postInvalidate();
    }

    public void fling(int velocityY) {
        // The fling starts from the current scrollY and is bounded to [0, webView height]; the X
        // bounds have no effect because the X velocity is 0.
        scroller.fling(0, getScrollY(), 0, velocityY, 0, getMeasuredWidth(), 0, webView.getMeasuredHeight());
        postInvalidate();
    }

    private void handlePointerUp(MotionEvent ev) {
        // Extracts the index of the finger that went up from the packed action value.
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == activePointerId) {
            // When the active finger lifts, the other of the first two pointers takes over, and
            // the tracker is cleared so its velocity is not mixed with the lifted finger's
            // samples.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            lastTouchY = (int) ev.getY(newPointerIndex);
            activePointerId = ev.getPointerId(newPointerIndex);
            if (velocityTracker != null) {
                velocityTracker.clear();
            }
        }
    }

    /**
     * Used at the start of a gesture: reuses an existing tracker but drops its old samples.
     */
    private void initVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else {
            velocityTracker.clear();
        }
    }

    /**
     * Unlike initVelocityTracker, keeps any samples already recorded so velocity spans the whole
     * drag.
     */
    private void ensureVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    /**
     * Returns the tracker to the system pool and nulls the field, so the next ensure or init
     * obtains a new one.
     */
    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private boolean canScrollUp(View view) {
        boolean ret = true;
        // Before API 14 a list counts as scrolled when its first visible item is past position 0
        // or the first child's top sits above the top padding; from API 14 on, ViewCompat answers
        // directly.
        if (Build.VERSION.SDK_INT < 14) {
            if (view instanceof AbsListView) {
                final AbsListView absListView = (AbsListView) view;
                ret = absListView.getChildCount() > 0
                        && (absListView.getFirstVisiblePosition() > 0
                        || absListView.getChildAt(0)
                        .getTop() < absListView.getPaddingTop());
            } else {
                ret = ViewCompat.canScrollVertically(view, -1) || view.getScrollY() > 0;
            }
        } else {
            ret = ViewCompat.canScrollVertically(view, -1);
        }
        return ret;
    }

    private boolean canScrollDown(View view) {
        boolean ret = true;
        // Same version split as canScrollUp, here asking whether content remains below; the result
        // decides whether the web view keeps an upward drag in onInterceptTouchEvent.
        if (Build.VERSION.SDK_INT < 14) {
            if (view instanceof AbsListView) {
                final AbsListView absListView = (AbsListView) view;
                ret = absListView.getChildCount() > 0
                        && (absListView.getLastVisiblePosition() < absListView.getChildCount() - 1
                        || absListView.getChildAt(absListView.getChildCount() - 1)
                        .getBottom() > absListView.getPaddingBottom());
            } else {
                ret = ViewCompat.canScrollVertically(view, 1) || view.getScrollY() < 0;
            }
        } else {
            ret = ViewCompat.canScrollVertically(view, 1);
        }
        return ret;
    }

    /**
     * Scrolls the list by a pixel amount, where a positive y moves the content up as scrollListBy
     * does.
     */
    public static class ListViewScroller {
        private final ListView listView;

        public ListViewScroller(final ListView lv) {
            this.listView = lv;
        }

        public void scrollBy(final int y) {
            // From API 19 the public scrollListBy is used; below it the amount is negated for both
            // arguments of trackMotionScroll, which takes a delta in the opposite direction.
            if (Build.VERSION.SDK_INT >= 19) {
                listView.scrollListBy(y);
            } else {
                scrollByReflection(-y, -y);
            }

        }

        // Before API 19 the list is scrolled through AbsListView's hidden trackMotionScroll.
        private void scrollByReflection(int y, int overscrollY) {
            try {
                final int deltaY = y;
                final int overDeltaY = overscrollY;

                // The method is looked up on every call, and any failure to find or invoke it is
                // rethrown as an unchecked RuntimeException, which propagates to the caller,
                // computeScroll.
                final Method m = AbsListView.class.getDeclaredMethod("trackMotionScroll",
                        int.class, int.class);
                m.setAccessible(true);
                m.invoke(listView, deltaY, overDeltaY);

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
