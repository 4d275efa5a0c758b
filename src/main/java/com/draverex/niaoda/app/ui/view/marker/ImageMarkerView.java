/*
 * Displays an image, optionally loaded from a URL with a progress spinner, and lets the user tap
 * it and place, select and drag MarkerLabelView labels on top of it. Touches go through a
 * GestureDetector: onDown selects the label under the finger, a single tap reports either that
 * label's marker or the tapped image position, and a scroll drags the selected label. Tap
 * positions are converted from this view's coordinates into coordinates relative to the displayed
 * image using MarkerImageView's display size. The markerViews list mirrors the label children so
 * that layout and hit testing can iterate them.
 */
package com.draverex.niaoda.app.ui.view.marker;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.draverex.niaoda.R;
import com.draverex.niaoda.app.data.model.CollocationMarker;
import com.draverex.niaoda.common.util.AppUtil;

import java.util.LinkedList;

/**
 * 可标注的图片
 */
public class ImageMarkerView extends RelativeLayout implements GestureDetector.OnGestureListener {

    /**
     * Fills this view and is centered with FIT_CENTER; computeMarkerPosition relies on that
     * centering when it subtracts the letterbox gap.
     */
    private MarkerImageView markerImage;
    private ProgressBar loadingProgress;

    /**
     * Label children in the order they were added; findMarkerAt returns the first hit in this
     * order, and onLayout positions every entry.
     */
    private LinkedList<MarkerLabelView> markerViews;
    private OnImagePositionClickListener imagePositionListener;
    private OnMarkerClickListener markerClickListener;

    private GestureDetector gestureDetector;
    /**
     * Label picked by onDown; it decides whether a tap reports a marker or an image position, and
     * whether a scroll drags. It is cleared on finger up or cancel and whenever a marker is added.
     */
    private MarkerLabelView selectedMarkerView = null;
    /**
     * Shared scratch points reused by every gesture callback. MarkerLabelView copies the points in
     * its constructor and copies their fields in updateAnchor, so reusing them later does not move
     * existing labels.
     */
    private Point touchPoint = new Point();
    private Point markerPoint = new Point();

    //region Constructor
    public ImageMarkerView(final Context context) {
        this(context, null);
    }

