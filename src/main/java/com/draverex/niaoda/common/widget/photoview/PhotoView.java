/*
 * A zoomable picture: the drawn matrix is baseMatrix, which fits the drawable centred in the
 * padded view, followed by zoomMatrix, which holds the user's scale and offset. The scale detector
 * and gesture detector edit zoomMatrix, and every edit ends in keepInBounds, which corrects the
 * offset and pushes the product to setImageMatrix. Changing the drawable or the view size rebuilds
 * baseMatrix and clears zoomMatrix through resetZoom, but only after enable() has switched on
 * matrix scaling. Touches tell the parent whether it may steal the drag, depending on the zoom and
 * on whether an edge is reached.
 */
package com.draverex.niaoda.common.widget.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView whose picture can be zoomed once {@link #enable()} was called: pinch or double tap
 * to zoom, drag to move the zoomed picture. The picture always fits the view at first, and a
 * single tap counts as a click. While the picture is zoomed the parent (e.g. a ViewPager) gets
 * the drag only once the picture's edge is reached.
 */
public class PhotoView extends ImageView {
    /**
     * Bounds on zoomMatrix's scale, relative to the fitted picture; the pinch keeps the scale
     * between 1 and this value.
     */
    private static final float MAX_SCALE = 3f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    /** Fits the picture into the view. */
    private final Matrix baseMatrix = new Matrix();
    /** The user's zoom and drag on top of the fitted picture. */
    private final Matrix zoomMatrix = new Matrix();
    /**
     * Scratch objects reused on every gesture event; getDisplayRect returns the shared
     * displayRect, so its values change on the next call.
     */
    private final Matrix drawMatrix = new Matrix();
    private final RectF displayRect = new RectF();
    private final float[] matrixValues = new float[9];
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private boolean zoomEnabled;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The requested factor is recomputed against the clamped target, e.g. scale 2.5
                // and factor 1.5 give 3.75, clamped to 3, so the factor applied becomes 1.2.
                float scale = getScale();
                float factor = detector.getScaleFactor();
                float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
                factor = target / scale;
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInBounds();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event makes GestureDetector report the taps and scrolls that
                // follow.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Confirmed only after the double-tap timeout passes without a second tap, so a
                // double tap never also clicks.
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles: a zoomed picture returns to the fitted view; a fitted one doubles
                // around the tapped point.
                if (getScale() > 1f) {
                    zoomMatrix.reset();
                } else {
                    zoomMatrix.postScale(DOUBLE_TAP_SCALE, DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                keepInBounds();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At scale 1 the picture can't move, and onTouchEvent left the parent free to
                // intercept, so the parent handles the drag.
                if (getScale() <= 1f || scaleDetector.isInProgress()) {
                    return false;
                }
                RectF rect = getDisplayRect();
                // A negative distanceX means the finger moves right; if the left edge already sits
                // at 0 the picture can't go further that way, and likewise for the right edge.
                boolean atEdge = (distanceX < 0 && rect.left >= 0)
                        || (distanceX > 0 && rect.right <= getWidth() - getPaddingLeft() - getPaddingRight());
                ViewParent parent = getParent();
                // Only a mostly horizontal drag past an edge lets the parent intercept again, so a
                // pager can turn the page after the picture is panned to its side.
                if (parent != null && atEdge && Math.abs(distanceX) > Math.abs(distanceY)) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                keepInBounds();
                return true;
            }
        });
    }

    /**
     * Lets the picture be zoomed and moved.
     */
    public void enable() {
        zoomEnabled = true;
        setScaleType(ScaleType.MATRIX);
        resetZoom();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!zoomEnabled) {
            return super.onTouchEvent(event);
        }
        ViewParent parent = getParent();
        if (parent != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Each new gesture decides afresh: a zoomed picture blocks the parent from
            // intercepting, a fitted one leaves it free.
            parent.requestDisallowInterceptTouchEvent(getScale() > 1f);
        }
        // Both detectors see every event, and returning true keeps the whole stream coming to this
        // view.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private float getScale() {
        zoomMatrix.getValues(matrixValues);
        // zoomMatrix only ever gets uniform scales and translations, so its X scale is the zoom
        // factor.
        return matrixValues[Matrix.MSCALE_X];
    }

    /**
     * Returns before zoom is enabled, so the ImageView's own drawable handling stays as it is
     * until enable() runs.
     */
    private void resetZoom() {
        if (!zoomEnabled) {
            return;
        }
        zoomMatrix.reset();
        baseMatrix.reset();
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // With no drawable or no size yet, baseMatrix stays identity; onSizeChanged calls this
        // again once the view is measured.
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && viewWidth > 0 && viewHeight > 0) {
            RectF source = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF target = new RectF(0, 0, viewWidth, viewHeight);
            // For example, a 1000x500 drawable in a 500x500 view scales by 0.5 to 500x250 and is
            // offset 125 down.
            baseMatrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    /**
     * Centres the picture where it is smaller than the view and keeps its edges at the view's
     * edges where it is larger.
     */
    private void keepInBounds() {
        RectF rect = getDisplayRect();
        float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float dx = 0;
        float dy = 0;
        if (rect.width() <= viewWidth) {
            // A picture narrower than the view is centred, e.g. width 300 in 500 with left at 50
            // gives dx = 100 - 50 = 50.
            dx = (viewWidth - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < viewWidth) {
            dx = viewWidth - rect.right;
        }
        if (rect.height() <= viewHeight) {
            dy = (viewHeight - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < viewHeight) {
            dy = viewHeight - rect.bottom;
        }
        // The correction is post-applied, so it moves the picture in view coordinates whatever the
        // zoom is.
        zoomMatrix.postTranslate(dx, dy);
        applyMatrix();
    }

    private RectF getDisplayRect() {
        // The same base-then-zoom product as applyMatrix, so the rectangle matches what is drawn.
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        Drawable drawable = getDrawable();
        if (drawable == null) {
            displayRect.setEmpty();
        } else {
            displayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawMatrix.mapRect(displayRect);
        }
        return displayRect;
    }

    private void applyMatrix() {
        // Base first, then zoom: zoomMatrix acts in view coordinates, which is why gesture focus
        // points can be passed to it directly.
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        setImageMatrix(drawMatrix);
    }
}
