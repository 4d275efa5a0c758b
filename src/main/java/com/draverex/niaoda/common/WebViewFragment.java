/*
 * Hosts a web view inside a toolbar fragment and adds pull-to-refresh, a load progress bar,
 * fullscreen video, an error prompt and a JavaScript bridge for share requests. restoreView reads
 * the arguments and saved state, then builds and wires the views in initWebView. It loads content
 * only on a fresh start, then registers the JS callbacks, which need the client created in
 * initWebView. Sharing runs from the page or the toolbar item: a JSON payload is parsed into
 * ShareContent, downloadShareImage fetches and saves its image on a worker thread, and handler
 * shows PosterSharePopup on the fragment's thread. CustomWebViewClient swaps between the web view
 * and the error prompt, and ProgressWebChromeClient drives the progress bar and the onPageLoaded
 * hook.
 */
package com.draverex.niaoda.common;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.draverex.niaoda.R;
import com.draverex.niaoda.app.core.AppNavigator;
import com.draverex.niaoda.app.data.model.ShareContent;
import com.draverex.niaoda.common.log.Logger;
import com.draverex.niaoda.common.tools.ActivityStack;
import com.draverex.niaoda.common.tools.CallbackWebViewClient;
import com.draverex.niaoda.common.tools.LocalContentInterceptor;
import com.draverex.niaoda.common.tools.WebVideoChromeClient;
import com.draverex.niaoda.common.util.FileUtils;
import com.draverex.niaoda.common.util.StringUtils;
import com.draverex.niaoda.common.view.VideoEnableWebView;
import com.draverex.niaoda.common.widget.dialog.DialogCallback;
import com.draverex.niaoda.common.widget.pullrefreshlayout.CanRefreshLayout;
import com.draverex.niaoda.wxapi.BitmapLoader;

/**
 * Show remote content with a web view.
 * <ul>
 *     <li>Remote content can be loaded with {@link #setUrl}.</li>
 *     <li>{@link #getUrl()} returns the url set to this fragment.</li>
 *     <li>{@link #onPageLoaded(String)} will be called when the page is loaded.</li>
 * </ul>
 */