    public ImageMarkerView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageMarkerView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(attrs, defStyleAttr);
    }
    //endregion

    private void initViews(final AttributeSet attrs, final int defStyleAttr) {
        // The list must exist before any addView call, because the three-argument addView override
        // appends to it.
        markerViews = new LinkedList<>();

        final LayoutParams imageLp;

        markerImage = new MarkerImageView(getContext());
        imageLp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageLp.addRule(CENTER_IN_PARENT, TRUE);
        markerImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Calls super directly so that the image and spinner bypass the overrides below, which
        // accept only MarkerLabelView children and would reject these views.
        super.addView(markerImage, -1, imageLp);

        loadingProgress = new ProgressBar(getContext());
        LayoutParams progressLp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressLp.addRule(CENTER_IN_PARENT, TRUE);
        loadingProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_bar));
        loadingProgress.setVisibility(GONE);
        // Index 1 keeps the spinner above the image, which sits at index 0.
        super.addView(loadingProgress, 1, progressLp);

        gestureDetector = new GestureDetector(getContext(), this);
    }

    public void setImageSrc(final int resourceId) {
        markerImage.setImageResource(resourceId);
    }

    /**
     * Shows the spinner, then lets Glide load the URL into the image. Both listener outcomes hide
     * the spinner and return false, so Glide still performs its default handling of the loaded or
     * failed resource.
     */
    public void setImageSrc(final String url) {
        loadingProgress.setVisibility(VISIBLE);
        Glide.with(getContext())
                .load(url)
                .listener(new RequestListener() {
                    @Override
                    public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                        return handleLoadException(e, (String) model, target, isFirstResource);
                    }

                    @Override
                    public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return hideProgressOnReady((GlideDrawable) resource, (String) model, target, isFromMemoryCache, isFirstResource);
                    }

                    public boolean handleLoadException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        loadingProgress.setVisibility(GONE);
                        return false;
                    }

                    public boolean hideProgressOnReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        loadingProgress.setVisibility(GONE);
                        return false;
                    }
                })
                .into(markerImage);
    }

    public void setOnClickImagePositionListener(final OnImagePositionClickListener l) {
        this.imagePositionListener = l;
    }

    public void setOnClickMarkerListener(final OnMarkerClickListener l) {
        this.markerClickListener = l;
    }

    /**
     * Creates a label for marker at originPoint, which is in this view's coordinates, and adds it
     * as a child. The anchor is the image-relative position from computeMarkerPosition. The
     * display size passed in is whatever MarkerImageView measured on its last draw, which is 0
     * before the image is first drawn. Null arguments are ignored.
     */
    public void addMarker(final CollocationMarker marker, final Point originPoint) {
        if (marker == null || originPoint == null) {
            return;
        }

        // Clears any selection so that a gesture still in progress cannot drag a label or report a
        // marker through the old reference.
        selectedMarkerView = null;
        computeMarkerPosition(originPoint, markerPoint);

        MarkerLabelView markerView4Add = new MarkerLabelView(getContext(), marker, originPoint, markerPoint, markerImage.getDisplayWidth(), markerImage.getDisplayHeight());
        addView(markerView4Add);
    }

    /**
     * Finds the first label whose marker equals the given one, stores the new object in that label
     * and re-renders its text and icon. Nothing happens when there are no labels or no label
     * matches.
     */
    public void updateMarker(final CollocationMarker marker) {
        if (marker == null || AppUtil.isEmpty(markerViews)) {
            return;
        }

        for (final MarkerLabelView markerView : markerViews) {
            if (marker.equals(markerView.getMarker())) {
                markerView.setMarker(marker);
                markerView.refreshContent();
                break;
            }
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        // RelativeLayout positions the children first. Labels are then repositioned by their own
        // origin point, which overrides wherever RelativeLayout placed them.
        super.onLayout(changed, l, t, r, b);

        for (final MarkerLabelView markerView : markerViews) {
            layoutMarker(markerView);
        }
    }

    /**
     * In every direction the label's bottom edge sits at the origin's y. For RT and RB the label
     * extends left of the origin, otherwise right. Example: origin (300,400) and a 200x80 label in
     * RB gives left 100, top 320, right 300, bottom 400.
     */
    private void layoutMarker(final MarkerLabelView markerView) {
        final Point originPoint = markerView.getOriginPoint();
        switch (markerView.getMarkerDirection()) {
            case MarkerLabelView.DIRECTION_RT:
            case MarkerLabelView.DIRECTION_RB:
                markerView.layout(
                        originPoint.x - markerView.getMeasuredWidth(),
                        originPoint.y - markerView.getMeasuredHeight(),
                        originPoint.x,
                        originPoint.y
                );
                break;
            case MarkerLabelView.DIRECTION_LT:
            case MarkerLabelView.DIRECTION_LB:
            default:
                markerView.layout(
                        originPoint.x,
                        originPoint.y - markerView.getMeasuredHeight(),
                        originPoint.x + markerView.getMeasuredWidth(),
                        originPoint.y
                );
                break;
        }
    }

    @Override
    public void addView(final View child) {
        if (!(child instanceof MarkerLabelView)) {
            throw new IllegalArgumentException("Only support marker view");
        }
        this.addView(child, -1);
    }

    @Override
    public void addView(final View child, final int index) {
        if (!(child instanceof MarkerLabelView)) {
            throw new IllegalArgumentException("Only support marker view");
        }
        super.addView(child, index);
    }

    @Override
    public void addView(final View child, final ViewGroup.LayoutParams params) {
        if (!(child instanceof MarkerLabelView)) {
            throw new IllegalArgumentException("Only support marker view");
        }
        this.addView(child, -1, params);
    }

    @Override
    public void addView(final View child, final int width, final int height) {
        if (!(child instanceof MarkerLabelView)) {
            throw new IllegalArgumentException("Only support marker view");
        }
        super.addView(child, width, height);
    }

    /**
     * The only addView override that records the child in markerViews, so every label tracked for
     * layout and hit testing must pass through this form.
     */
    @Override
    public void addView(final View child, final int index, final ViewGroup.LayoutParams params) {
        if (!(child instanceof MarkerLabelView)) {
            throw new IllegalArgumentException("Only support marker view");
        }
        super.addView(child, index, params);
        markerViews.add((MarkerLabelView) child);
    }

    /**
     * Keeps markerViews in step with the children so that onLayout and findMarkerAt never touch a
     * detached label.
     */
    @Override
    public void removeView(final View view) {
        super.removeView(view);
        if (view instanceof MarkerLabelView) {
            markerViews.remove(view);
        }
    }

    @Override
    public void removeAllViewsInLayout() {
        super.removeAllViewsInLayout();
        markerViews.clear();
    }

    /**
     * Called on a single tap. If onDown selected a label, only the marker listener is told and the
     * image position is not reported. Otherwise the tap is converted to image coordinates and sent
     * to the position listener together with the current display size.
     */
    private void onMarkerTapped(final Point touchPoint) {
        if (selectedMarkerView != null) {
            if (markerClickListener != null) {
                markerClickListener.onMarkerClicked(this, selectedMarkerView.getMarker());
            }
            // 已有点击状态时，不能操作坐标
            return;
        }

        if (imagePositionListener != null) {
            computeMarkerPosition(touchPoint, markerPoint);
            imagePositionListener.onImagePositionClicked(
                    this,
                    touchPoint,
                    markerPoint,
                    markerImage.getDisplayWidth(),
                    markerImage.getDisplayHeight()
            );
        }
    }

    /**
     * Converts a point in this view's coordinates into coordinates relative to the centered image
     * by subtracting half of the unused space on each axis. Example: view width 1080, display
     * width 800 gives a gap of 280, half 140, so touch x 500 becomes 360. When the image is at
     * least as large as the view, the value is left unchanged. The unsigned shift halves a
     * difference that the guard keeps positive.
     */
    public void computeMarkerPosition(final Point touchPoint, final Point positionPoint) {
        if (getMeasuredWidth() > markerImage.getDisplayWidth()) {
            positionPoint.x = touchPoint.x - ((getMeasuredWidth() - markerImage.getDisplayWidth()) >>> 1);
        } else {
            positionPoint.x = touchPoint.x;
        }

        if (getMeasuredHeight() > markerImage.getDisplayHeight()) {
            positionPoint.y = touchPoint.y - ((getMeasuredHeight() - markerImage.getDisplayHeight()) >>> 1);
        } else {
            positionPoint.y = touchPoint.y;
        }
    }

    /**
     * Returns the first label, in insertion order, whose current bounds strictly contain the event
     * point, or null.
     */
    private MarkerLabelView findMarkerAt(final MotionEvent event) {
        if (AppUtil.isEmpty(markerViews)) {
            return null;
        }

        for (final MarkerLabelView markerView : markerViews) {
            if (isMarkerHit(markerView, event, markerView.getOriginPoint())) {
                return markerView;
            }
        }

        return null;
    }

    /**
     * Compares against the label's laid-out edges in this view's coordinates; the point parameter
     * is not used, and a touch exactly on an edge is a miss.
     */
    private boolean isMarkerHit(final MarkerLabelView marker, final MotionEvent event, final Point markerPoint) {
        return marker.getLeft() < event.getX()
                && marker.getRight() > event.getX()
                && marker.getTop() < event.getY()
                && marker.getBottom() > event.getY();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // The detector handles the event first, and the base class handles it only when the
        // detector declines.
        boolean isConsume = true;
        if (!gestureDetector.onTouchEvent(event)) {
            isConsume = super.onTouchEvent(event);
        }

        // 手指抬起、手势取消 -> 去除选中状态
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            selectedMarkerView = null;
        }
        return isConsume;
    }

    /**
     * Returning true only when the touch lands on the displayed image is what lets the later tap
     * and scroll callbacks fire for this gesture. Touches in the letterbox area are passed on, and
     * the label under the finger, if any, becomes the selection.
     */
    @Override
    public boolean onDown(final MotionEvent event) {
        boolean isConsume = false;
        // 判断点击是否落到图片上
        if (markerImage.isPointInImage((int) event.getX(), (int) event.getY())) {
            touchPoint.x = (int) event.getX();
            touchPoint.y = (int) event.getY();

            selectedMarkerView = findMarkerAt(event);
            isConsume = true;
        }
        return isConsume;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        //ignore
    }

    /**
     * Records the up position and dispatches the tap. It always consumes the event.
     */
    @Override
    public boolean onSingleTapUp(final MotionEvent event) {
        touchPoint.x = (int) event.getX();
        touchPoint.y = (int) event.getY();

        onMarkerTapped(touchPoint);
        return true;
    }

    /**
     * Drags the selected label while the finger stays on the image. It moves the label's origin to
     * the finger, recomputes the image-relative anchor, updates the marker's offset through
     * updateAnchor, and requests layout so that onLayout places the label at the new origin. Moves
     * that go off the image are ignored, leaving the label at its last valid spot.
     */
    @Override
    public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
        // 没有选中的标注或者当前触点不在图片上时不允许拖动
        boolean isConsume = false;
        if (selectedMarkerView != null && markerImage.isPointInImage((int) e2.getX(), (int) e2.getY())) {
            touchPoint.x = (int) e2.getX();
            touchPoint.y = (int) e2.getY();

            computeMarkerPosition(touchPoint, markerPoint);
            selectedMarkerView.updateAnchor(touchPoint, markerPoint);

            requestLayout();
            isConsume = true;
        }
        return isConsume;
    }

    @Override
    public void onLongPress(final MotionEvent e) {
        //ignore
    }

    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        return false;  // 不消耗， 在 onScroll 中消耗
    }

    /**
     * 图片标注被点击
     */
    public interface OnMarkerClickListener {
        void onMarkerClicked(ImageMarkerView imageView, CollocationMarker marker);
    }

    /**
     * 图片被点击
     */
    public interface OnImagePositionClickListener {
        void onImagePositionClicked(ImageMarkerView imageView, Point touchPoint, Point convertPoint, int displayWidth, int displayHeight);
    }
}
