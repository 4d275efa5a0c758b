/*
 * Dashboard collocation tab built on the article detail page. It supplies the post search URL for
 * the signed-in session, starts the scanner on behalf of the dashboard, and lets the dashboard
 * send Back into the page history.
 */
package com.draverex.niaoda.app.ui.collocation;

import android.content.Intent;
import android.webkit.WebView;

import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.ui.family.ArticleDetailFragment;
import com.draverex.niaoda.app.ui.home.ScanActivity;
import com.draverex.niaoda.common.http.HostConfig;

/**
 * The collocation tab of the dashboard: the outfit pages of the content host in a web view.
 */
public class CollocationHomeFragment extends ArticleDetailFragment {

    @Override
    protected String updateShareMenu() {
        // The URL is the post-search page with the session key as the token parameter, so it
        // depends on who is signed in when it is built.
        return HostConfig.buildApiUrl("post-search.php", "token", SessionManager.getInstance().getKey());
    }

    /**
     * Request code 1 is the one the dashboard reads the scan result under.
     */
    void startScan() {
        // startActivityForResult is called on the activity, so the result goes to the activity and
        // not to this fragment.
        getActivity().startActivityForResult(new Intent(getActivity(), ScanActivity.class), 1);
    }

    /**
     * Steps back in the page history; false when there is nothing to go back to.
     */
    public boolean goBackInWebView() {
        WebView webView = getWebView();
        // A null web view counts as having no history, so the caller handles Back itself.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
