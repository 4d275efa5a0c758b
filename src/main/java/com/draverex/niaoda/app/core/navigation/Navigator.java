/*
 * Opens WebViewActivity screens for product search and product collocation, and fetches product
 * summaries for a word. Each screen can be opened from a BaseFragment or a BaseActivity; both
 * variants put the same extras on the intent and differ only in where the result is delivered. The
 * FRAGMENT extra names which fragment class the web view activity should host, and the caller's
 * request code comes back with the result. One lazily created instance is shared through
 * getInstance.
 */
package com.draverex.niaoda.app.core.navigation;

import android.content.Intent;

import com.draverex.niaoda.app.core.ViewLifecycle;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.data.http.ApiClient;
import com.draverex.niaoda.app.data.model.CollocationMarker;
import com.draverex.niaoda.app.ui.collocation.CollocationFragment;
import com.draverex.niaoda.app.ui.family.ArticleDetailFragment;
import com.draverex.niaoda.common.BaseActivity;
import com.draverex.niaoda.common.BaseFragment;
import com.draverex.niaoda.common.WebViewActivity;
import com.draverex.niaoda.common.http.HostConfig;

import java.io.Serializable;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class Navigator implements ViewLifecycle {
    private static Navigator instance;

    /**
     * Synchronized so that two threads cannot both see null and each create their own instance.
     */
    public synchronized static final Navigator getInstance() {
        if (instance == null) {
            instance = new Navigator();
        }

        return instance;
    }


    public void openSearchPage(BaseFragment fragment, String pageTitle, String searchId, int requestCode,boolean mode) {
        Intent intent = new Intent(fragment.getContext(), WebViewActivity.class);
        intent.putExtra("me.everlive.common.FRAGMENT", ArticleDetailFragment.class.getName());
        // The array holds token with the current session key, then the name product_id when mode
        // is true or k when it is false, followed by searchId.
        intent.putExtra("me.everlive.common.URL", HostConfig.buildApiUrl("post-search.php", new String[]{"token", SessionManager.getInstance().getKey(), mode ? "product_id" : "k", searchId}));
        intent.putExtra("com.perkinelmer.pivot.BaseActivity.TITLE_INTENT_KEY", pageTitle);
        intent.putExtra("me.everlive.common.IS_CLOSEABLE", true);
        intent.putExtra("me.everlive.jiayu.ui.family.IS_SHARE_CONTROL_BY_WEBVIEW", true);
        // Starting from the fragment sends the result to that fragment's onActivityResult with
        // requestCode.
        fragment.startActivityForResult(intent, requestCode);
    }

    //for activity
    public void openSearchPage(BaseActivity activity, String pageTitle, String searchId, int requestCode,boolean mode) {
        // Uses the same extras as the fragment variant, but the activity is both the context and
        // the receiver of the result.
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("me.everlive.common.FRAGMENT", ArticleDetailFragment.class.getName());
        intent.putExtra("me.everlive.common.URL", HostConfig.buildApiUrl("post-search.php", new String[]{"token", SessionManager.getInstance().getKey(), mode ? "product_id" : "k", searchId}));
        intent.putExtra("com.perkinelmer.pivot.BaseActivity.TITLE_INTENT_KEY", pageTitle);
        intent.putExtra("me.everlive.common.IS_CLOSEABLE", true);
        intent.putExtra("me.everlive.jiayu.ui.family.IS_SHARE_CONTROL_BY_WEBVIEW", true);
        activity.startActivityForResult(intent, requestCode);
    }


    public void requestData(String word, Subscriber callback) {
        // observeOn moves the callback's notifications to the Android main thread, so the
        // subscriber may touch views directly.
        ApiClient.getProductSummaries(word).observeOn(AndroidSchedulers.mainThread()).subscribe(callback);
    }

    public void openCollocation(BaseActivity activity, CollocationMarker.ProductSummary product, boolean isForBindIntentKey, int requestCode) {
        // A null product opens nothing, so the caller gets no activity result for that
        // requestCode.
        if (product != null) {
            Intent intent = new Intent(activity, WebViewActivity.class);
            // The cast makes the ProductSummary object's runtime class implement Serializable, or
            // a ClassCastException is thrown.
            intent.putExtra("me.everlive.niaoda.ui.collocatio.PRODUCT_INTENT_KEY", (Serializable) product);
            intent.putExtra("me.everlive.common.FRAGMENT", CollocationFragment.class.getName());
            intent.putExtra("me.everlive.niaoda.ui.collocatio.IS_FOR_BIND_INTENT_KEY", isForBindIntentKey);

            activity.startActivityForResult(intent, requestCode);
        }
    }


    public void openCollocation(BaseFragment fragment, CollocationMarker.ProductSummary product, boolean isForBindIntentKey, int requestCode) {
        if (product != null) {
            Intent intent = new Intent(fragment.getContext(), WebViewActivity.class);
            intent.putExtra("me.everlive.niaoda.ui.collocatio.PRODUCT_INTENT_KEY", (Serializable) product);
            intent.putExtra("me.everlive.common.FRAGMENT", CollocationFragment.class.getName());
            intent.putExtra("me.everlive.niaoda.ui.collocatio.IS_FOR_BIND_INTENT_KEY", isForBindIntentKey);

            fragment.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * The show and hide callbacks are required by ViewLifecycle but do nothing here.
     */
    @Override
    public void onShown() {

    }

    @Override
    public void onHidden() {

    }
}
