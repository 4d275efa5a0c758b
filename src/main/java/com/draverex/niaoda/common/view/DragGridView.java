/*
 * A GridView whose items can be long-pressed and dragged to new slots. The GestureDetector's long
 * press snapshots the pressed child into a bitmap, hides the child and shows the bitmap in a
 * translucent floating window. Later move events drag that window, and the grid scrolls while the
 * finger is in the top or bottom fifth. When the finger rests over another allowed slot, the
 * adapter (which must implement DragGridAdapter) reorders and hides the new slot, and the shifted
 * children animate into place just before the next draw. On release the floating image steps
 * toward the dragged item's slot, then stopDrag tears the drag state down and shows the slot
 * again.
 */
package com.draverex.niaoda.common.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.nineoldandroids.animation.ObjectAnimator;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

public class DragGridView extends GridView implements GestureDetector.OnGestureListener {

    /**
     * Contract the adapter must meet: setHiddenPosition names the slot to keep hidden (stopDrag
     * passes -1 to hide none), and reorder is asked to move the item at startPosition to
     * endPosition.
     */
    public interface DragGridAdapter {
        void setHiddenPosition(int position);

        void reorder(int startPosition, int endPosition);
    }

    /**
     * Slides the floating image toward its slot after release; animateDragToSlot fills the fields,
     * and each moveDragViewBy call reposts this runnable after 10 ms, so it moves by deltaX,
     * deltaY per run until stepIndex passes stepCount and the drag ends.
     */
    private class AutoScroller implements Runnable {
        int stepCount;
        int stepIndex;
        int deltaX;
        int deltaY;

        @Override
        public void run() {
            if (++stepIndex > stepCount) {
                stopDrag();
            } else {
                moveDragViewBy(deltaX, deltaY);
            }
        }
    }

