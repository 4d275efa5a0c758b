/*
 * Lays out adapter-supplied tag views in left-aligned rows that wrap at the right padding, and
 * scrolls them vertically by shifting the attached children rather than by scrolling the view.
 * Only children near the content area are attached: child index i shows adapter position
 * firstVisiblePosition + i, and lastPosition is the position of the last child. FlowScroller turns
 * touches into deltas for scrollChildren, which offsets the children, recycles rows that leave one
 * edge and fills a row at the other. When a scroll stops, alignToEdges snaps the first or last row
 * back to the padding edge. Views pass through ViewRecycler, and an adapter change or a layout
 * with new bounds clears the children and rebuilds from position 0.
 */
package com.draverex.niaoda.common.widget.tagflowlayout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.draverex.niaoda.R;
import com.draverex.niaoda.common.widget.tagflowlayout.adapter.TagAdapterBase;

public class TagFlowLayout extends FrameLayout implements FlowScroller.TapListener {

    private boolean scrolling;
    /**
     * Adapter position of child 0. It is -1 until the first layout resets it to 0, and
     * layoutTopLines and recycleTopViews move it afterwards.
     */
    private int firstVisiblePosition = -1;
    /**
     * Adapter position of the last attached child. onLayout sets it to -1 so that the
     * pre-increment in fillBottomLines starts at 0, and it is rolled back whenever a measured view
     * is not attached.
     */
    private int lastPosition;
    /**
     * Bottom edge of the content area (measured height minus bottom padding), set in onLayout.
     * Fill and recycle decisions at the lower edge compare against it.
     */
    private int contentBottom;

    /**
     * Set by refresh so the next onLayout rebuilds the children even when the bounds are
     * unchanged, and cleared at the start of that rebuild.
     */
    private boolean needsLayout = false;

    /**
     * Gap between tags in a row and gap between rows, read from the layout attributes; each is 0
     * when absent.
     */
    private int horizontalSpacing;
    private int verticalSpacing;

    /**
     * 点击回调callback
     */
    private TagFlowLayout.OnTagClickListener onTagClickListener;
    private TagAdapterBase adapter;
    private FlowScroller flowScroller;
    private OnItemRecycledListener onItemRecycledListener;
    /**
     * scroller回调callback
     *
     * scroll2是具体平移动画
     */
    private FlowScroller.ScrollCallback scrollCallback = new FlowScroller.ScrollCallback() {
        @Override
        public void onScrollStart() {
            scrolling = true;
        }

        @Override
        public void onTouchRelease() {
        }

        @Override
        public void onScroll(int scrollDistance) {
            // Positive distances move every child down and reveal content above; negative ones
            // move them up.
            scrollChildren(scrollDistance);
        }

        @Override
        public void onScrollStop() {// 滚动结束，滚动到边界不足一个界面
            if (scrolling) {
                scrolling = false;
            }
            // Runs after every stop, including the stop of its own snap animation. Once the snap
            // has closed the gap, the following stop starts no further scroll.
            alignToEdges();
        }
    };

    private ViewRecycler recycler;

