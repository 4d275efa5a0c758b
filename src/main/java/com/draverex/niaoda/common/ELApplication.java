/*
 * Application class that starts the shared worker thread at construction and runs launch setup in
 * onCreate. It holds a static flag that BaseActivity sets when deferred startup has finished, and
 * its static helpers resolve strings against the application context.
 */
package com.draverex.niaoda.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.webkit.WebView;

import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.common.tools.ActivityStack;
import com.draverex.niaoda.common.tools.WorkerThread;
import com.draverex.niaoda.common.tools.qrcodescanner.DisplayInitializer;
import com.draverex.thridparty.BaseApplication;

public class ELApplication extends BaseApplication {
    private static boolean initialized = false;

    public ELApplication() {
        // Records the constructing thread, which for an Application is the main thread, and starts
        // the worker thread before any component runs.
        ActivityStack.getInstance().setThreadId(Thread.currentThread().getId());
        WorkerThread.getInstance().start();
    }

    public static Context getAppContext() {
        return appContext;
    }


    public static String getResString(int resId) {
        return getAppContext().getString(resId);
    }

    public static String formatString(int resId, Object... args) {
        return getAppContext().getString(resId, args);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        SessionManager.getInstance().onShown();
        trackEvent("App", "启动App", null);

        DisplayInitializer.initDisplayMetrics(this);

        // On API 19 and above, WebView contents debugging is switched off when the build is
        // debuggable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ApplicationInfo info = getApplicationInfo();

            if ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(false);
            }
        }
    }

    public static void markInitialized() {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
