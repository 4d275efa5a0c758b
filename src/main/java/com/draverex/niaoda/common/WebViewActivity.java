/*
 * Hosts a single WebViewFragment, or the subclass named in the intent, inside a one-fragment
 * layout, passing it the intent extras as arguments. An overlay flag switches the theme and puts
 * the fragment in toolbar-overlay mode, and back presses are handed to the fragment.
 */
package com.draverex.niaoda.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.draverex.niaoda.R;
import com.draverex.niaoda.common.util.StringUtils;

/**
 * Web view activity
 */
public class WebViewActivity extends SwipeBackActivity {

    private WebViewFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Bundle args = getIntent().getExtras();
        // The intent must carry extras; a missing bundle makes this call throw.
        boolean isOverlay = args.getBoolean("me.everlive.common.TOOLBAR_OVERLAY", false);
        if (isOverlay) {
            // Set before super.onCreate so the theme is already in place when the views are
            // created.
            super.setTheme(R.style.WebViewActivityTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_single_fragment_activity);
        FragmentManager manager = getSupportFragmentManager();
        // After recreation the restored fragment is found by its tag, so a second copy is not
        // added.
        fragment = (WebViewFragment) manager.findFragmentByTag(getFragmentTag());
        if (fragment == null) {
            String fragmentClz = getIntent().getStringExtra("me.everlive.common.FRAGMENT");
            if (StringUtils.isEmpty(fragmentClz)) {
                fragment = new WebViewFragment();
            } else {
                // The named class must extend WebViewFragment, or this cast throws
                // ClassCastException.
                fragment = (WebViewFragment) Fragment.instantiate(this, fragmentClz);
            }
            fragment.setArguments(args);
            manager.beginTransaction()
                    .add(R.id.common_single_fragment_activity_content, fragment, getFragmentTag())
                    .commit();
            // Applied only when the fragment is newly created, not when a restored fragment is
            // found.
            if (isOverlay) {
                setFullscreenFlags(false);
                fragment.setToolbarOverlay(true);
            }
        }
    }

    @Override
    protected boolean isPlainLayout() {
        // Plain layout, so ToolbarActivity adds no toolbar wrapper around the content.
        return true;
    }

    protected String getFragmentTag() {
        return "WebViewActivity_fragment";
    }

    @Override
    public void onBackPressed() {
        // Back handling is left entirely to the fragment's goBack.
        fragment.goBack();
    }
}
