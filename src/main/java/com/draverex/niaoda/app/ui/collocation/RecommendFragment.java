/*
 * Reuses the collocation home screen under the recommend title and returns a brand-page URL, with
 * the session key as token, from the updateShareMenu hook.
 */
package com.draverex.niaoda.app.ui.collocation;

import android.os.Bundle;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.common.http.HostConfig;

public class RecommendFragment extends CollocationHomeFragment{

    @Override
    protected void restoreView(Bundle savedInstanceState, boolean isFirstShown) {
        super.restoreView(savedInstanceState, isFirstShown);
        // Called after the base restoreView, so this title replaces any title the base class set
        // there.
        setTitleRes(R.string.menu_recommend);
    }

    @Override
    protected String updateShareMenu() {
        return HostConfig.buildApiUrl(
                "brand.php",
                "token",
                SessionManager.getInstance().getKey()
        );
    }
}
