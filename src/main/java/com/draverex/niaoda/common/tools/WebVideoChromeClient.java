/*
 * Swaps a page's video into a separate full-screen container and back, and forwards the page's
 * file inputs to a FileChooserCallback. The web view drives onShowCustomView and onHideCustomView.
 * customView and customViewCallback show whether full screen is active, and every exit goes
 * through onHideCustomView so that the views and the listener return to normal. release must run
 * before the screen goes away, to drop the listeners and detach from the web view.
 */
package com.draverex.niaoda.common.tools;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.draverex.niaoda.common.view.VideoEnableWebView;

/**
 * A chrome client that plays a page's video full screen, in videoLayout over the hidden page
 * content, and hands file inputs of the page to a chooser.
 */
public class WebVideoChromeClient extends WebChromeClient implements NOProguard {
    private final View nonVideoLayout;
    private final ViewGroup videoLayout;
    private final View loadingView;
    private final VideoEnableWebView webView;
    private final View videoCover;

    private View customView;
    /**
     * Held only during full screen; null means the page content is showing.
     */
    private CustomViewCallback customViewCallback;
    private FullscreenListener fullscreenListener;
    private FileChooserCallback fileChooser;

    /**
     * @param nonVideoLayout the page content, hidden while a video plays full screen
     * @param videoLayout    holds the full-screen video
     * @param loadingView    shown while a video loads
     * @param videoCover     the backdrop shown behind the full-screen video
     */
    public WebVideoChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView,
                                VideoEnableWebView webView, View videoCover) {
        this.nonVideoLayout = nonVideoLayout;
        this.videoLayout = videoLayout;
        this.loadingView = loadingView;
        this.webView = webView;
        this.videoCover = videoCover;
    }

    public void setFullscreenListener(FullscreenListener listener) {
        this.fullscreenListener = listener;
    }

    public void setFileChooser(FileChooserCallback fileChooser) {
        this.fileChooser = fileChooser;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second video while one is already full screen is refused at once by telling the web
        // view it is hidden.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        // INVISIBLE, not GONE, keeps the page laid out underneath while the video covers it.
        nonVideoLayout.setVisibility(View.INVISIBLE);
        videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayout.setVisibility(View.VISIBLE);
        if (videoCover != null) {
            videoCover.setVisibility(View.VISIBLE);
        }
        if (fullscreenListener != null) {
            fullscreenListener.onFullscreenChanged(true);
        }
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // The requested orientation is ignored; both variants share one path.
        onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        if (customView == null) {
            return;
        }
        // These steps undo onShowCustomView in reverse.
        videoLayout.removeView(customView);
        videoLayout.setVisibility(View.INVISIBLE);
        if (videoCover != null) {
            videoCover.setVisibility(View.GONE);
        }
        nonVideoLayout.setVisibility(View.VISIBLE);
        customView = null;
        // The fields are cleared before the callback runs, so a nested onHideCustomView call from
        // it returns early instead of hiding twice.
        CustomViewCallback callback = customViewCallback;
        customViewCallback = null;
        callback.onCustomViewHidden();
        if (fullscreenListener != null) {
            fullscreenListener.onFullscreenChanged(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        return loadingView;
    }

    /**
     * Leaves full screen if a video plays in it.
     *
     * @return true if it did
     */
    public boolean exitFullscreenIfShowing() {
        if (customView != null) {
            // True means full screen was left, which a caller can use to stop further handling of
            // the event.
            onHideCustomView();
            return true;
        }
        return false;
    }

    /**
     * Called by the web view before Android 5.0 for a file input.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        if (fileChooser != null) {
            fileChooser.onFileChoose(uploadMsg, acceptType, capture);
        } else {
            // With no chooser the page gets null at once, so its file input is not left waiting.
            uploadMsg.onReceiveValue(null);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        if (fileChooser == null) {
            // Returning false hands the input back to the web view, and filePathCallback is never
            // called.
            return false;
        }
        // Adapts the single-Uri chooser to the array form. A null stays null as a cancel, and one
        // Uri becomes a one-element array, so only one file can come back.
        fileChooser.onFileChoose(new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri uri) {
                filePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
            }
        }, TextUtils.join(",", fileChooserParams.getAcceptTypes()), fileChooserParams.isCaptureEnabled() ? "camera" : "");
        return true;
    }

    /**
     * Leaves full screen without telling the listener and detaches from the web view.
     */
    public void release() {
        // The listener is cleared first so that the exit below does not report leaving full screen
        // to it.
        fullscreenListener = null;
        fileChooser = null;
        exitFullscreenIfShowing();
        // Detaching stops the web view from calling this client after release.
        webView.setWebChromeClient(null);
    }

    public interface FullscreenListener {
        void onFullscreenChanged(boolean fullscreen);
    }

    public interface FileChooserCallback {
        /**
         * @param acceptType the accepted types of the file input, comma-separated
         * @param mediaType  the input's capture hint: its capture attribute, or "camera" when
         *                   Android 5.0 and later report a capture
         */
        void onFileChoose(ValueCallback<Uri> uploadMsg, String acceptType, String mediaType);
    }
}
