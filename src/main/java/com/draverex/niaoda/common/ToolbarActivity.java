package com.draverex.niaoda.common;

import android.animation.Animator;
import android.support.annotation.LayoutRes;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.lang.reflect.Field;

/**
 * Wraps the subclass layout with a toolbar and app bar unless isPlainLayout() returns true. In
 * plain mode toolbar and appBarLayout stay null, and the show/hide methods leave the bar alone.
 */
public abstract class ToolbarActivity extends BaseActivity {

    public Toolbar toolbar;
    protected AppBarLayout appBarLayout;
    private View contentRoot;

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // isPlainLayout, isToolbarOverlay and inflateCustomView are called during this call, so
        // overrides must not rely on state set later in onCreate.
        if (isPlainLayout()) {
            super.setContentView(layoutResID);
            contentRoot = getWindow().getDecorView();
        } else {
            ToolbarLayoutHelper helper = new ToolbarLayoutHelper(this, layoutResID,
                    isToolbarOverlay(), inflateCustomView());
            toolbar = helper.getToolbar();
            appBarLayout = helper.getAppBarLayout();
            contentRoot = helper.getRootLayout();
            // This resolves to the View overload, not this method, so there is no recursion.
            setContentView(contentRoot);
            setSupportActionBar(toolbar);
            setupToolbar(toolbar);
            // Non-null only because setSupportActionBar ran just above.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    protected boolean isToolbarOverlay() {
        return false;
    }

    protected boolean isPlainLayout() {
        return false;
    }

    /**
     * Initializes toolbar's default behaviours
     * <p/>
     * Can be overrided by child class to add more
     */
    public void setupToolbar(Toolbar toolbar) {
        toolbar.setContentInsetsRelative(0, 0);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });
    }

    /**
     * Called when home/back button is clicked
     * <p/>
     * Wrap back pressed so that child classes can override it
     */
    protected void navigateBack() {
        onBackPressed();
    }

    /**
     * Initializes custom view of @{see ToolbarActivity}
     *
     * @return the inflated custom view, or null if there is none
     */
    protected View inflateCustomView() {
        return getCustomLayoutRes() > 0 ?
                LayoutInflater.from(this).inflate(getCustomLayoutRes(), null) : null;
    }

    /**
     * Provides the LayoutRes of custom view of @link{ToolbarActivity}
     * To be overrided by subclass
     *
     * @return the layout resource
     */
    protected int getCustomLayoutRes() {
        return 0;
    }

    public void showToolbar() {
        disableFullscreen();
        // Waits 200 ms after leaving fullscreen, then slides the bar down by the status bar
        // height. A plain layout has no bar to slide.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (appBarLayout == null) {
                    return;
                }
                appBarLayout.animate().translationY(getStatusBarHeight())
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .setListener(null);
            }
        }, 200L);
    }

    public void hideToolbar() {
        if (!isPlainLayout()) {
            // Slides the bar up by its toolbar height. Fullscreen is entered only when the
            // animation ends, not if it is cancelled.
            appBarLayout.animate().translationY(-toolbar.getHeight())
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            enableFullscreen();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
        }
    }

    protected int getStatusBarHeight() {
        // Fallback in pixels when the reflective lookup fails. Any exception is printed and
        // swallowed, so this method never throws.
        int result = 75;
        try {
            // Reads the platform's internal status bar dimension id by reflection, then resolves
            // it against this activity's resources.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            result = getResources().getDimensionPixelSize(x);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return result;
    }

    protected int getAppBarHeight() {
        // Returns 0 until the app bar has been measured.
        return appBarLayout.getMeasuredHeight();
    }

}
