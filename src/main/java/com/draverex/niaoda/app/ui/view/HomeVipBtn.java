/*
 * A TextView that slides sideways by animating translationX: hide moves it by its width minus
 * offset, and show brings it back to 0 after a one-second delay. One ObjectAnimator is shared by
 * both directions, and each start cancels it, drops its listeners and attaches the show or hide
 * listener. The flags showing, hiding and hidden, set by those listeners and by show and hide,
 * decide whether a call starts, queues, cancels or ignores an animation.
 */
package com.draverex.niaoda.app.ui.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

/**
 * 随动VIP按钮
 */
public class HomeVipBtn extends TextView {
    /**
     * Pixels of the width that stay uncovered by the hide translation; with a width of 120 the
     * hide animation runs from 0 to 100.
     */
    private int offset = 20;
    private boolean hidden = false;
    private boolean showing = false;
    private boolean hiding;
    private ObjectAnimator animator = new ObjectAnimator();
    private Runnable pendingAction = null;

    public HomeVipBtn(Context context) {
        this(context,null);
    }

    public HomeVipBtn(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public HomeVipBtn(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupAnimator();
    }

    private void setupAnimator() {
        animator.setTarget(this);
        animator.setPropertyName("translationX");
        animator.setInterpolator(new DecelerateInterpolator(1.3f));
    }

    /**
     * Both end and cancel mark the button as shown, so a show cut short still leaves hidden false.
     */
    private Animator.AnimatorListener showListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
            showing = true;
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            showing = false;
            hidden = false;
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            showing = false;
            hidden = false;
        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };

    public void show() {
        if (!showing) {
            // showing is set before the delay, so repeated show calls within that second queue
            // only one runnable, and a hide in that window can drop it.
            showing = true;
            if (hidden) {
                // Cancelling here also fires the hide listener's cancel if a hide is running,
                // which sets hidden and clears hiding before the listeners are removed.
                animator.cancel();
                animator.removeAllListeners();
                animator.setFloatValues(getWidth()-offset, 0);
                animator.addListener(showListener);
                pendingAction = new Runnable() {
                    @Override
                    public void run() {
                        animator.start();
                        pendingAction = null;
                    }
                };
            }else {
                pendingAction = new Runnable() {
                    @Override
                    public void run() {
                        animator.cancel();
                        animator.removeAllListeners();
                        // Starting from the current translationX lets a button caught partway
                        // through a hide return smoothly instead of jumping.
                        animator.setFloatValues(getTranslationX(), 0);
                        animator.addListener(showListener);
                        animator.start();
                        pendingAction = null;
                    }
                };
            }
            // The delay is 1000 milliseconds; the runnable clears pendingAction once it has
            // started the animator.
            postDelayed(pendingAction, 1000);
        }
    }

    private Animator.AnimatorListener hideListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
            hiding = true;
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            hiding = false;
            hidden = true;
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            hiding = false;
            hidden = true;
        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };

    /**
     * While a show is queued or running, hide only drops the queued runnable and clears showing
     * without starting a hide animation; a button that is already hidden or hiding is left alone.
     */
    public void hide() {
        if (!hiding) {
            if (showing) {
                removeCallbacks(pendingAction);
                pendingAction = null;
                showing = false;
            }else if (!hidden){
                hiding = true;
                animator.cancel();
                animator.removeAllListeners();
                animator.setFloatValues(0,getWidth()-offset);
                animator.addListener(hideListener);
                animator.start();
            }
        }
    }


}