    // 当adapter notifyDataSetChanged时，refresh adapter 内容，requestLayout
    private DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            refresh(false);
        }

        @Override
        public void onInvalidated() {
            refresh(true);
        }
    };

    public TagFlowLayout(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    @SuppressLint("NewApi")
    public TagFlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    @Override
    public void onTap(float x, float y) {
        if (onTagClickListener == null || adapter == null)
            return;
        // findChildAt returns an adapter position, so subtracting firstVisiblePosition gives the
        // child index.
        int position = findChildAt(x, y);
        if (position >= 0) {
            View child = getChildAt(position - firstVisiblePosition);
            onTagClickListener.onTagClick(TagFlowLayout.this, child, position);
        }
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        flowScroller = new FlowScroller(getContext(), scrollCallback);
        flowScroller.setTapListener(TagFlowLayout.this);

        // Only the two attribute indices handled below are read, and any other index is ignored.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TagFlowLayout);
        int indexCount = a.getIndexCount();
        for (int i = 0; i < indexCount; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case 0: // 水平间距
                    horizontalSpacing = a.getDimensionPixelSize(attr, 0);
                    break;
                case 1: // 垂直间距
                    verticalSpacing = a.getDimensionPixelSize(attr, 0);
                    break;
            }
        }
        a.recycle();
    }

    /**
     * direction>0代表向上滚动
     * direction<0代表向下滚动
     *
     * if (子view已经到所有内容的上沿，无法再继续向上滚动) else
     *      子view整体向上移动规定距离
     *      if (有子view进入不可见范围，需要recycle)
     *          边移边recycle，移到最底部为止
     *      if (移动过程中上部空间可容纳新的子view，填充空间)
     *          边移边填充空间
     * 向下滚动同上
     */
    private void scrollChildren(int scrollDistance) {
        // The edge test runs before the move, so one step can overshoot. With child 0 at
        // paddingTop - 10 and a delta of +30, isAtTop is false, the children move down 30 and
        // child 0 ends at paddingTop + 20. The snap in alignToEdges later removes that 20.
        boolean direction = scrollDistance > 0;
        if (direction) {
            // Stopping the Scroller makes its next handler step see it finished and end the
            // scroll; during a drag the delta is simply not applied.
            if (isAtTop()) {
                flowScroller.stopScroll();
            } else {
                offsetChildren(scrollDistance);
                if (isBottomOutOfView()) {
                    recycleBottomViews();
                }
                fillTop();
            }
        } else {
            if (isAtBottom()) {
                flowScroller.stopScroll();
            } else {
                offsetChildren(scrollDistance);
                if (isTopOutOfView()) {
                    recycleTopViews();
                }
                fillBottom();
            }
        }
    }

    /**
     * 判断是否需要主动滚动到顶部或底部
     */
    private void alignToEdges() {
        // The top check wins: when position 0 is attached, only the top snap is tried, even if the
        // last item is attached too.
        if (firstVisiblePosition == 0) {
            scrollToTop();
        } else if (lastPosition >= adapter.getCount() - 1) {
            scrollToBottom();
        }
    }

    /**
     * 主动滚动到顶部
     */
    private void scrollToTop() {
        View view = getFirstChild();
        if (view != null) {
            // A positive gap means child 0 sits below the top padding, and smoothScrollBy(gap)
            // moves the children up by gap. For example, a top at paddingTop + 24 moves all
            // children up 24.
            int gap = view.getTop() - getPaddingTop();
            if (gap > 0) {
                flowScroller.smoothScrollBy(gap, 400);
            }
        }
    }

    /**
     * 主动滚动到底部
     */
    private void scrollToBottom() {
        View view = getLastChild();
        if (view != null) {
            // A negative gap means the last line ends above contentBottom. smoothScrollBy(gap)
            // moves the children down by -gap.
            int gap = getLastLineBottom() - contentBottom;
            if (gap < 0) {
                // For example, a last line bottom of 900 with contentBottom 1000 gives gap -100,
                // which moves the children down 100.
                flowScroller.smoothScrollBy(gap, 400);
            }
        }
    }

    /**
     * 检查子view是否到达上边界，无需继续滚动
     */
    private boolean isAtTop() {
        if (firstVisiblePosition != 0) {// 还+还剩很多item需要显示
            return false;
        }

        // firstVisiblePosition ==0
        // 已显示第0个item
        // 但是还要判断第0个item是否已经到显示范围的top
        if(getChildCount()==0){
            return true;
        }
        // Child 0 at or below the top padding counts as the top, so an overshoot blocks further
        // downward movement.
        boolean notAt0Top = getFirstChild().getTop() < getPaddingTop();
        return !notAt0Top;
    }

    /**
     * 检查子view是否到达最下边界，无需继续滚动
     */
    private boolean isAtBottom() {
        if (lastPosition < adapter.getCount() - 1) {// 还+还剩很多item需要显示
            return false;
        }
        // 已显示最后1个item
        // 但是还要判断最后1个item是否已经到显示范围的bottom
        if(getChildCount()==0){
            return true;
        }
        // The bottom counts as reached once the last line's bottom is at or above contentBottom.
        boolean notAtLastBottom = getLastLineBottom() > contentBottom;
        return !notAtLastBottom;
    }

    /**
     * 上下滚动item时，都是调用此offsetPxs
     *
     * @param offsetPxs 平移距离
     */
    private void offsetChildren(int offsetPxs) {
        // Moves the children's frames directly without a layout pass, so the bounds that the fill
        // and recycle checks read afterwards already include the offset.
        for (int index = 0; index < getChildCount(); index++) {
            getChildAt(index).offsetTopAndBottom(offsetPxs);
        }
    }

    /**
     * 向上填充空间
     */
    private void fillTop() {
        // Adds at most one row per scroll step.
        if (needsFillTop()) {
            layoutTopLines(getBottomOfNewTopLine());
        }
    }

    /**
     * 向下填充空间
     */
    private void fillBottom() {
        if (needsFillBottom()) {
            fillBottomLines(getTopOfNewBottomLine());
        }
    }

    /**
     * 判断是否需要向上填充view
     */
    private boolean needsFillTop() {
        // True when there are no children, or when the space above child 0 is larger than one row
        // gap.
        return getChildCount() == 0 || getFirstChild().getTop() > getPaddingTop() + verticalSpacing;
    }

    /**
     * 判断是否需要向下填充view
     */
    private boolean needsFillBottom() {
        View view = getLastChild();
        if (view != null) {
            // Filling starts once the last child's bottom is more than two row gaps above
            // contentBottom. For example, contentBottom 1000, gap 10 and bottom 975 give 985 <
            // 990, so a fill runs.
            int right = contentBottom - verticalSpacing;
            return (view.getBottom() + verticalSpacing < right);
        }
        return true;
    }

    private int getTopOfNewBottomLine() {
        // The next row starts one gap below the lowest child bottom rather than the last child's
        // bottom, since a row can hold tags of different heights.
        return getChildCount() == 0 ? getPaddingTop() : getLastLineBottom() + verticalSpacing;
    }

    /**
     * Takes the lowest bottom over all children. Every caller checks first that at least one child
     * is attached.
     */
    private int getLastLineBottom() {
        int maxBottom = getLastChild().getBottom();
        for (int index = 0; index < getChildCount(); index++) {
            maxBottom = Math.max(getChildAt(index).getBottom(), maxBottom);
        }
        return maxBottom;
    }

    private int getBottomOfNewTopLine() {
        // The new row is bottom-aligned one gap above child 0's top.
        return getChildCount() == 0 ? getPaddingTop() : getFirstChild().getTop() - verticalSpacing;
    }

    /**
     * 向上填充空间
     * @param bottom 填充 bottom 之上
     */
    private void layoutTopLines(int bottom) {
        // Lays out one row ending at bottom, placing tags right to left from the row's right edge.
        // Each tag is inserted at child index 0, so the children stay in adapter order.
        if (firstVisiblePosition != 0) {
            int[] lineInfo = new int[2];
            // 向上filL
            int newFirstVisiblePosition = fillLineBackward(lineInfo);
            int count = lineInfo[0];
            // The old first position is kept because the new row holds positions position - 1 down
            // to position - count.
            int position = firstVisiblePosition;
            firstVisiblePosition = newFirstVisiblePosition;
            int left = lineInfo[1];
            int maxHeight = 0;
            for (int index = 0; index < count; index++) {
                int type = adapter.getItemViewType((position - 1) - index);
                View child = addChildView(type, (position - 1) - index, false);
                int childLeft = left - child.getMeasuredWidth();
                int childTop = bottom - child.getMeasuredHeight();
                int childRight = left;
                int childBottom = bottom;
                maxHeight = Math.max(child.getMeasuredHeight(), maxHeight);
                child.layout(childLeft, childTop, childRight, childBottom);
                left = childLeft - horizontalSpacing;
                lineInfo[1] = left;
            }
        }
    }

    /**
     * 计算上方新一行可容纳的view
     * @param lineInfo lineInfo[0] 为该行view个数，lineInfo[1] 为该行右边缘
     * @return 填充后，应当显示的第一个view的position
     */
    private int fillLineBackward(int[] lineInfo) {
        int index = firstVisiblePosition;
        int childRight = getMeasuredWidth() - getPaddingRight();
        while (index > 0) {
            index--;
            int type = adapter.getItemViewType(index);
            View child = makeChildView(type, index);
            int childWidth = child.getMeasuredWidth();
            recycler.recycleView(child, type);
            childRight -= childWidth + horizontalSpacing;
            if (childRight < getPaddingLeft()) {// 当前view右侧已超出边界，child无法再添加
                // An item that overflows on its own is still kept, so a backward row holds at
                // least one item.
                if (index != firstVisiblePosition - 1) {
                    index++;
                    lineInfo[1] -= horizontalSpacing;
                } else {
                    lineInfo[0]++;
                    lineInfo[1] += childWidth;
                }
                lineInfo[1] += getPaddingLeft();
                return index;
            }
            if (lineInfo != null) {
                lineInfo[0]++;
                lineInfo[1] += childWidth + horizontalSpacing;
            }
        }

        // Reached when the walk got to position 0. The trailing gap is removed and the left
        // padding added, giving the row's right edge.
        lineInfo[1] -= horizontalSpacing;
        lineInfo[1] += getPaddingLeft();
        return index;
    }

    /**
     * 向下填充，直到填满最底缘
     * @param nextItemTop 下一个item的top位置
     */
    private void fillBottomLines(int nextItemTop) {
        int limit = contentBottom - verticalSpacing;
        int lineRight = getMeasuredWidth() - getPaddingRight();

        int nextViewLeft = getPaddingLeft();// 当前行下一个 view 的 left
        int maxHeight = 0;
        while (nextItemTop < limit) {
            lastPosition += 1;
            if (lastPosition >= adapter.getCount()) {
                lastPosition -= 1;
                break;
            }

            int type = adapter.getItemViewType(lastPosition);
            View child = makeChildView(type, lastPosition);
            int childRight = nextViewLeft + child.getMeasuredWidth();
            // The second condition places a tag wider than the row alone on its own row.
            if (childRight > lineRight && nextViewLeft != getPaddingLeft()) {
                nextItemTop += maxHeight + verticalSpacing;
                if (nextItemTop >= limit) {
                    // A row that would start at or below limit is not begun. The measured view
                    // goes back to the pool and lastPosition is rolled back, so it stays the last
                    // attached position.
                    recycler.recycleView(child, type);
                    lastPosition -= 1;
                    return;
                }
                nextViewLeft = getPaddingLeft();
                maxHeight = 0;
                childRight = nextViewLeft + child.getMeasuredWidth();
            }
            maxHeight = Math.max(child.getMeasuredHeight(), maxHeight);
            addView(child);
            // Recording the view as scrap lets resetChildren return it to the pool on the next
            // rebuild.
            recycler.addScrapView(child, type);
            child.layout(nextViewLeft, nextItemTop, childRight, nextItemTop + child.getMeasuredHeight());
            nextViewLeft = childRight + horizontalSpacing;
        }
    }

    /**
     * 将顶部不在显示边界内的都回收
     */
    private void recycleTopViews() {
        if (getChildCount() == 0) {
            return;
        }

        View topView = getFirstChild();
        // Children whose bottom is above y 0 are removed one at a time. Child 0 holds
        // firstVisiblePosition, so its view type is looked up before that position advances.
        while (topView.getBottom() < 0) {
            removeViewAt(0);
            recycler.recycleView(topView, adapter.getItemViewType(firstVisiblePosition));
            if (onItemRecycledListener != null) {
                onItemRecycledListener.onViewRecycled(topView, firstVisiblePosition);
            }
            if (getChildCount() == 0) {
                firstVisiblePosition += 1;
                return;
            } else {
                topView = getFirstChild();
                firstVisiblePosition += 1;
            }
        }
    }

    /**
     * 将底部不在显示边界内的都回收
     */
    private void recycleBottomViews() {
        View bottomView = getLastChild();
        // Needs at least one child, which isBottomOutOfView ensures. Each removed bottom child
        // holds lastPosition, which then steps back by one.
        while (bottomView.getTop() > contentBottom) {
            removeViewAt(getChildCount() - 1);
            recycler.recycleView(bottomView, adapter.getItemViewType(lastPosition));
            if (onItemRecycledListener != null) {
                onItemRecycledListener.onViewRecycled(bottomView, lastPosition);
            }
            if (getChildCount() == 0) {
                lastPosition -= 1;
                return;
            } else {
                bottomView = getLastChild();
                lastPosition -= 1;
            }
        }
    }

    /**
     * 判断是否顶部view还有部分在显示内容外
     */
    private boolean isTopOutOfView() {
        return getChildCount() == 0 || getFirstChild().getBottom() < 0;
    }

    /**
     * 判断是否底部view还有部分在显示内容外
     */
    private boolean isBottomOutOfView() {
        return getChildCount() != 0 && getLastChild().getTop() > contentBottom;
    }

    private View getFirstChild() {
        return getChildAt(0);
    }

    private View getLastChild() {
        return getChildAt(getChildCount() - 1);
    }

    private int findChildAt(float x, float y) {
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            // Edges are inclusive and the first matching child in order wins. Returns an adapter
            // position, or -1 if no child contains the point.
            if (x < child.getLeft() || x > child.getRight())
                continue;
            if (y < child.getTop() || y > child.getBottom())
                continue;
            return firstVisiblePosition + index;
        }
        return -1;
    }

    /**
     * 设置item点击callback
     */
    public void setOnTagClickListener(TagFlowLayout.OnTagClickListener onTagClickListener) {
        this.onTagClickListener = onTagClickListener;
    }

    public TagFlowLayout.OnTagClickListener getOnTagClickListener() {
        return onTagClickListener;
    }

    /**
     * 设置tag item adapter
     */
    public void setAdapter(TagAdapterBase adapter) {
        // The recycler belongs to the adapter because it is sized by and keyed on that adapter's
        // view types. With a null adapter the recycler stays null, and onLayout returns after
        // setting contentBottom.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(adapterObserver);
        }
        this.adapter = adapter;
        if (recycler != null) {
            recycler.clearActiveViews();
            recycler = null;
        }
        if (this.adapter != null) {
            this.adapter.registerDataSetObserver(adapterObserver);
            recycler = new ViewRecycler(this.adapter.getViewTypeCount());
        }

        refresh(true);
    }

    public TagAdapterBase getAdapter() {
        return adapter;
    }

    /**
     * 宽或高未指定时按第一个item的尺寸计算；
     * 高度为 AT_MOST 时按内容高度收缩
     */
    @Override
    @SuppressLint("DrawAllocation")
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);

        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        int desiredWidth = 0;
        int desiredHeight = 0;

        int count = adapter != null ? adapter.getCount() : 0;
        // Item 0 is measured only when a dimension is unspecified. A pooled or new view is used,
        // then placed in the pool.
        if (count > 0 && (widthMode == View.MeasureSpec.UNSPECIFIED || heightMode == View.MeasureSpec.UNSPECIFIED)) {
            int type = adapter.getItemViewType(0);
            View child = recycler.obtainView(type);
            if (child == null) {
                child = adapter.getView(0, null, TagFlowLayout.this);
            }

            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            desiredWidth = child.getMeasuredWidth();
            desiredHeight = child.getMeasuredHeight();
            recycler.recycleView(child, adapter.getItemViewType(0));
        }

        if (widthMode == View.MeasureSpec.UNSPECIFIED) {
            width = desiredWidth + getPaddingLeft() + getPaddingRight();
        }
        if (heightMode == View.MeasureSpec.UNSPECIFIED) {
            height = desiredHeight + getPaddingBottom() + getPaddingTop();
        }

        // measureLine reads getMeasuredWidth, so the width is stored before computeContentHeight
        // runs. Example: AT_MOST 800 with padding 20 on each side and rows totalling 300 gives
        // 340, which replaces 800.
        if (heightMode == View.MeasureSpec.AT_MOST) {
            int maxHeight = height - getPaddingBottom() - getPaddingTop();
            setMeasuredDimension(width, height);
            int contentHeight = getPaddingBottom() + getPaddingTop() + computeContentHeight(maxHeight);
            if (contentHeight <= height) {
                height = contentHeight;
            }
        }

        setMeasuredDimension(width, height);
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Offsetting children during a scroll never comes through here. A pass with the same
        // bounds and no refresh keeps the current children and scroll offset.
        if (!changed && !needsLayout)
            return;

        needsLayout = false;
        left = getPaddingLeft();
        top = getPaddingTop();
        right = right - getPaddingRight();
        bottom = bottom - getPaddingBottom();

        // Set before the early return so that the edge checks have a value even when there are no
        // items.
        contentBottom = getMeasuredHeight() - getPaddingBottom();

        if(adapter==null || adapter.getCount()<=0){
            super.onLayout(changed,left,top,right,bottom);
            return;
        }

        if(getChildCount()>0){
            resetChildren();
        }
        // Each rebuild starts again at position 0 with the first row at the top padding, so the
        // previous scroll offset is not kept.
        lastPosition=-1;
        firstVisiblePosition = 0;
        fillBottomLines(top);
    }

    /**
     * Sums the row heights with one gap after each row, and returns maxHeight as soon as the
     * running total reaches it. Example: rows of 40 and 50 with gap 10 give totals 50 then 110,
     * and removing the trailing gap leaves 100.
     */
    private int computeContentHeight(int maxHeight) {

        if (adapter == null) {
            return getPaddingTop() + getPaddingBottom();
        }

        int[] lineInfo = new int[1];
        int totalHeight = 0;
        for (int index = 0; index < adapter.getCount(); ) {
            lineInfo[0] = index;
            int lineSize = measureLine(lineInfo);
            totalHeight += lineSize + verticalSpacing;
            if (totalHeight >= maxHeight) {
                return maxHeight;
            }
            index = lineInfo[0];
        }

        totalHeight -= verticalSpacing;
        return totalHeight;
    }

    /**
     * 测量从 lineInfo[0] 开始的一行
     * @param lineInfo 测量后 lineInfo[0] 为下一行第一个view的position
     * @return 该行高度
     */
    private int measureLine(int[] lineInfo) {
        int maxHeight = 0;
        int left = getPaddingLeft();
        int right = getMeasuredWidth() - getPaddingRight();
        for (int index = lineInfo[0]; index < adapter.getCount(); index++) {
            int type = adapter.getItemViewType(index);
            View child = makeChildView(type, index);
            int childRight = left + child.getMeasuredWidth();
            maxHeight = Math.max(child.getMeasuredHeight(), maxHeight);
            if (childRight > right && left != getPaddingLeft()) {
                return maxHeight;
            }
            left += child.getMeasuredWidth() + horizontalSpacing;
            recycler.recycleView(child, type);
            lineInfo[0] += 1;
        }

        return maxHeight;
    }

    /**
     * 向index position 插入新view
     *
     * bottom为true时，添加到最底部 position为index
     * 否则添加到顶部
     */
    private View addChildView(int type, int index, boolean bottom) {
        View child = makeChildView(type, index);
        if (bottom) {
            addView(child);
        } else {
            addView(child, 0);
        }
        recycler.addScrapView(child, type);
        return child;
    }

    /**
     * @return 测量后的view
     */
    private View makeChildView(int type, int index) {
        // The pooled view, or null when there is none, is passed as the reuse candidate. Measuring
        // unconstrained gives each tag its natural size, which is not clamped to the row width.
        View child = adapter.getView(index, recycler.obtainView(type), TagFlowLayout.this);
        child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return child;
    }

    private void resetChildren() {
        // Every view recorded as attached goes back to the pool, so the rebuild that follows can
        // hand them to the adapter for reuse.
        if (getChildCount() != 0) {
            removeAllViews();
            if (recycler != null) {
                recycler.moveScrapToActive();
            }
        }
    }

    /**
     * 将 onTouch 全都交给 flowScroller.handleTouch
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ViewParent parent = getParent();
        if (parent != null) {
            // Passing false leaves the parent free to intercept. handleTouch always returns true,
            // so this view keeps any gesture it receives.
            parent.requestDisallowInterceptTouchEvent(false);
        }
        return flowScroller.handleTouch(event);
    }

    @Override
    protected TagLayoutParams generateDefaultLayoutParams() {
        return new TagLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, horizontalSpacing, verticalSpacing);
    }

    private void refresh(boolean clearViews) {
        // true drops the pool, as happens when the data is invalidated or the adapter is replaced.
        if (clearViews && recycler != null) {
            recycler.clearActiveViews();
        }

        needsLayout = true;
        resetChildren();
        requestLayout();
    }

    public int getFirstVisiblePosition() {
        return firstVisiblePosition;
    }

    /**
     * Only stores the value; the next rebuilding layout resets it to 0.
     */
    public void setFirstVisiblePosition(int firstVisiblePosition) {
        this.firstVisiblePosition = firstVisiblePosition;
    }

    public void setOnItmViewRecycledListener(OnItemRecycledListener onItemRecycledListener) {
        this.onItemRecycledListener = onItemRecycledListener;
    }

    /**
     * Default params for added children, carrying the layout's spacing values.
     */
    public static class TagLayoutParams extends FrameLayout.LayoutParams {
        public int horizontalSpacing;
        public int verticalSpacing;

        public TagLayoutParams(int width, int height, int horizontalSpacing, int verticalSpacing) {
            super(width, height);
            this.horizontalSpacing = horizontalSpacing;
            this.verticalSpacing = verticalSpacing;
        }
    }

    public interface OnTagClickListener {
        void onTagClick(TagFlowLayout parent, View view, int position);
    }

    public interface OnItemRecycledListener {
        void onViewRecycled(View view, int position);
    }
}
