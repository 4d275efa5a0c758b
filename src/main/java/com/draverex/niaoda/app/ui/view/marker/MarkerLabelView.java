/*
 * Label drawn on the marked image: a title with a bound/unbound product icon stacked above a
 * rounded description box showing the marker's text. It keeps an origin in the parent's
 * coordinates, used by ImageMarkerView's layout, and an anchor relative to the displayed image.
 * After each measure it chooses a direction that keeps it inside the display area and writes "l"
 * or "r" back into the marker. updateAnchor moves the label and updates the marker's stored
 * offset.
 */
package com.draverex.niaoda.app.ui.view.marker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.data.model.CollocationMarker;
import com.draverex.niaoda.common.util.StringUtils;
import com.draverex.niaoda.common.view.RoundCornerTextView;

/**
 * 可标注图片上的标注View
 */
public class MarkerLabelView extends RelativeLayout {

    /**
     * 间隔
     */
    private int margin = 0;

    /**
     * 显示方向
     */
    private int direction = DIRECTION_LB;

    /**
     * 数据对象
     */
    private CollocationMarker marker;
    /**
     * 内容显示区域
     */
    private TextView titleView;
    /**
     * 文字显示区域
     */
    private TextView descriptionView;
    /**
     * 画笔
     */
    private Paint paint;

    /**
     * 图片显示宽度、高度
     */
    private int screenWidth, screenHeight;
    /**
     * 标注图片上的位置（原点）(touch point)
     */
    private Point originPoint;
    /**
     * 锚点在图片显示区域内的坐标
     */
    private Point anchorPoint;

    //region Constructor
    public MarkerLabelView(final Context context, final CollocationMarker marker, final Point originPoint, final Point anchorPoint, final int screenWidth, final int screenHeight) {
        super(context);
        this.marker = marker;
        this.originPoint = new Point(originPoint);
        this.anchorPoint = new Point(anchorPoint);
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        initViews();
    }
    //endregion

