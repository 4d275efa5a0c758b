/*
 * A full-size overlay added to the activity's decor view. updateHole turns the target's window
 * position into a padded circle or rectangle. onDraw paints the mask around that shape, and
 * onLayout centres the guide image on it, above or below. Touches are decided on ACTION_DOWN: they
 * may dismiss the guide and, on a touchable target, fall through. dismiss removes the view and
 * then runs the dismiss listener, which is how a sequence moves on.
 */
package com.draverex.thridparty.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A guide laid over an activity: the screen is masked except a circle (or a rectangle) around the
 * target view, and a guide image is shown below or above the target. Made with {@link Builder}.
 */
public class MaterialShowcaseView extends FrameLayout {
    public static final int POSITION_BELOW = 1;
    public static final int POSITION_ABOVE = 3;

    /**
     * Same preferences file as MaterialShowcaseSequence; the fired_ and sequence_ prefixes keep
     * their keys apart.
     */
    private static final String PREFS_NAME = "material_showcaseview_prefs";
    private static final String KEY_FIRED_PREFIX = "fired_";

    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path maskPath = new Path();
    private final RectF hole = new RectF();
    private final int[] targetLocation = new int[2];
    private final int[] ownLocation = new int[2];
    private final ImageView guideView;

    private View target;
    private boolean rectangleShape;
    private int shapePadding;
    private boolean dismissOnTouch;
    private boolean dismissOnTargetTouch;
    private boolean targetTouchable;
    private int guidePosition = POSITION_BELOW;
    private long delay;
    private String showcaseId;
    private Runnable dismissListener;

