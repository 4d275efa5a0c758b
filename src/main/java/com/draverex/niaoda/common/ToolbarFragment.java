/*
 * Base fragment that, unless shouldUseToolbar returns false, wraps the layout from getLayoutRes in
 * a ToolbarLayoutHelper root and makes its toolbar the activity's support action bar. Subclasses
 * change the result through isOverlayToolbar, getCustomLayoutId, setupToolbar and
 * onNavigationClick.
 */
package com.draverex.niaoda.common;

import android.os.Bundle;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draverex.niaoda.R;

public abstract class ToolbarFragment extends BaseFragment {
    private ToolbarLayoutHelper toolbarHelper;
    public Toolbar toolbar;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        setHasOptionsMenu(true);
        if (!shouldUseToolbar()) {
            return super.createView(inflater, container);
        } else {
            // The helper reads the bar height and root background colour from
            // ColorTranslucentTheme through this wrapper.
            ContextThemeWrapper themeWrapper = new ContextThemeWrapper(getActivity(), R.style.ColorTranslucentTheme);
            toolbarHelper = new ToolbarLayoutHelper(themeWrapper, getLayoutRes(), isOverlayToolbar(), createCustomView());
            toolbar = toolbarHelper.getToolbar();
            ((BaseActivity) getActivity()).setSupportActionBar(toolbar);
            Bundle bundle = getArguments();
            // The back arrow shows by default; a SHOW_BACK_BTN argument, when present, overrides
            // it.
            boolean showBackBtn = true;
            if (bundle != null) {
                showBackBtn = bundle.getBoolean("com.draverex.niaoda.common.SHOW_BACK_BTN", true);
            }
            ((BaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(showBackBtn);
            setupToolbar(toolbar);
            return toolbarHelper.getRootLayout();
        }
    }

    protected boolean isOverlayToolbar() {
        return false;
    }

    protected boolean shouldUseToolbar() {
        return true;
    }

    public void setupToolbar(Toolbar toolbar) {
        // Zero start and end insets let a custom view span the toolbar's full width; the
        // navigation button calls onNavigationClick, which goes back by default.
        toolbar.setContentInsetsRelative(0, 0);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationClick();
            }
        });
    }

    protected void onNavigationClick() {
        goBack();
    }

    protected View createCustomView() {
        // Inflated without a parent; a zero id yields null, which makes the helper remove the
        // toolbar's custom view container.
        return getCustomLayoutId() > 0 ? LayoutInflater.from(getContext()).inflate(getCustomLayoutId(), null) : null;
    }

    protected int getCustomLayoutId() {
        return 0;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }
}