    private void initViews() {
        titleView = new TextView(getContext());
        titleView.setTextColor(getContext().getResources().getColor(R.color.content_text_color));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.content_size));
        titleView.setShadowLayer(10, 5, 5, getContext().getResources().getColor(R.color.white));
        titleView.setCompoundDrawablePadding(10);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setPadding(0, 5, 0, 5);
        addView(titleView);

        descriptionView = new RoundCornerTextView(getContext());
        descriptionView.setTextColor(getContext().getResources().getColor(R.color.white));
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.content_size));
        descriptionView.setGravity(Gravity.CENTER_VERTICAL);
        final int descriptionPadding = getContext().getResources().getDimensionPixelOffset(R.dimen.dp8);
        descriptionView.setPadding(descriptionPadding, 5, descriptionPadding, 5);
        descriptionView.setBackgroundColor(getContext().getResources().getColor(R.color.black));
        addView(descriptionView);
        refreshContent();

        // Without this, a layout never gets onDraw calls.
        setWillNotDraw(false);
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(getContext().getResources().getColor(R.color.gray));
        paint.setStrokeWidth(2);
    }

    public CollocationMarker getMarker() {
        return marker;
    }

    public void setMarker(final CollocationMarker marker) {
        this.marker = marker;
    }

    public Point getOriginPoint() {
        return originPoint;
    }

    /**
     * 移动标注
     *
     * @param originPoint 标注在图片上的位置
     * @param anchorPoint 标注在图片显示区域内的坐标
     */
    public void updateAnchor(final Point originPoint, final Point anchorPoint) {
        // Mutates the existing points in place and passes the new image-relative anchor, with the
        // display size fixed at construction, to the marker. The caller must request layout for
        // the label to move on screen.
        if (originPoint == null || anchorPoint == null) {
            return;
        }

        this.originPoint.x = originPoint.x;
        this.originPoint.y = originPoint.y;
        this.anchorPoint.x = anchorPoint.x;
        this.anchorPoint.y = anchorPoint.y;
        marker.updateOffset(anchorPoint, screenWidth, screenHeight);
    }

    /**
     * An empty SKU selects the unbound icon and text; any other value selects the bound ones.
     */
    public void refreshContent() {
        descriptionView.setText(marker.getText());
        titleView.setCompoundDrawablesWithIntrinsicBounds(StringUtils.isEmpty(marker.getSku()) ? R.mipmap.ic_unbind_product : R.mipmap.ic_bind_product, 0, 0, 0);
        titleView.setText(StringUtils.isEmpty(marker.getSku()) ? R.string.collocation_image_marker_unbound_product : R.string.collocation_image_marker_bound_product);
    }

    /**
     * These values match the numeric cases in onLayout: 0 is left-top, 1 right-top, 2 left-bottom
     * and 3 right-bottom.
     */
    public static final int DIRECTION_LT = 0, DIRECTION_RT = 1, DIRECTION_LB = 2, DIRECTION_RB = 3;

    public int getMarkerDirection() {
        return direction;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Both children are measured with no size limit, so the label is as wide as its longer
        // line. The parent's constraints are ignored.
        descriptionView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        titleView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The height is the two children stacked plus margin, and the width is the wider child
        // plus margin. With margin at 0, this is exactly the children's size.
        final int childHeight = descriptionView.getMeasuredHeight() + titleView.getMeasuredHeight() + margin;
        final int maxWidth = Math.max(descriptionView.getMeasuredWidth(), titleView.getMeasuredWidth());
        setMeasuredDimension(maxWidth + margin, childHeight);

        // Must run after setMeasuredDimension, because it reads the measured size to test whether
        // the label fits.
        chooseDirection();
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        // Stacks the title above the description in every direction. The left cases shift the
        // children right by margin, and the top cases shift them down by margin.
        switch (direction) {
            case 0: // 左上
                titleView.layout(margin, margin, margin + titleView.getMeasuredWidth(), margin + titleView.getMeasuredHeight());
                descriptionView.layout(margin, margin + titleView.getMeasuredHeight(), margin + descriptionView.getMeasuredWidth(), margin + titleView.getMeasuredHeight() + descriptionView.getMeasuredHeight());
                break;
            case 1: // 右上
                titleView.layout(0, margin, titleView.getMeasuredWidth(), margin + titleView.getMeasuredHeight());
                descriptionView.layout(0, margin + titleView.getMeasuredHeight(), descriptionView.getMeasuredWidth(), margin + titleView.getMeasuredHeight() + descriptionView.getMeasuredHeight());
                break;
            case 3: // 右下
                titleView.layout(0, 0, titleView.getMeasuredWidth(), titleView.getMeasuredHeight());
                descriptionView.layout(0, titleView.getMeasuredHeight(), descriptionView.getMeasuredWidth(), titleView.getMeasuredHeight() + descriptionView.getMeasuredHeight());
                break;
            case 2: // 左下
            default:
                titleView.layout(margin, 0, margin + titleView.getMeasuredWidth(), titleView.getMeasuredHeight());
                descriptionView.layout(margin, titleView.getMeasuredHeight(), margin + descriptionView.getMeasuredWidth(), titleView.getMeasuredHeight() + descriptionView.getMeasuredHeight());
                break;
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * If the label fits to the right of the anchor within the display width, it opens left (l),
     * otherwise right (r). It becomes top when there is not enough room above the anchor. Example:
     * anchor (700,50), label 200x80, display width 800: 900 > 800 selects the right side, and 50 -
     * 80 < 0 makes it RT.
     */
    private void chooseDirection() {
        /**
         * 重新设置方向标志，显示在图片显示范围内
         */
        final int childWidth = getMeasuredWidth();
        final int childHeight = getMeasuredHeight();
        if (childWidth + anchorPoint.x <= screenWidth) {    // 右移
            if (anchorPoint.y - childHeight < 0) {
                direction = DIRECTION_LT;
            } else {
                direction = DIRECTION_LB;
            }

            marker.setDirection("l");
        } else {    // 左移
            if (anchorPoint.y - childHeight < 0) {
                direction = DIRECTION_RT;
            } else {
                direction = DIRECTION_RB;
            }

            marker.setDirection("r");
        }
    }
}
