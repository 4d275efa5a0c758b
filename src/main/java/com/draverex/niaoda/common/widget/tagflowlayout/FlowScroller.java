/*
 * Turns raw touch events into vertical scroll deltas for a ScrollCallback. Drags are passed
 * through directly, while flings and programmatic smooth scrolls are driven by a Scroller that a
 * Handler steps through. Each handler message advances the Scroller, reports the change since
 * lastScrollY and reposts itself until the Scroller finishes. Two message kinds share that loop.
 * When a fling (what 0) finishes, release reports onTouchRelease and posts a settle message (what
 * 1), and a finished settle ends the scroll with onScrollStop. isScrolling makes onScrollStart and
 * onScrollStop fire once per scroll.
 */
package com.draverex.niaoda.common.widget.tagflowlayout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Scroller;

/**
 * 具体scroll实现
 */
@SuppressLint("HandlerLeak")
public class FlowScroller {

    /**
     * Message what codes for the two step kinds. onFling also passes 0 as a literal, and
     * handleMessage tests what == 0.
     */
    private final int flingMessage;
    private final int settleMessage;
    private Scroller scroller;
    private Context context;
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return true;
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            lastScrollY = 0;

            // Flings from y 0 toward -velocityY with practically unbounded limits. The handler
            // reports lastScrollY - currY, so a downward fling with velocityY 2000 makes currY
            // fall and gives positive deltas, the same sign as a downward drag.
            scroller.fling(0, lastScrollY, 0, (int) -velocityY, 0, 0, -2147483647, Integer.MAX_VALUE);
            scheduleMessage(0);
            return true;
        }

        public boolean onSingleTapUp(MotionEvent event) {
            // A scroll still marked active is ended through release and the settle step before the
            // tap is reported.
            if (isScrolling) {
                release();
            }
            if (tapListener != null) {
                tapListener.onTap(event.getX(), event.getY());
            }
            return true;
        }
    };

    // 惯性滑动回调
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Each step advances the Scroller to the current time and reports the change in y
            // since the previous step.
            scroller.computeScrollOffset();
            int currY = scroller.getCurrY();
            int scrollDistance = lastScrollY - currY;
            lastScrollY = currY;

            if (scrollDistance != 0) {
                callback.onScroll(scrollDistance);
            }

            // 滑动过程中与目标距离不足1
            if (Math.abs(currY - scroller.getFinalY()) < 1) {
                scroller.getFinalY();
                scroller.forceFinished(true);
            }

            // 滑动完毕
            if (scroller.isFinished()) {
                // A finished fling or smooth scroll (what 0) goes on to release and a settle step,
                // and a finished settle step (what 1) ends the scroll.
                if (message.what == 0) {
                    release();
                } else {
                    endScroll();
                }
            }
            // 继续惯性 式 fling 滚动
            else {
                // Reposted with no delay, so steps run as often as the queue allows, and each one
                // reads the elapsed time.
                handler.sendEmptyMessage(message.what);
            }
        }
    };
    private GestureDetector gestureDetector;
    private TapListener tapListener;
    private int lastScrollY;
    private ScrollCallback callback;
    private float lastTouchY;
    private boolean isScrolling;

    public FlowScroller(Context context, ScrollCallback callback) {
        flingMessage = 0;
        settleMessage = 1;

        gestureDetector = new GestureDetector(context, gestureListener);
        gestureDetector.setIsLongpressEnabled(false);
        scroller = new Scroller(context);
        this.callback = callback;
        this.context = context;
    }

    public void setTapListener(TapListener tapListener) {
        this.tapListener = tapListener;
    }

    /**
     * 平滑滚动指定距离
     *
     * @param dy 希望子view平移的距离
     * @param duration 为0时使用400毫秒
     */
    public void smoothScrollBy(int dy, int duration) {
        scroller.forceFinished(true);
        lastScrollY = 0;
        // Restarts from y 0 with lastScrollY 0, so the first step's delta is measured from the
        // start of this scroll.
        scroller.startScroll(0, 0, 0, dy, duration != 0 ? duration : 400);
        scheduleMessage(flingMessage);
        beginScroll();
    }

    public void stopScroll() {
        scroller.forceFinished(true);
    }

    public boolean handleTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                scroller.forceFinished(true);
                // A new touch stops any fling or settle in progress so the content follows the
                // finger.
                cancelMessages();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger down gives a positive distance. lastTouchY moves only when the
                // truncated distance is non-zero, so sub-pixel movements add up instead of being
                // lost.
                int distance = (int) (event.getY() - lastTouchY);
                if (distance != 0) {
                    beginScroll();
                    callback.onScroll(distance);
                    lastTouchY = event.getY();
                }
                break;
            default:
                break;
        }
        // GestureDetector returns true on ACTION_UP when onFling or onSingleTapUp handled it.
        // Those paths release on their own (a fling once it finishes), so only a plain drag is
        // released here.
        if (!gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
            release();
        }

        return true;
    }

    private void scheduleMessage(int message) {
        // Removing both kinds first leaves at most one step loop queued.
        cancelMessages();
        handler.sendEmptyMessage(message);
    }

    private void cancelMessages() {
        handler.removeMessages(flingMessage);
        handler.removeMessages(settleMessage);
    }

    private void release() {
        // A settle step on a finished Scroller ends the scroll on its first run.
        callback.onTouchRelease();
        scheduleMessage(settleMessage);
    }

    private void beginScroll() {
        if (!isScrolling) {
            isScrolling = true;
            callback.onScrollStart();
        }
    }

    void endScroll() {
        if (isScrolling) {
            callback.onScrollStop();
            isScrolling = false;
        }
    }

    public interface TapListener {
        void onTap(float x, float y);
    }

    public interface ScrollCallback {
        void onScrollStart();

        void onScroll(int dy);

        void onTouchRelease();

        void onScrollStop();
    }
}