@SuppressWarnings("JavadocReference")
public class WebViewFragment extends ToolbarFragment implements VideoEnableWebView.ScrollListener,
        CanRefreshLayout.OnRefreshListener {
    /**
     * Argument keys read in restoreView: the URL entry may hold a real URL or inline HTML (see
     * loadContent), and the closeable flag makes navigation finish the whole activity.
     */
    protected static final String REL_KEY_URL = "me.everlive.common.URL";
    public static final String REL_KEY_CLOSEABLE = "me.everlive.common.IS_CLOSEABLE";

    /**
     * Saved-state keys written in onSaveInstanceState and read back in restoreView, so the toolbar
     * settings survive recreation.
     */
    protected static final String BUNDLE_KEY_ENABLE_TOOLBAR = "WebViewFragment:mIsEnableToolbar";
    protected static final String BUNDLE_KEY_TOOLBAR_OVERLAY = "WebViewFragment:mIsToolbarOverlay";

    /**
     * Saved-state key for hasRelocationWebView, so the status-bar offset is not added a second
     * time after recreation.
     */
    protected static final String BUNDLE_KEY_RELOCATED = "WebViewFragment:mHasRelocationWebView";

    private String url;

    private boolean closeable;
    /**
     * When true, payloads the page sends through shareCallback2 replace shareContent; when false
     * the content supplied in the arguments is kept.
     */
    private boolean shareControlByWebView;
    private boolean toolbarEnabled = true;
    /**
     * In overlay mode the web view is not pushed below the toolbar, the title is cleared, and page
     * titles are never copied into the toolbar.
     */
    private boolean toolbarOverlay = false;
    private CanRefreshLayout refreshLayout;
    private ProgressBar progressBar;
    private VideoEnableWebView webView;
    private TextView errorTextView;
    private CallbackWebViewClient webViewClient;
    private WebVideoChromeClient chromeClient;
    /**
     * Content used by the toolbar share action, set from the arguments or the page; while it is
     * null the share item stays hidden.
     */
    private ShareContent shareContent;

    /**
     * Assigned only in onCreateOptionsMenu, so updateShareMenu does nothing before the menu
     * exists.
     */
    private MenuItem shareMenuItem;

    /**
     * Becomes true once the status-bar height has been added to the top margins; because that call
     * adds rather than sets, the flag stops each later fullscreen exit from stacking another
     * offset.
     */
    private boolean hasRelocationWebView = false;

    /**
     * Kept apart from the layout so a value set before the views exist is applied in initWebView.
     */
    private boolean refreshEnabled = true;
    private String arrowType;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only these three flags are saved; url, closeable and the share settings are read again
        // from the arguments in restoreView.
        outState.putBoolean(BUNDLE_KEY_RELOCATED, hasRelocationWebView);
        outState.putBoolean(BUNDLE_KEY_ENABLE_TOOLBAR, toolbarEnabled);
        outState.putBoolean(BUNDLE_KEY_TOOLBAR_OVERLAY, toolbarOverlay);
    }

    @Override
    protected void onNavigationClick() {
        // A closeable page closes the whole activity, while otherwise goBack leaves fullscreen,
        // walks the web history, and only then finishes.
        if (closeable) {
            getActivity().finish();
        } else {
            goBack();
        }
    }

    @Override
    protected boolean isOverlayToolbar() {
        return toolbarOverlay;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.webview_fragment_layout;
    }

    @Override
    protected void restoreView(Bundle savedState, boolean hasSavedStated) {

        Bundle arguments = getArguments();
        if (arguments != null) {
            // The current url is the default, so a value passed to setUrl before the view was
            // restored survives when the argument is absent.
            url = arguments.getString(REL_KEY_URL, url);
            closeable = arguments.getBoolean(REL_KEY_CLOSEABLE, false);
            arrowType = arguments.getString("arrow_type");
            if (closeable) {
                getToolbar().setNavigationIcon(R.drawable.ic_close);
            }
            // Checked after the closeable icon, so this icon wins when both apply.
            if ("golden_arrow".equals(arrowType)) {
                getToolbar().setNavigationIcon(R.drawable.golden_arrow);
            }
            shareControlByWebView = arguments.getBoolean("me.everlive.jiayu.ui.family.IS_SHARE_CONTROL_BY_WEBVIEW", false);
            shareContent = (ShareContent) arguments.getSerializable("me.everlive.jiayu.ui.family.SHARE_CONTENT");
        }

        // Saved values override the field defaults and anything set through the public setters.
        if (savedState != null) {
            hasRelocationWebView = savedState.getBoolean(BUNDLE_KEY_RELOCATED, false);
            toolbarEnabled = savedState.getBoolean(BUNDLE_KEY_ENABLE_TOOLBAR, toolbarEnabled);
            toolbarOverlay = savedState.getBoolean(BUNDLE_KEY_TOOLBAR_OVERLAY, toolbarOverlay);
        }

        // Must run before loadContent and the addJsCallback calls below, because it creates the
        // webView and webViewClient they use.
        initWebView();

        // A recreated fragment skips the initial load instead of starting the page again.
        if (!hasSavedStated) {
            loadContent();
        }

        restoreState(savedState);

        // Overlay mode keeps the toolbar title empty; onPageFinished also refuses to fill it in
        // this mode.
        if (toolbarOverlay) {
            setTitle("");
        }

        // When the page controls sharing, its payload is parsed and the image URL is copied into
        // extra, which downloadShareImage later reads as the download source; in either mode the
        // share item's visibility is then refreshed from shareContent.
        addJsCallback("shareCallback2", new CallbackWebViewClient.JsCallback() {
            @Override
            public void onCallback(Object data, CallbackWebViewClient.JsResponder responder) {
                // 如果分享控制权在WebView(H5)
                if (shareControlByWebView) {
                    Log.e("share----->", "data.string   " + data.toString());
                    shareContent = parseShareContent(data.toString());
                    if (shareContent != null) {
                        shareContent.setExtra(shareContent.getImg());
                        Log.d("share----->", "pagUrl   " + shareContent.getUrlWithMemberCode());
                        Log.d("share----->", "path   " + shareContent.getAltUrlWithMemberCode());
                        Log.d("share----->", "img    " + shareContent.getImg());
                    }
                    updateShareMenu();

                } else {
                    // 分享控制权在  APP
                    updateShareMenu();
                }
            }
        });

        // web share
        addJsCallback("webviewShareCallback", new CallbackWebViewClient.JsCallback() {
            @Override
            public void onCallback(Object data, CallbackWebViewClient.JsResponder responder) {
                // Shares at once from the page payload without changing shareContent or the menu;
                // see handleWebShare.
                handleWebShare(data);
            }
        });

        // goBack
        addJsCallback("goBack", new CallbackWebViewClient.JsCallback() {
            @Override
            public void onCallback(Object data, CallbackWebViewClient.JsResponder responder) {
                // Steps back in web history only, without leaving fullscreen or finishing the
                // activity as goBack() would.
                getWebView().goBack();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.home_share, menu);
        // Until updateShareMenu runs, the item keeps the visibility given in the menu resource.
        shareMenuItem = menu.findItem(R.id.menu_share_article);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_share_article) {
            // Records the tap, then shares whatever shareContent currently holds.
            AppNavigator.showNotification(AppNavigator.TabTitles.mineTab,"搭配详情页","点击分享按钮");
            shareArticle();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the item only when content exists and its show flag equals 1; null content or any
     * other flag value hides it.
     */
    private void updateShareMenu() {
        if (shareMenuItem != null) {
            if (shareContent != null) {
                if (shareContent.getShow() == 1) {
                    shareMenuItem.setVisible(true);
                } else {
                    shareMenuItem.setVisible(false);
                }
            } else {
                shareMenuItem.setVisible(false);
            }
        }

    }

    private void loadContent() {
        if (url != null) {
            if (url.startsWith("http") || url.startsWith("file://")) {
                webView.loadUrl(url);
            } else {
                webView.loadData(url, "text/html", "utf-8");
            }
        }
    }


    @Override
    public boolean shouldUseToolbar() {
        return toolbarEnabled;
    }

    /**
     * Set whether the toolbar should be displayed above the web view.
     */
    public void setToolbarOverlay(boolean toolbarOverlay) {
        this.toolbarOverlay = toolbarOverlay;
    }

    /**
     * Set the display url.
     */
    public void setUrl(String url) {
        this.url = url;
        // Before the views exist the value is only stored, and restoreView loads it later.
        if (webView != null) {
            // Loading touches the web view, so off the owner thread the call is posted through
            // ActivityStack instead of run directly.
            if (ActivityStack.getInstance().isOwnerThread()) {
                loadContent();
            } else {
                ActivityStack.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        loadContent();
                    }
                });
            }
        }
    }

    protected String getUrl() {
        return url;
    }

    /**
     * Set the can refresh status.
     */
    public void setRefreshEnabled(boolean enableRefresh) {
        // Returning on an unchanged value keeps a refresh in progress from being ended for
        // nothing.
        if (enableRefresh == refreshEnabled) {
            return;
        }

        refreshEnabled = enableRefresh;
        if (refreshLayout != null) {
            // Any running refresh is ended before the layout is switched.
            refreshLayout.refreshComplete();
            refreshLayout.setRefreshEnabled(enableRefresh);
        }
    }


    /**
     * Disable the toolbar.
     */
    public void disableToolbar() {
        // Only clears the flag read by shouldUseToolbar; nothing is redrawn here.
        toolbarEnabled = false;
    }


    /**
     * Initialize the web view.
     */
    private void initWebView() {
        // The refresh layout and progress bar are looked up first because setTopMargin, called a
        // few steps below, adjusts both of them.
        refreshLayout = (CanRefreshLayout) findViewById(R.id.webview_refresh_layout);
        refreshLayout.setRefreshBackgroundResource(R.color.white);
        refreshLayout.setLoadMoreEnabled(false);
        refreshLayout.setRefreshEnabled(refreshEnabled);
        refreshLayout.setOnRefreshListener(this);

        progressBar = (ProgressBar) findViewById(R.id.webView_progress_bar);
        // Matches the 0 to 100 range that onProgressChanged reports.
        progressBar.setMax(100);

        webView = (VideoEnableWebView) findViewById(R.id.can_content_view);
        // With increase false the margins are set to exactly 0 rather than added to.
        if (!toolbarOverlay) {
            // Make sure the webview is below the toolbar
            setTopMargin(0, false);
        }

        webView.setOnScrollListener(this);

        ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);
        View videoContent = findViewById(R.id.nonVideoLayout);

        // Inflated without a parent; only the chrome client holds it.
        View loadingView = getActivity().getLayoutInflater().inflate(R.layout.webview_loading_layout, null);
        View errorPromptView = findViewById(R.id.error_prompt_view);
        View videoCover = findViewById(R.id.videoCover);
        hideErrorView(errorPromptView);

        // The chrome client gets both layouts plus the cover so it can move a page's video into
        // the fullscreen container and back.
        chromeClient = new ProgressWebChromeClient(videoContent, videoLayout, loadingView, webView, videoCover);
        // Entering fullscreen sets the fullscreen and keep-screen-on window flags, hides the
        // system bars and the activity toolbar; leaving clears all of them and shows the toolbar
        // again.
        chromeClient.setFullscreenListener(new WebVideoChromeClient.FullscreenListener() {
            @Override
            public void onFullscreenChanged(boolean fullscreen) {
                Window window = getActivity().getWindow();
                if (fullscreen) {
                    WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    window.setAttributes(attrs);
                    // The system UI flags are applied only from API 14.
                    if (android.os.Build.VERSION.SDK_INT >= 14) {
                        //noinspection all
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    }
                    ((ToolbarActivity) getActivity()).hideToolbar();
                } else {
                    WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    window.setAttributes(attrs);
                    if (android.os.Build.VERSION.SDK_INT >= 14) {
                        //noinspection all
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                    ((ToolbarActivity) getActivity()).showToolbar();
                    // On the first exit in overlay mode both views are pushed down by the
                    // status-bar height, e.g. margins 0 become 72 for a 72px bar; later exits skip
                    // this because the flag is set.
                    if (toolbarOverlay && !hasRelocationWebView) {
                        setTopMargin(((ToolbarActivity) getActivity()).getStatusBarHeight(), true);
                        hasRelocationWebView = true;
                    }
                }
                // Subclasses receive true on entering fullscreen and false on leaving it.
                onToolbarVisibilityChanged(fullscreen);
            }
        });
        chromeClient.setFileChooser(new WebVideoChromeClient.FileChooserCallback() {
            @Override
            public void onFileChoose(ValueCallback<Uri> uploadMsg, String acceptType, String mediaType) {
                onFileChooser(uploadMsg, acceptType, mediaType);
            }
        });
        webView.setWebChromeClient(chromeClient);

        // The error prompt view is passed as the client's loadingView, so the client shows it on
        // load errors and hides it when a page starts.
        webViewClient = new CustomWebViewClient(webView, errorPromptView);
        webView.setWebViewClient(webViewClient);
        errorTextView = (TextView) findViewById(R.id.error_prompt_text_view);
        // Tapping the error text reloads; onPageStarted then hides the prompt again.
        errorTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAppCacheEnabled(true);
        // File-URL access flags exist only from API 16.
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            // From API 19 the web view is rendered in software.
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        settings.setUseWideViewPort(true);
    }

    public void onFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String mediaType) {
    }

    private void hideErrorView(View errorView) {
    }

    /**
     * Both views get the same change so the progress bar stays aligned with the refresh layout;
     * increase adds to the current margin, otherwise the margin is replaced.
     */
    public void setTopMargin(int margin, boolean increase) {
        applyTopMargin(refreshLayout, margin, increase);
        applyTopMargin(progressBar, margin, increase);
    }

    /**
     * Set the top margin of a view.
     */
    public void applyTopMargin(View view, int margin, boolean increase) {
        // The view must carry FrameLayout params; missing params become match-parent ones.
        // Example: topMargin 10 with margin 72 gives 82 when increasing, 72 otherwise.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        if (increase) {
            layoutParams.topMargin += margin;
        } else {
            layoutParams.topMargin = margin;
        }
        view.setLayoutParams(layoutParams);
    }

    /**
     * Go back.
     */
    @Override
    public void goBack() {
        // Order matters: an open fullscreen video is closed first, then web history is used, and
        // only with no history left does the activity finish.
        if (!chromeClient.exitFullscreenIfShowing()) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                getActivity().finish();
            }
        }
    }

    /**
     * Get the web view.
     */
    public WebView getWebView() {
        return webView;
    }

    @Override
    public void onDestroy() {
        // Both fields are nulled after release, so a repeated call finds nothing to release.
        if (chromeClient != null) {
            chromeClient.release();
            chromeClient = null;
        }
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Delegates to the client created in initWebView; calling these before restoreView has run has
     * no client to use.
     */
    public void addJsCallback(String key, CallbackWebViewClient.JsCallback callback) {
        webViewClient.addJsCallback(key, callback);
    }

    public void callJs(String javaScriptCode) {
        webViewClient.callJs(javaScriptCode);
    }

    public void dispatchJsEvent(String key, Object value) {
        webViewClient.dispatchJsEvent(key, value);
    }

    /**
     * Called by ProgressWebChromeClient whenever progress reaches 100, with the web view's current
     * URL.
     */
    protected void onPageLoaded(String url) {}

    /**
     * Receives true on entering fullscreen video and false on leaving it.
     */
    protected void onToolbarVisibilityChanged(boolean fullscreen) {

    }

    @Override
    public void onRefresh() {
        if (webView != null) {
            // The pull spinner is dismissed at once; the progress bar shows the reload instead.
            refreshLayout.refreshComplete();
            webView.reload();
        }
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onRefreshFinish() {

    }

    /**
     * Returns null for an empty string or a payload Gson cannot parse; the parse error is logged,
     * not thrown.
     */
    protected ShareContent parseShareContent(String shareString) {
        ShareContent friend = null;
        if (!StringUtils.isEmpty(shareString)) {
            try {
                friend = new Gson().fromJson(shareString, ShareContent.class);
            } catch (Exception ex) {
                Logger.info("Parse share content error", ex);
            }
        }
        return friend;
    }

    /**
     * Unlike shareCallback2, the parsed content stays local; its image URL is copied into extra,
     * then the download and the dialog follow.
     */
    protected void handleWebShare(Object shareObj) {
        if (shareObj != null) {
            Log.e("share----->", "onWebViewShareCallback   " + shareObj.toString());
            ShareContent shareContent = parseShareContent(shareObj.toString());
            if (shareContent == null) {
                return;
            }
            shareContent.setExtra(shareContent.getImg());
            downloadShareImage(shareContent);
        }
    }

    protected void shareArticle() {
        // Shares the content from the arguments or the last shareCallback2 payload.
        downloadShareImage(shareContent);
    }

    protected void showShareDialog(ShareContent shareContent) {
        // A popup appears only while the fragment is attached and the content has a non-empty
        // title or description; otherwise the call does nothing.
        if (isAdded() && shareContent != null && (!StringUtils.isEmpty(shareContent.getTitle()) || !StringUtils.isEmpty(shareContent.getContent()))) {
            PosterSharePopup shareDialog = new PosterSharePopup(getActivity());
            shareDialog
                    .setWebpageUrl(shareContent.getUrlWithMemberCode())//小程序跳转
                    .setUserName("gh_000000000000")//原始id
                    .setPath(shareContent.getAltUrlWithMemberCode())//小程序跳转地址
                    .setTitle(shareContent.getTitle())//微信朋友圈与好友，标题
                    .setDescription(shareContent.getContent())//微信收藏，描述
                    .setThumbPath(shareContent.getImg());//本地封面路径
            shareDialog.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        }
    }

    public void downloadShareImage(final ShareContent shareContent) {
        // extra holds the remote image URL; when it is empty no progress is shown and nothing is
        // shared.
        if (TextUtils.isEmpty(shareContent.getExtra())) {
            return;
        }
        showProgress("正在加载");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String img_url = shareContent.getExtra();
                // A scheme-less value such as "//host/a.png" gets "http:" prepended before
                // download.
                if (!img_url.startsWith("http:") && !img_url.startsWith("https:")) {
                    img_url = "http:" + img_url;
                }
                Log.e("share----->", "img_url   " + img_url);
                Bitmap bitmap = BitmapLoader.loadBitmap(img_url);
                // On a failed download img becomes an empty string; otherwise it holds the path of
                // the saved local file, which the dialog uses as its thumbnail.
                if (bitmap == null) {
                    shareContent.setImg("");
                } else {
                    String imgPath = FileUtils.saveBitmap(bitmap, null, null);
                    shareContent.setImg(imgPath);
                }
                Log.e("share----->", "下载成功   " + shareContent.getImg());
                // View work is handed back through handler, since this worker thread must not
                // touch the UI.
                handler.obtainMessage(0, shareContent).sendToTarget();
            }
        }).start();
    }

    /**
     * A Handler built without a Looper binds to the thread that constructs the fragment, so
     * handleMessage runs there and can close the progress and show the dialog.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dismissProgress();
            showShareDialog((ShareContent) msg.obj);
            super.handleMessage(msg);
        }
    };

    /**
     * The web view client when loading a url.
     */
    public class CustomWebViewClient extends CallbackWebViewClient {
        /**
         * Holds the error prompt view passed from initWebView, despite its name.
         */
        private View loadingView;
        /**
         * Consulted for every resource request through both shouldInterceptRequest overloads.
         */
        private LocalContentInterceptor resourceInterceptor;

        public CustomWebViewClient(WebView rootView, View loadingView) {
            this(rootView, loadingView, null);
        }

        public CustomWebViewClient(WebView rootView, View loadingView, JsCallback jsCallback) {
            super(rootView, jsCallback);
            this.loadingView = loadingView;
            this.resourceInterceptor = new LocalContentInterceptor();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.verbose("On page started:" + url);
            super.onPageStarted(view, url, favicon);

            // A page start hides the prompt and shows the web view, which is how a reload after an
            // error recovers.
            loadingView.setVisibility(View.GONE);
            rootView.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.verbose("shouldOverrideUrlLoading: " + url);
            // URLs the base client does not consume are loaded in this web view; returning true in
            // every case keeps the system from handing any link to another app.
            if (!super.shouldOverrideUrlLoading(view, url)) {
                // Not handled by the base client, load it in this web view
                view.clearView();
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The page title is copied only while the toolbar title is empty and overlay is off,
            // so the first page's title sticks for later pages.
            if (StringUtils.isEmpty(getTitle()) && !toolbarOverlay) {
                Log.e("gggggg",url+"    -----    "+view.getTitle());
                setTitle(view.getTitle());
            }
            Logger.verbose("onPageFinished: " + url);
        }

        @Override
        @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Logger.info("load html error(" + error.getErrorCode() + ") " + error.getDescription());
            // The prompt shows when the failed request is this fragment's own URL, or is a
            // main-frame request failing with a connection, host-lookup or timeout code; && binds
            // tighter than ||.
            if (request.getUrl().toString().equals(WebViewFragment.this.url) || request.isForMainFrame() && (
                    error.getErrorCode() == -6 /* CONNECTION */||
                    error.getErrorCode() == -2 /* HOST_LOOKUP */ ||
                    error.getErrorCode() == -8 /* TIMEOUT */)) {
                loadingView.setVisibility(View.VISIBLE);
                rootView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.info("load html error(" + errorCode + ") " + description);
            // This callback has no main-frame check: a match on the fragment's URL or any of the
            // three codes shows the prompt.
            if ( failingUrl.equals(WebViewFragment.this.url) ||
                    errorCode == -6 /* CONNECTION */||
                    errorCode == -2 /* HOST_LOOKUP */ ||
                    errorCode == -8 /* TIMEOUT */) {
                loadingView.setVisibility(View.VISIBLE);
                rootView.setVisibility(View.GONE);
            }
        }

        @Override
        @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            super.onReceivedHttpError(view, request, response);
            Logger.error("Error load " + request.getUrl() + "\n" +
                    " Code:" + response.getStatusCode());
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler sslHandler, SslError error) {
            // The load waits on the user: positive proceeds with the certificate, negative
            // cancels, and neutral does nothing.
            showConfirm(-1, R.string.http_error_ssl_certificate_error, new DialogCallback.ButtonListener() {
                @Override
                public void onPositiveClick(DialogInterface dialog, Object data) {
                    sslHandler.proceed();
                }

                @Override
                public void onNegativeClick(DialogInterface dialog, Object data) {
                    sslHandler.cancel();
                }

                @Override
                public void onNeutralClick(DialogInterface dialog, Object data) {}
            });
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // The string overload serves older platforms and the request overload API 21 and up;
            // both route to the same interceptor.
            return resourceInterceptor.interceptRequest(view, url);
        }

        @Override
        @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return resourceInterceptor.interceptRequest(view, request.getUrl().toString());
        }
    }

    /**
     * The web view client for showing progress.
     */
    public class ProgressWebChromeClient extends WebVideoChromeClient {

        public ProgressWebChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView, VideoEnableWebView webView, View videoCover) {
            super(nonVideoLayout, videoLayout, loadingView, webView, videoCover);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progressBar.setProgress(newProgress);
            // At 100 the bar is hidden and subclasses are notified; any lower value shows it
            // again.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
                onPageLoaded(view.getUrl());
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }
}
