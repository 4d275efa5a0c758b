/*
 * Screen that hosts one fragment inside a single container, named by class either in an intent
 * extra or by getFragmentClass. The intent extras become the fragment's arguments, and another
 * extra selects the plain layout without the toolbar.
 */
package com.draverex.niaoda.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.draverex.niaoda.R;
import com.draverex.niaoda.common.util.StringUtils;

public class ELFragmentActivity extends SwipeBackActivity {
    private static final String FRAG_CLASS_NAME_INTENT_KEY = "me.everlive.common.FRAGMENT_CLASS_NAME";
    private static final String DISABLE_TOOLBAR_INTENT_KEY = "me.everlive.common.DISABLE_TOOLBAR";

    private Fragment fragment;

    private boolean disableToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String fragmentName = getIntent().getStringExtra(FRAG_CLASS_NAME_INTENT_KEY);
        // Fails at creation when neither the intent nor a subclass names the fragment; the intent
        // name wins when both are present.
        if (StringUtils.isEmpty(fragmentName) && getFragmentClass() == null) {
            throw new IllegalArgumentException("You must specify the fragment type name.");
        }

        if (StringUtils.isEmpty(fragmentName)) {
            fragmentName = getFragmentClass().getName();
        }

        disableToolbar = getIntent().getBooleanExtra(DISABLE_TOOLBAR_INTENT_KEY, false);

        setContentView(R.layout.common_single_fragment_activity);

        // After recreation the fragment manager has already restored the fragment, so it is found
        // by tag instead of being created twice.
        if (savedInstanceState == null) {
            fragment = Fragment.instantiate(this, fragmentName);
            Bundle args = getIntent().getExtras();
            fragment.setArguments(args);
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.add(R.id.common_single_fragment_activity_content, fragment, getFragmentTag());
            t.commit();
        } else {
            fragment = getSupportFragmentManager().findFragmentByTag(getFragmentTag());
        }
    }

    protected Class<?> getFragmentClass() {
        return null;
    }

    /**
     * Subclasses can change the tag; the same value is used when adding and when looking the
     * fragment up.
     */
    protected String getFragmentTag() {
        return "ELFragmentActivity";
    }

    @Override
    protected boolean isPlainLayout() {
        return disableToolbar;
    }
}