    private long dragResponseMs = 1000;
    private Vibrator vibrator;
    /**
     * Subtracted from the window y in showDragView and updateDragView when turning screen
     * coordinates into floating-window coordinates.
     */
    private int statusBarHeight;
    private boolean isDragging = false;
    private Bitmap dragBitmap;
    /**
     * Touch-down point in view coordinates, recorded in dispatchTouchEvent and reset to -1 on
     * ACTION_UP; onLongPress maps it to the pressed position.
     */
    private int downX;
    private int downY;
    /**
     * Latest move point; autoScrollRunnable reads moveY to pick the scroll direction.
     */
    private int moveX;
    private int moveY;
    private View dragItemView = null;
    /**
     * Adapter position the dragged item occupies now; it changes only inside the pre-draw listener
     * of tryReorder.
     */
    private int dragPosition;
    /**
     * Screen position minus view position at the long press, added to view coordinates to place
     * the floating window on screen.
     */
    private int rawOffsetX;
    private int rawOffsetY;
    /**
     * Offset of the finger inside the dragged child, so the image keeps the same grip point under
     * the finger.
     */
    private int pointerOffsetX;
    private int pointerOffsetY;
    private WindowManager.LayoutParams windowParams;
    private WindowManager windowManager;
    private ImageView dragView;
    /**
     * Y thresholds at one fifth and four fifths of the grid height, set on each long press;
     * autoScrollRunnable scrolls while moveY is outside them.
     */
    private int scrollTopEdge;
    private int scrollBottomEdge;
    /**
     * Lets only one reorder run at a time: tryReorder clears it, and the reorder animation sets it
     * back when it ends.
     */
    private boolean canReorder = true;
    private Handler handler = new Handler();
    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            getParent().requestDisallowInterceptTouchEvent(true);
            if (pointToPosition(downX, downY) != (getCount() - 1)) {
                vibrator.vibrate(50);
                dragItemView.setVisibility(View.INVISIBLE);
                showDragView(dragBitmap, downX, downY);
            }
        }
    };
    /**
     * While moveY is beyond an edge it scrolls 20 px up or down and reposts itself every 25 ms.
     * Inside the band it scrolls by 0 and cancels itself.
     */
    private Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (getFirstVisiblePosition() == 0 || getLastVisiblePosition() == getCount() - 1) {
                handler.removeCallbacks(autoScrollRunnable);
            }
            int speed = 0;
            if (moveY > scrollBottomEdge) {
                speed = 20;
                handler.postDelayed(autoScrollRunnable, 25);
            } else if (moveY < scrollTopEdge) {
                speed = -20;
                handler.postDelayed(autoScrollRunnable, 25);
            } else {
                speed = 0;
                handler.removeCallbacks(autoScrollRunnable);
            }
            smoothScrollBy(speed, 10);
        }
    };
    private DragGridAdapter dragAdapter;
    private GestureDetector gestureDetector;
    /**
     * Positions below this value can be neither dragged nor dropped on. The constructor sets it to
     * 1, so position 0 stays put unless setDragableStartPosition changes it.
     */
    private int dragStartPosition;

    /**
     * Mirrors of the column settings, because onMeasure works out the column count itself and
     * animateReorder needs it; columnsFixed records an explicit setNumColumns.
     */
    private int columnWidth;
    private int numColumns;
    private int horizontalSpacing;
    private boolean columnsFixed;

    public DragGridView(Context context) {
        this(context, null);
    }

    public DragGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        // getStatusBarHeight casts the context to Activity, so this view must be built with an
        // Activity context.
        statusBarHeight = getStatusBarHeight(context);
        // Fields without initializers keep values the GridView constructor stored through the
        // overridden setters, so a column count applied there sets columnsFixed and survives;
        // otherwise onMeasure picks the count.
        if (!columnsFixed) {
            numColumns = AUTO_FIT;
        }
        gestureDetector = new GestureDetector(context, this);
        dragStartPosition = 1;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The grid already holds the adapter when the exception below is thrown.
        super.setAdapter(adapter);
        if (!(adapter instanceof DragGridAdapter)) {
            throw new IllegalStateException("the adapter must be implements DragGridAdapter");
        }
        this.dragAdapter = (DragGridAdapter) adapter;
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        this.columnsFixed = true;
        this.numColumns = numColumns;
    }

    @Override
    public void setColumnWidth(int columnWidth) {
        super.setColumnWidth(columnWidth);
        this.columnWidth = columnWidth;
    }

    @Override
    public void setHorizontalSpacing(int horizontalSpacing) {
        super.setHorizontalSpacing(horizontalSpacing);
        this.horizontalSpacing = horizontalSpacing;
    }

    @Override
    public int getHorizontalSpacing() {
        // GridView's own getter exists only from JELLY_BEAN on, so older releases get the value
        // mirrored in setHorizontalSpacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return super.getHorizontalSpacing();
        }
        return horizontalSpacing;
    }

    @Override
    public int getVerticalSpacing() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return super.getVerticalSpacing();
        }
        return 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fits as many columns as the content width allows. Example: width 1000, padding 20+20
        // gives 960; columnWidth 300 gives 3, but 3*300+2*40 spacing = 980 > 960, so 2. With no
        // column width the count is 2. Once set, numColumns is no longer AUTO_FIT, so later passes
        // keep it.
        if (numColumns == AUTO_FIT) {
            if (columnWidth > 0) {
                int controlWidth = Math.max(MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight(), 0);
                numColumns = controlWidth / columnWidth;
                if (numColumns > 0) {
                    while (numColumns != 1 && columnWidth * numColumns + (numColumns - 1) * horizontalSpacing > controlWidth) {
                        --numColumns;
                    }
                } else {
                    numColumns = 1;
                }
            } else {
                numColumns = 2;
            }
        }
        // A huge AT_MOST height makes the grid measure all rows at full height, so it can sit
        // inside a scrolling parent; the shift keeps the size inside MeasureSpec's size bits.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }


    public void setDragResponseMS(long dragResponseMS) {
        this.dragResponseMs = dragResponseMS;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Records the down point for onLongPress and refuses a new DOWN during a drag. UP cancels
        // pending long-press and auto-scroll callbacks before the normal dispatch.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isDragging) {
                    return false;
                } else {
                    downX = (int) ev.getX();
                    downY = (int) ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(longPressRunnable);
                handler.removeCallbacks(autoScrollRunnable);
                downX = -1;
                downY = -1;
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setDragableStartPosition(int start) {
        dragStartPosition = start;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // During a drag, MOVE drives the floating image and reordering, and UP starts the settle
        // animation. Otherwise the gesture detector goes first; only its long press acts, the
        // other callbacks return false, so GridView's own scrolling and clicks follow.
        boolean handle = true;
        if (ev.getAction() == MotionEvent.ACTION_DOWN && isDragging) {
            handle = false;
        } else if (isDragging) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    moveX = (int) ev.getX();
                    moveY = (int) ev.getY();
                    updateDragView(moveX, moveY);
                    break;
                case MotionEvent.ACTION_UP:
                    animateDragToSlot();
                    downX = -1;
                    downY = -1;
                    break;
                default:
                    break;
            }
        } else {
            handle = gestureDetector.onTouchEvent(ev);
            if (!handle) {
                handle = super.onTouchEvent(ev);
            }
        }
        return handle;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        //nothing
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Rejects an invalid point, the last item and anything below dragStartPosition. Example of
        // the offsets: down (150,420), child top-left (100,400), raw (150,720) give pointerOffset
        // (50,20), rawOffsetY 300 and window y 700 minus the status bar height.
        if (!isDragging) {
            int position = pointToPosition(downX, downY);
            if (position == INVALID_POSITION || position >= getCount() - 1 || position < dragStartPosition) {
                return;
            }
            dragPosition = position;
            isDragging = true;
            dragItemView = getChildAt(dragPosition - getFirstVisiblePosition());
            pointerOffsetY = downY - dragItemView.getTop();
            pointerOffsetX = downX - dragItemView.getLeft();
            rawOffsetY = (int) (e.getRawY() - downY);
            rawOffsetX = (int) (e.getRawX() - downX);
            scrollTopEdge = getHeight() / 5;
            scrollBottomEdge = getHeight() * 4 / 5;
            // The cache is copied into a new bitmap before it is destroyed, and the copy is taken
            // before the child is hidden, so the snapshot shows the visible item.
            dragItemView.setDrawingCacheEnabled(true);
            dragBitmap = Bitmap.createBitmap(dragItemView.getDrawingCache());
            dragItemView.destroyDrawingCache();
            // Keeps a scrolling parent from stealing the following move events.
            getParent().requestDisallowInterceptTouchEvent(true);
            vibrator.vibrate(50);
            dragItemView.setVisibility(View.INVISIBLE);
            showDragView(dragBitmap, downX, downY);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * The window is neither focusable nor touchable, so touches pass through it to the grid
     * underneath.
     */
    private void showDragView(Bitmap dragBitmap, int downX, int downY) {
        windowParams = new WindowManager.LayoutParams();
        windowParams.format = PixelFormat.TRANSLUCENT;
        windowParams.gravity = Gravity.TOP | Gravity.LEFT;
        windowParams.x = downX - pointerOffsetX + rawOffsetX;
        windowParams.y = downY - pointerOffsetY + rawOffsetY - statusBarHeight;
        windowParams.alpha = 0.55f;
        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        dragView = new ImageView(getContext());
        dragView.setImageBitmap(dragBitmap);
        windowManager.addView(dragView, windowParams);
    }

    private void removeDragView() {
        if (dragView != null) {
            windowManager.removeView(dragView);
            dragView = null;
        }
    }

    private void updateDragView(int moveX, int moveY) {
        // Keeps the grip point under the finger, tries a reorder, and restarts the auto-scroll
        // check so that only one callback is pending.
        windowParams.x = moveX - pointerOffsetX + rawOffsetX;
        windowParams.y = moveY - pointerOffsetY + rawOffsetY - statusBarHeight;
        windowManager.updateViewLayout(dragView, windowParams);
        tryReorder(moveX, moveY);
        handler.removeCallbacks(autoScrollRunnable);
        handler.post(autoScrollRunnable);
    }

    private void tryReorder(int moveX, int moveY) {
        final int position = pointToPosition(moveX, moveY);
        // The target must be a real position other than the last one and other than the current
        // one, no lower than dragStartPosition, and no reorder may be running.
        if (position < getCount() - 1 && position != dragPosition && position != INVALID_POSITION && position >= dragStartPosition && canReorder) {
            canReorder = false;
            dragAdapter.reorder(dragPosition, position);
            dragAdapter.setHiddenPosition(position);
            ViewTreeObserver vto = getViewTreeObserver();
            final ViewTreeObserver observer = vto;
            // Children show the new order only after the next layout, so the animation waits for
            // the pre-draw pass. The listener removes itself to run once, and it updates
            // dragPosition after animateReorder, which needs the old value.
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    observer.removeOnPreDrawListener(this);
                    animateReorder(dragPosition, position);
                    dragPosition = position;
                    return true;
                }
            });
        }
    }

    private com.nineoldandroids.animation.AnimatorSet createTranslateAnimator(View target, float startX, float endX, float startY, float endY) {
        ObjectAnimator translateX = ObjectAnimator.ofFloat(target, "translationX", new float[]{startX, endX});
        ObjectAnimator translateY = ObjectAnimator.ofFloat(target, "translationY", new float[]{startY, endY});
        com.nineoldandroids.animation.AnimatorSet animatorSet = new com.nineoldandroids.animation.AnimatorSet();
        animatorSet.playTogether(translateX, translateY);
        return animatorSet;
    }

    private void animateReorder(int oldPosition, int newPosition) {
        // Each child between the two positions now shows its neighbour's item, so it starts at
        // that item's former slot and slides to 0. Forward example, 4 columns, 1 to 5: positions
        // 1, 2 and 4 start one width right, position 3 (last column) starts 3 widths left and one
        // row down. Backward, a first-column child starts at the previous row's last column; for
        // non-negative positions (pos+numColumns)%numColumns equals pos%numColumns.
        boolean isForward = newPosition > oldPosition;
        List<com.nineoldandroids.animation.Animator> animators = new LinkedList<>();
        if (isForward) {
            for (int pos = oldPosition; pos < newPosition; pos++) {
                View view = getChildAt(pos - getFirstVisiblePosition());
                if ((pos + 1) % numColumns == 0) {
                    animators.add(createTranslateAnimator(view, -view.getWidth() * (numColumns - 1), 0, view.getHeight(), 0));
                } else {
                    animators.add(createTranslateAnimator(view, view.getWidth(), 0, 0, 0));
                }
            }
        } else {
            for (int pos = oldPosition; pos > newPosition; pos--) {
                View view = getChildAt(pos - getFirstVisiblePosition());
                if ((pos + numColumns) % numColumns == 0) {
                    animators.add(createTranslateAnimator(view, view.getWidth() * (numColumns - 1), 0, -view.getHeight(), 0));
                } else {
                    animators.add(createTranslateAnimator(view, -view.getWidth(), 0, 0, 0));
                }
            }
        }
        com.nineoldandroids.animation.AnimatorSet animatorSet = new com.nineoldandroids.animation.AnimatorSet();
        animatorSet.playTogether(animators);
        // Reordering stays blocked for these 300 ms by the listener below.
        animatorSet.setDuration(300L);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.addListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
                canReorder = false;
            }

            @Override
            public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                canReorder = true;
            }
        });
        animatorSet.start();
    }

    private void animateDragToSlot() {
        // If the slot's child or the floating view is missing, the drag ends at once.
        View target = getChildAt(dragPosition - getFirstVisiblePosition());
        int[] position = new int[2];
        if (target != null) {
            target.getLocationOnScreen(position);
        } else {
            stopDrag();
            return;
        }
        int[] location = new int[2];
        if (dragView != null) {
            dragView.getLocationOnScreen(location);
        } else {
            stopDrag();
            return;
        }
        int deltaX = position[0] - location[0];
        int deltaY = position[1] - location[1];
        // Splits the distance into 30 px steps. Example: delta (90,-150) gives 5 steps of
        // (18,-30). A distance under 30 px gives 0 steps and ends the drag immediately.
        autoScroller.stepCount = Math.max(Math.abs(deltaX), Math.abs(deltaY)) / 30;
        if (autoScroller.stepCount <= 0) {
            stopDrag();
            return;
        }
        autoScroller.stepIndex = 0;
        autoScroller.deltaX = deltaX / autoScroller.stepCount;
        autoScroller.deltaY = deltaY / autoScroller.stepCount;
        moveDragViewBy(autoScroller.deltaX, autoScroller.deltaY);
    }

    private AutoScroller autoScroller = new AutoScroller();

    private void moveDragViewBy(int deltaX, int deltaY) {
        windowParams.x += deltaX;
        windowParams.y += deltaY;
        windowManager.updateViewLayout(dragView, windowParams);
        // Posted through the View rather than through handler, so the ACTION_UP removals in
        // dispatchTouchEvent do not cancel it.
        postDelayed(autoScroller, 10);
    }

    private void stopDrag() {
        // Shows the slot's child again, tells the adapter to hide nothing, hands touch
        // interception back to the parent and removes the floating window.
        View target = getChildAt(dragPosition - getFirstVisiblePosition());
        if (target != null) {
            target.setVisibility(View.VISIBLE);
        }
        isDragging = false;
        dragAdapter.setHiddenPosition(-1);
        getParent().requestDisallowInterceptTouchEvent(false);
        removeDragView();
    }

    private static int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        Rect frame = new Rect();
        ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        statusBarHeight = frame.top;
        if (statusBarHeight == 0) {
            try {
                Class<?> object = Class.forName("com.android.internal.R$dimen");
                Object object2 = object.newInstance();
                Field field = object.getField("status_bar_height");
                int x = Integer.parseInt(field.get(object2).toString());
                statusBarHeight = context.getResources().getDimensionPixelSize(x);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return statusBarHeight;
    }
}
