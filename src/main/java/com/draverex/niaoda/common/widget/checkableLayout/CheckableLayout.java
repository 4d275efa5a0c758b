/*
 * Provides a RelativeLayout that acts as one checkable item by wrapping a CompoundButton named by
 * the required checkableId attribute, which is bound in onFinishInflate. onInterceptTouchEvent
 * takes every touch, so clicks anywhere in the layout reach ClickDispatcher, which changes the
 * button, plays a scale-up animation and then calls any user click listener. Changes to the button
 * are passed out through CheckChangeDispatcher. When userCheckEnabled is false, clicks and
 * setChecked leave the state alone and no check events are reported.
 */
package com.draverex.niaoda.common.widget.checkableLayout;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.draverex.niaoda.R;

public class CheckableLayout extends RelativeLayout implements Checkable {

    private boolean userCheckEnabled;

    private CompoundButton checkable;

    private int checkableId;

    private CheckChangeDispatcher checkListener;

    private ClickDispatcher clickDispatcher;

    private AnimatorSet checkAnimator;

    /**
     * When false, a click can only check the button and never uncheck it.
     */
    private boolean toggleOnClick;


    public interface OnCheckedChangeListener {
          void onCheckedChanged(CheckableLayout self, boolean isChecked);
    }

    public CheckableLayout(Context context) {
        this(context, null);
    }

    public CheckableLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CheckableLayout, defStyleAttr, 0);

        checkableId = array.getResourceId(0, View.NO_ID);

        toggleOnClick = array.getBoolean(1, true);

        userCheckEnabled = array.getBoolean(2, true);

        array.recycle();

        if (checkableId == View.NO_ID) {
            // Thrown during construction, so a layout without this attribute fails to inflate.
            throw new IllegalArgumentException("You must define the checkable widget id under CheckableLayout" +
                    " like {app:checkableId=\"@+id/foo\"} in the layout xml file. ");
        }

        checkListener = new CheckChangeDispatcher();
        clickDispatcher = new ClickDispatcher();

        super.setOnClickListener(clickDispatcher);

        // Each check change makes the item grow from 0.732 of its size back to full size on both
        // axes at once.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(this, "scaleX", 0.732F, 1);
        scaleX.setInterpolator(new AccelerateDecelerateInterpolator());

        ObjectAnimator scaleY = ObjectAnimator.ofFloat(this, "scaleY", 0.732F, 1);
        scaleY.setInterpolator(new AccelerateDecelerateInterpolator());

        checkAnimator = new AnimatorSet();
        checkAnimator.playTogether(scaleX, scaleY);
    }

    public Checkable getCheckable() {
        return this.checkable;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (checkableId != View.NO_ID) {
            bindCheckable(checkableId);
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        // Stored in the dispatcher, so a listener set before inflation takes effect when
        // bindCheckable later attaches the dispatcher to the button.
        this.checkListener.listener = listener;

        if (checkable != null) {
            checkable.setOnCheckedChangeListener(checkListener);
        }
    }

    public void setCheckableId(int checkableId) {
        this.checkableId = checkableId;
        // Binds right away, so the id must already resolve to a CompoundButton inside this layout
        // or bindCheckable throws.
        bindCheckable(this.checkableId);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // Stores the listener without replacing ClickDispatcher, which runs it after its own check
        // handling.
        this.clickDispatcher.userClickListener = listener;
    }

    private void bindCheckable(int id) {
        View checkable = findViewById(id);

        // A missing view (null) also fails this test, so an unknown id throws too.
        if (!(checkable instanceof CompoundButton)) {
            throw new IllegalArgumentException("The given checkable id is not checkable.");
        }

        this.checkable = (CompoundButton) checkable;
        this.checkable.setOnCheckedChangeListener(checkListener);
    }

    @Override
    public void setChecked(boolean isChecked) {
        if (this.checkable != null && userCheckEnabled) {
            this.checkable.setChecked(isChecked);

            if (isChecked) {
                // Cancelling first makes the animation restart from the small scale when checks
                // come quickly one after another.
                if (checkAnimator.isRunning()) {
                    checkAnimator.cancel();
                }
                checkAnimator.start();
            }
        }
    }

    @Override
    public boolean isChecked() {
        // Reports unchecked while no button is bound.
        return this.checkable != null ? this.checkable.isChecked() : false;
    }

    @Override
    public void toggle() {
        if (checkable != null) {
            // Unlike setChecked and clicks, this ignores userCheckEnabled.
            checkable.toggle();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Taking every touch keeps the inner button from handling clicks itself, so all state
        // changes go through ClickDispatcher.
        return true;
    }

    private class ClickDispatcher implements OnClickListener {
        OnClickListener userClickListener;

        @Override
        public void onClick(View v) {
            if (userCheckEnabled) {


                if (toggleOnClick && checkable != null) {
                    // Toggles the state: checked becomes unchecked and unchecked becomes checked.
                    checkable.setChecked(checkable.isChecked() ? false : true);
                } else if (checkable != null && !checkable.isChecked()) {
                    checkable.setChecked(true);
                }

                if (checkable.isChecked()) {
                    if (checkAnimator.isRunning()) {
                        checkAnimator.cancel();
                    }
                    checkAnimator.start();
                }

            }

            if (userClickListener != null) {
                userClickListener.onClick(v);
            }
        }
    }

    private class CheckChangeDispatcher implements CompoundButton.OnCheckedChangeListener {
        OnCheckedChangeListener listener;

        @Override
        public void onCheckedChanged(CompoundButton checkable, boolean isChecked) {
            // Events are dropped while userCheckEnabled is false, even when the button is changed
            // directly.
            if (listener != null && userCheckEnabled) {
                listener.onCheckedChanged(CheckableLayout.this, isChecked);
            }
        }
    }

}