    public MaterialShowcaseView(Context context) {
        super(context);
        // FrameLayout skips onDraw unless this flag is cleared, and then the mask would not be
        // drawn.
        setWillNotDraw(false);
        maskPaint.setColor(0xdd000000);
        // Default padding of 10 dp, e.g. 30 px at density 3.
        shapePadding = (int) (10 * getResources().getDisplayMetrics().density);
        guideView = new ImageView(context);
        addView(guideView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    void setDelay(long delay) {
        this.delay = delay;
    }

    void setDismissListener(Runnable dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * Adds the guide over the activity after the delay. A single-use guide that was shown before
     * is not shown again.
     *
     * @return false if it was not shown
     */
    boolean show(Activity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returning false lets a sequence skip this guide and move on.
        if (showcaseId != null && prefs.getBoolean(KEY_FIRED_PREFIX + showcaseId, false)) {
            return false;
        }
        // Attached while invisible, so it is already in the window with a position when the delay
        // ends and it appears.
        setVisibility(INVISIBLE);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        postDelayed(new Runnable() {
            @Override
            public void run() {
                setVisibility(VISIBLE);
                if (showcaseId != null) {
                    // Marked as fired only when it becomes visible, not when show() is called.
                    prefs.edit().putBoolean(KEY_FIRED_PREFIX + showcaseId, true).apply();
                }
            }
        }, delay);
        return true;
    }

    public void dismiss() {
        setVisibility(GONE);
        // The removal and the listener run in a later message, after the current touch event has
        // returned. The listener runs after the removal, so a next guide is added only once this
        // one is gone.
        post(new Runnable() {
            @Override
            public void run() {
                ViewGroup parent = (ViewGroup) getParent();
                if (parent != null) {
                    parent.removeView(MaterialShowcaseView.this);
                }
                if (dismissListener != null) {
                    dismissListener.run();
                }
            }
        });
    }

    /**
     * The highlighted area in this view's coordinates.
     */
    private void updateHole() {
        if (target == null) {
            hole.setEmpty();
            return;
        }
        // Both positions are in window coordinates, so their difference places the target in this
        // view's own coordinates.
        target.getLocationInWindow(targetLocation);
        getLocationInWindow(ownLocation);
        float left = targetLocation[0] - ownLocation[0];
        float top = targetLocation[1] - ownLocation[1];
        hole.set(left - shapePadding, top - shapePadding,
                left + target.getWidth() + shapePadding, top + target.getHeight() + shapePadding);
        if (!rectangleShape) {
            // Example: a 200x100 target at (50,300) with 30 px padding gives the padded box
            // (20,270)-(280,430), which is 260x160. Radius 130 about (150,350) then gives
            // (20,220)-(280,480).
            float radius = Math.max(hole.width(), hole.height()) / 2;
            float centerX = hole.centerX();
            float centerY = hole.centerY();
            hole.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateHole();
        int width = guideView.getMeasuredWidth();
        int height = guideView.getMeasuredHeight();
        // Centred on the hole, then clamped into the view: width 1080, guide 600 and hole centre
        // 150 give -150, which is clamped to 0.
        int x = (int) hole.centerX() - width / 2;
        x = Math.max(0, Math.min(x, getWidth() - width));
        // Any position other than POSITION_ABOVE places the guide below. With no target the hole
        // is empty at (0,0).
        int y = guidePosition == POSITION_ABOVE ? (int) hole.top - height : (int) hole.bottom;
        guideView.layout(x, y, x + width, y + height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Recomputed on every draw, so the hole follows the target if it has moved since the last
        // layout.
        updateHole();
        maskPath.reset();
        // Even-odd fill leaves the hole unpainted, because it is covered twice: once by the full
        // rectangle and once by the hole shape.
        maskPath.setFillType(Path.FillType.EVEN_ODD);
        maskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (rectangleShape) {
            maskPath.addRect(hole, Path.Direction.CW);
        } else {
            maskPath.addCircle(hole.centerX(), hole.centerY(), hole.width() / 2, Path.Direction.CW);
        }
        canvas.drawPath(maskPath, maskPaint);
    }

    /**
     * A touch on the target passes through to it when the target is touchable.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        updateHole();
        boolean onTarget = target != null && hole.contains(event.getX(), event.getY());
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (dismissOnTouch || (onTarget && dismissOnTargetTouch)) {
                dismiss();
            }
            // Returning false on the down lets the event go on to the views below, so the target
            // gets this whole gesture; otherwise the overlay takes it.
            return !(onTarget && targetTouchable);
        }
        // Events after a consumed down are consumed too, so the screen under the mask gets none of
        // them.
        return true;
    }

    public static class Builder {
        private final Activity activity;
        private final MaterialShowcaseView showcaseView;

        public Builder(Activity activity) {
            this.activity = activity;
            // The view is created at once and each setter writes straight into it, so build() and
            // show() hand out that same instance.
            this.showcaseView = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            showcaseView.target = target;
            return this;
        }

        /**
         * Highlights a rectangle around the target instead of a circle.
         */
        public Builder withRectangleShape() {
            showcaseView.rectangleShape = true;
            return this;
        }

        /**
         * Any touch dismisses the guide.
         */
        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            showcaseView.dismissOnTouch = dismissOnTouch;
            return this;
        }

        /**
         * A touch on the target dismisses the guide.
         */
        public Builder setDismissOnTargetTouch(boolean dismissOnTargetTouch) {
            showcaseView.dismissOnTargetTouch = dismissOnTargetTouch;
            return this;
        }

        /**
         * Touches on the target reach the target through the guide.
         */
        public Builder setTargetTouchable(boolean targetTouchable) {
            showcaseView.targetTouchable = targetTouchable;
            return this;
        }

        /**
         * @param position {@link #POSITION_BELOW} or {@link #POSITION_ABOVE} the target
         */
        public Builder setGuideImage(int imageRes, int position) {
            showcaseView.guideView.setImageResource(imageRes);
            showcaseView.guidePosition = position;
            return this;
        }

        /**
         * Space between the target and the edge of the highlight, in dp.
         */
        public Builder setShapePadding(int paddingDp) {
            // Converted to pixels with truncation, e.g. 12 dp at density 2.75 gives 33.
            showcaseView.shapePadding = (int) (paddingDp * activity.getResources().getDisplayMetrics().density);
            return this;
        }

        /**
         * Shows the guide only once for this id, ever.
         */
        public Builder singleUse(String showcaseId) {
            showcaseView.showcaseId = showcaseId;
            return this;
        }

        public Builder setMaskColour(int colour) {
            showcaseView.maskPaint.setColor(colour);
            return this;
        }

        public Builder setDelay(int delayMillis) {
            showcaseView.delay = delayMillis;
            return this;
        }

        /**
         * Returns the guide without showing it, because a sequence adds and shows it itself.
         */
        public MaterialShowcaseView build() {
            return showcaseView;
        }

        public MaterialShowcaseView show() {
            // The result of show is ignored, so a single-use guide already seen is returned
            // without being shown.
            showcaseView.show(activity);
            return showcaseView;
        }
    }
}
