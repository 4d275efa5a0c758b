package com.draverex.niaoda.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draverex.niaoda.R;
import com.draverex.niaoda.TestSupport;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.core.timeline.ArticlePublisher;
import com.draverex.niaoda.app.oss.OssService;
import com.draverex.niaoda.app.ui.collocation.ArticlePreviewFragment;
import com.draverex.niaoda.app.ui.dashboard.DashboardActivity;
import com.draverex.niaoda.common.http.HostConfig;
import com.draverex.niaoda.common.util.FileUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Proxy;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    @Test
    public void favouritesPageGetsItsUrlAndOpensAPostItCallsFor() {
        ApiServer server = TestSupport.server();
        TestSupport.signIn("13800000001", "secret1", "小明");
        DashboardActivity dashboard = TestSupport.dashboard();
        dashboard.findViewById(R.id.home_fav_btn).performClick();
        WebViewActivity favourites = TestSupport.next(WebViewActivity.class);
        WebView page = webView(favourites);
        // The expected URL carries the session key as its token, so signIn must run before the
        // dashboard button is clicked.
        assertEquals(HostConfig.buildApiUrl("mine-fav.php", "token", SessionManager.getInstance().getKey()),
                shadowOf(page).getLastLoadedUrl());

        String post = HostConfig.getHtmlUrl() + "post.php?id=7";
        // A viewPostDetailCallback message with a url field starts a second WebViewActivity, which
        // TestSupport.next returns; that page must load exactly the given URL.
        call(page, "viewPostDetailCallback", "{\"url\":\"" + post + "\"}", null);
        WebViewActivity detail = TestSupport.next(WebViewActivity.class);
        assertEquals(post, shadowOf(webView(detail)).getLastLoadedUrl());
        // The detail page controls its share menu.
        assertFalse(fragment(detail).getToolbar().getMenu().findItem(R.id.menu_share_article).isVisible());
        // The show field sets the share item's visibility: 1 here shows it, and the message at the
        // next call with show 0 hides it again. The picture is served by the stub server.
        String share = "{\"wx_title\":\"Look\",\"show\":1,\"wx_img\":\""
                + server.hostUrl() + "/niaoda/banner/slide1.png\"}";
        call(webView(detail), "shareCallback2", share, null);
        assertTrue(fragment(detail).getToolbar().getMenu().findItem(R.id.menu_share_article).isVisible());
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        fragment(detail).getToolbar().getMenu().performIdentifierAction(R.id.menu_share_article, 0);
        // The share panel is polled for rather than asserted at once, because it appears as a
        // popup only some time after the menu action.
        TestSupport.waitFor(() -> app.getLatestPopupWindow() != null && app.getLatestPopupWindow().isShowing());
        call(webView(detail), "shareCallback2", "{\"wx_title\":\"Look\",\"show\":0}", null);
        assertFalse(fragment(detail).getToolbar().getMenu().findItem(R.id.menu_share_article).isVisible());

        // The screen turns while the share picture loads: the gone page shows no share panel.
        File pictures = FileUtils.getImageDir(RuntimeEnvironment.getApplication());
        // Counting the saved pictures beforehand lets the wait below tell when the share picture's
        // download has finished.
        int saved = pictures.list().length;
        call(webView(detail), "shareCallback2", share, null);
        fragment(detail).getToolbar().getMenu().performIdentifierAction(R.id.menu_share_article, 0);
        // Recreating the activity drops the page while the picture is still loading. The test
        // passes as long as the finished download and the settle that follows it run without
        // error.
        detail.recreate();
        TestSupport.waitFor(() -> pictures.list().length > saved);
        TestSupport.settle();
    }

    @Test
    public void previewPageGetsItsAnswerThroughItsCallbackFunction() {
        TestSupport.server();
        TestSupport.signIn("13800000001", "secret1", "小明");
        // The outfit editor's preview.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        intent.putExtra("me.everlive.common.FRAGMENT", ArticlePreviewFragment.class.getName());
        // The cast selects the Parcelable overload of putExtra.
        intent.putExtra("me.everlive.jiayu.ui.family.ARTICLE_INTENT_KEY", (Parcelable) ArticlePublisher.newDraft());
        intent.putExtra("me.everlive.common.TOOLBAR_OVERLAY", true);
        WebView page = webView(TestSupport.start(WebViewActivity.class, intent));
        // The preview page comes from a bundled asset, not from the server.
        assertEquals("file:///android_asset/post-preview.html", shadowOf(page).getLastLoadedUrl());

        // With a callback name, the answer is sent back by evaluating JavaScript of the form
        // setAvatarBase(quoted string);.
        call(page, "getAvatarBaseUrl", "", "setAvatarBase");
        assertEquals("setAvatarBase(" + JSONObject.quote(OssService.OssUrlBuilder.userFolderUrl()) + ");",
                shadowOf(page).getLastEvaluatedJavascript());
    }

    @Test
    public void pullReloadsAndBackLeavesFullScreenVideoFirst() {
        TestSupport.server();
        // The FAQ page as the settings screen opens it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        intent.putExtra("me.everlive.common.URL", HostConfig.getHtmlUrl() + "faq.html");
        intent.putExtra("me.everlive.common.TITLE_RESOURCE_ID_KEY", R.string.setting_common_question);
        WebViewActivity activity = TestSupport.start(WebViewActivity.class, intent);
        WebView page = webView(activity);

        View layout = activity.findViewById(R.id.webview_refresh_layout);
        // Every event shares one down and event time. The finger stays at x 300 and drags from y
        // 100 to y 1000, a 900-pixel pull that is expected to cause exactly one reload.
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 200},
                {MotionEvent.ACTION_MOVE, 1000}, {MotionEvent.ACTION_UP, 1000}}) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 300, e[1], 0));
        }
        // Settling lets the refresh listener run before reload calls are counted.
        TestSupport.settle();
        assertEquals(1, shadowOf(page).getReloadInvocations());

        // A picture of the page that cannot be fetched leaves the page shown.
        WebResourceRequest picture = (WebResourceRequest) Proxy.newProxyInstance(
                WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl")
                        ? Uri.parse(HostConfig.getHtmlUrl() + "faq.png") : (Object) false);
        // The proxied request returns the faq.png address for getUrl and false for every other
        // method, so the error is reported for a picture on the page rather than the page itself.
        shadowOf(page).getWebViewClient().onReceivedError(page, picture, new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        assertEquals(View.VISIBLE, page.getVisibility());

        boolean[] videoClosed = new boolean[1];
        // Showing a custom view sets FLAG_FULLSCREEN on the window; the callback records when the
        // app dismisses it.
        shadowOf(page).getWebChromeClient().onShowCustomView(new View(activity), () -> videoClosed[0] = true);
        int fullscreen = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        assertEquals(fullscreen, activity.getWindow().getAttributes().flags & fullscreen);
        // The first back press only leaves full screen and runs the custom view callback. The
        // activity finishes on the second press.
        activity.onBackPressed();
        assertTrue(videoClosed[0]);
        assertEquals(0, activity.getWindow().getAttributes().flags & fullscreen);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    static WebViewFragment fragment(WebViewActivity activity) {
        // Returns null when no fragment has this tag, and webView then fails on the null.
        return (WebViewFragment) activity.getSupportFragmentManager().findFragmentByTag("WebViewActivity_fragment");
    }

    static WebView webView(WebViewActivity activity) {
        return fragment(activity).getWebView();
    }

    /** The page calls the app the way CallbackWebViewClient reads it. */
    static void call(WebView page, String name, String json, String callback) {
        ShadowWebView shadow = shadowOf(page);
        String url = "jscallback://" + name + "?data=" + Uri.encode(json)
                + (callback == null ? "" : "&callback=" + callback);
        // The client must return true to claim the URL. Settling afterwards runs whatever work the
        // callback queued.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(page, url));
        TestSupport.settle();
    }
}
