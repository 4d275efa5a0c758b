/*
 * WebView that passes each scroll of its content on to one optional ScrollListener, after the
 * WebView's own handling.
 */
package com.draverex.niaoda.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view of the web pages: plays video full screen through WebVideoChromeClient and tells a
 * listener when its content scrolls.
 */
public class VideoEnableWebView extends WebView {
    private ScrollListener scrollListener;

    public VideoEnableWebView(Context context) {
        super(context);
    }

    public VideoEnableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEnableWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A null listener stops the forwarding.
     */
    public void setOnScrollListener(ScrollListener listener) {
        this.scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        // Super runs first, so the WebView has finished its own scroll handling before the
        // listener hears of it.
        super.onScrollChanged(left, top, oldLeft, oldTop);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(left, top, oldLeft, oldTop);
        }
    }

    /**
     * Its only method is default, so this is not a functional interface; a listener must be an
     * object that overrides onScrollChanged, not a lambda.
     */
    public interface ScrollListener {
        /**
         * The content scrolled from the old position to the new one. Ignored unless overridden.
         */
        default void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        }
    }
}
