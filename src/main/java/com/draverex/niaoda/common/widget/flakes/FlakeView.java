/*
 * Animates falling, spinning bitmaps across the view. When the view is attached, it posts
 * startAnimation through ActivityStack after 100 ms, which creates getNumFlakes() flakes sized to
 * the current width and starts a ValueAnimator. Each animator frame moves and rotates every flake
 * according to elapsed time and invalidates, and onDraw draws each flake rotated about its center.
 * Detaching cancels the animator and drops the flakes.
 */
package com.draverex.niaoda.common.widget.flakes;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

import com.draverex.niaoda.R;
import com.draverex.niaoda.common.tools.ActivityStack;

import java.util.ArrayList;

public class FlakeView extends View {

    long startTime;
    long lastFrameTime;
    int numFlakes = 0;
    ArrayList<Flake> flakes = new ArrayList<>();
    public ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    Matrix matrix = new Matrix();
    Bitmap icon;

    int getNumFlakes() {
        return numFlakes;
    }

    private void setNumFlakes(int numFlakes) {
        this.numFlakes = numFlakes;
    }

    public FlakeView(Context context) {
        super(context);
        icon = BitmapFactory.decodeResource(getResources(), R.drawable.dollar_icon);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                long newTime = System.currentTimeMillis();
                // Elapsed milliseconds divided by 100, e.g. a 16 ms frame gives 0.16, so a flake
                // with speed 100 falls 16 pixels.
                float deltaSeconds = (float) (newTime - lastFrameTime) / 100f;
                lastFrameTime = newTime;


                for (int i = 0; i < flakes.size(); ++i) {
                    Flake flake = flakes.get(i);
                    flake.y += deltaSeconds * flake.speed;
                    if (flake.y > getHeight()) {
                        // Flakes that pass the bottom go back to just above the top and keep
                        // falling for as long as the animator runs.
                        flake.y = 0 - flake.height;
                    }
                    flake.rotation += flake.spin * deltaSeconds;
                }
                invalidate();
            }
        });
        // Plays 5 times in all at 6 seconds each, so the flakes move for about 30 seconds.
        animator.setRepeatCount(4);
        animator.setDuration(1000 * 6);
    }

    public void clear() {
        flakes.clear();
        numFlakes = 0;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The delay lets layout finish first, so getWidth() is non-zero when the flakes get their
        // x positions.
        ActivityStack.getInstance().postDelayed(new Runnable() {

            @Override
            public void run() {
                startAnimation();
            }
        }, 100l);

    }


    private void startAnimation() {
        for (int i = 0; i < getNumFlakes(); ++i) {
            flakes.add(Flake.create(getWidth(), icon));
        }
        startTime = System.currentTimeMillis();
        lastFrameTime = startTime;
        animator.start();
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        animator.cancel();
        clearAnimation();
        clear();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (int i = 0; i < flakes.size(); ++i) {
            Flake flake = flakes.get(i);
            // Moves the bitmap's center to the origin, rotates it there, then moves it to the
            // flake's position, so each flake spins about its own center.
            matrix.setTranslate(-flake.width / 2, -flake.height / 2);
            matrix.postRotate(flake.rotation);
            matrix.postTranslate(flake.width / 2 + flake.x, flake.height / 2 + flake.y);
            canvas.drawBitmap(flake.bitmap, matrix, null);
        }
    }
}
