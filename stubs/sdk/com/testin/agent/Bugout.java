// Stand-in for the Testin Bugout crash reporter: uploads nothing; its crash handler logs the crash
// and hands on to the handler that was there before, so the app's hook is never called.
package com.testin.agent;

import android.content.Context;
import android.util.Log;

public final class Bugout {

    private static String userInfo;
    private static boolean handlerInstalled;

    private Bugout() {
    }

    public static void setUserInfo(String info) {
        userInfo = info;
    }

    public static void uploadException(Context context, String message, Throwable t) {
    }

    public static synchronized void setBugoutUncaughtExceptionHandler(BugoutUncaughtExceptionHandler handler) {
        if (handlerInstalled) {
            return;
        }
        handlerInstalled = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                Log.e("Bugout", "Crash in " + thread.getName() + " (user " + userInfo + ")", e);
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                } else {
                    System.err.print("Exception in thread \"" + thread.getName() + "\" ");
                    e.printStackTrace();
                }
            }
        });
    }
}
