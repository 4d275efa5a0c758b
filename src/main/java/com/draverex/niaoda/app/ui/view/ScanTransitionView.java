/*
 * Draws two vertical bars that sweep in from the left and right edges to the middle and back out,
 * greying the area between each edge and its bar. An ObjectAnimator drives the motion by setting
 * the "position" property through setPosition. startTransition animates position from 0 to width/2
 * and back to 0. onAnimationUpdate watches for the bars coming within 16 px of the centre,
 * notifies the OnMeetListener and, if pauseOnMeet is set, freezes the bars there. The met and
 * resumed flags let that pause happen at most once per transition, and resumeTransition or
 * delayResume then lets the bars return.
 */
package com.draverex.niaoda.app.ui.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.draverex.niaoda.R;
import com.draverex.niaoda.common.log.Logger;

public class ScanTransitionView extends View implements ValueAnimator.AnimatorUpdateListener {
  private ObjectAnimator animator;
  /**
   * Offset of the left bar from the left edge and of the right bar from the right edge; it is also
   * the width of each grey mask.
   */
  private int position = 0;
  private Paint fillPaint;
  private Paint maskPaint;
  private RectF rect;
  private boolean pauseOnMeet = false;
  private OnMeetListener onMeetListener;
  private boolean resumed = false;
  private boolean met = false;
  /**
   * Animation length in ms; duration / 2 is where the symmetric 0 → w/2 → 0 values peak, because
   * the accelerate-decelerate curve maps fraction 0.5 to 0.5.
   */
  private int duration = 800;

  private int fillColor;
  private int maskColor;

  public ScanTransitionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    // Index 0 is the bar colour and index 1 the mask colour; each falls back to an app colour
    // resource.
    TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ScanTransitionView);
    fillColor = ta.getColor(0, context.getResources().getColor(R.color.jiayuColor));
    maskColor = ta.getColor(1, context.getResources().getColor(R.color.gray_transparent));

    // Runs after both colours are read, because init copies them into the paints.
    init();
  }

  public ScanTransitionView(Context context) {
    this(context, null);
  }

  public ScanTransitionView(Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  private void init() {
    animator = new ObjectAnimator();
    // The animator finds setPosition by this property name, so that public setter must keep its
    // name and int parameter.
    animator.setPropertyName("position");
    animator.setTarget(this);
    animator.setDuration(duration);
    animator.setInterpolator(new AccelerateDecelerateInterpolator());
    animator.addUpdateListener(this);

    fillPaint = new Paint();
    fillPaint.setColor(fillColor);
    fillPaint.setStyle(Paint.Style.FILL);
    fillPaint.setAntiAlias(true);

    maskPaint = new Paint();
    maskPaint.setColor(maskColor);
    maskPaint.setStyle(Paint.Style.FILL);
    maskPaint.setAntiAlias(true);

    rect = new RectF();
    setClickable(false);
  }

  public void setPosition(int position) {
    this.position = position;
    // postInvalidate rather than invalidate, so position can be set from any thread.
    postInvalidate();
  }

  public void setPauseWhenMeet(boolean pause) {
    this.pauseOnMeet = pause;
  }

  public void setOnMeetListener(OnMeetListener l) {
    onMeetListener = l;
  }

  public void addAnimatorListener(Animator.AnimatorListener l) {
    animator.addListener(l);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    drawScanLine(canvas);
    drawMask(canvas);
  }

  @Override
  public void onAnimationUpdate(ValueAnimator animation) {
    // The value is an int because startTransition supplies it with setIntValues.
    int value = (int) animation.getAnimatedValue();
    Logger.error("ffffff:" + value);
    // With a width of 1080 the centre is 540: a value of 530 (10 px away) counts as meeting and
    // 520 does not; while met is false the listener can fire on several consecutive frames.
    if (Math.abs(getWidth() / 2 - value) < 16 && !met) {
      Logger.error("ffffff:" + value + "  pause:" + position);
      if (pauseOnMeet) {
        pauseAtMeet();
      }

      if (onMeetListener != null) {
        onMeetListener.onMeet();
      }
    }
  }

  /**
   * Freezes at the midpoint once. On API 19+ pause keeps the run so resume continues from it;
   * older versions cancel, and resumeTransition restarts and seeks. Seeking to duration / 2 and
   * setting position to width / 2 snap the bars exactly onto the centre.
   */
  private void pauseAtMeet() {
    if (!resumed && !met) {
      met = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        animator.pause();
      } else {
        animator.cancel();
      }
      animator.setCurrentPlayTime(duration / 2);
      position = getWidth() / 2;
    }
  }

  @Override
  protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    // Any visibility change puts the bars back at the edges; nothing is redrawn here, so the
    // change shows on the next draw.
    position = 0;
  }

  public void startTransition() {
    // Cancels a run in progress so the flag reset below applies to a fresh run.
    if (animator.isRunning()) {
      animator.cancel();
    }

    resumed = false;
    met = false;

    setBackgroundResource(R.drawable.bg_scan_transit);
    // Needs a laid-out view: before layout getWidth() is 0 and the values become 0, 0, 0.
    animator.setIntValues(0, getWidth() / 2, 0);
    animator.start();
  }

  /**
   * Forces the midpoint pause if the bars have not met yet, then resumes after delayTime ms on the
   * view's message queue.
   */
  public void delayResume(long delayTime) {
    Logger.error("fffffffff:resumeTransitionDelay");
    if (!met)
      pauseAtMeet();

    postDelayed(new Runnable() {
      @Override
      public void run() {
        resumeTransition();
      }
    }, delayTime);
  }

  public void resumeTransition() {
    Logger.error("fffffffff:resumeTransition");
    setBackgroundResource(R.color.transparent);
    // Setting resumed keeps later frames near the centre from pausing again.
    resumed = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      animator.resume();
    } else {
      // Without pause/resume support the animation restarts from the beginning and jumps to its
      // midpoint.
      animator.start();
      animator.setCurrentPlayTime(duration / 2);
    }
  }

  private void drawScanLine(Canvas c) {
    // Each bar is 12 px wide and the right bar mirrors the left: width 1080 and position 100 give
    // 100..112 and 968..980.
    rect.set(position, 0, position + 12, getHeight());
    c.drawRoundRect(rect, 0, 0, fillPaint);
    rect.set(getWidth() - position - 12, 0, getWidth() - position, getHeight());
    c.drawRoundRect(rect, 0, 0, fillPaint);
  }

  private void drawMask(Canvas c) {
    // Each mask ends where its bar begins, so the bars stay in full colour.
    rect.set(0, 0, position, getHeight());
    c.drawRoundRect(rect, 0, 0, maskPaint);
    rect.set(getWidth() - position, 0, getWidth(), getHeight());
    c.drawRoundRect(rect, 0, 0, maskPaint);
  }

  public interface OnMeetListener {
    void onMeet();
  }
}
