/*
 * Colours the status bar on KitKat by making it translucent and placing a bar-high view of the
 * colour at the top of the decor view, reused on later calls through its tag. The first child of
 * the content frame is then set to fit system windows, so it is padded below the bar rather than
 * drawn under it. Call this after setContentView, or there is no child and that step is skipped.
 */
package com.draverex.niaoda.common.tools.statusbar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Status bar colour on Android 4.4: the bar is made translucent and a view of the bar's height
 * and the colour is laid under it, while the content keeps clear of the bar.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
class StatusBarCompatKitKat {
    /**
     * Tag that lets a second call find the existing view instead of adding another.
     */
    private static final String TAG_STATUS_BAR_VIEW = "StatusBarCompatKitKat:statusBarView";

    static void setStatusBarColor(Activity activity, int statusColor) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        ViewGroup decorView = (ViewGroup) window.getDecorView();
        View statusBarView = decorView.findViewWithTag(TAG_STATUS_BAR_VIEW);
        if (statusBarView == null) {
            statusBarView = new View(activity);
            statusBarView.setTag(TAG_STATUS_BAR_VIEW);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    StatusBarUtils.getStatusBarHeight(activity.getResources()));
            decorView.addView(statusBarView, params);
        }
        statusBarView.setBackgroundColor(statusColor);

        ViewGroup content = (ViewGroup) window.findViewById(Window.ID_ANDROID_CONTENT);
        View contentChild = content.getChildAt(0);
        if (contentChild != null) {
            contentChild.setFitsSystemWindows(true);
        }
    }
}
