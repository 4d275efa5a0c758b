/*
 * Lazily created holder of one HandlerThread. start must be called before post, postDelayed or
 * cancel, because the handler stays null until then.
 */
package com.draverex.niaoda.common.tools;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One background thread with a looper for the app's delayed and off-screen jobs. ActivityStack
 * does the same on the UI thread.
 */
public class WorkerThread {

    private static WorkerThread instance;
    private HandlerThread thread;
    private Handler handler;

    private WorkerThread() {
    }

    public static WorkerThread getInstance() {
        if (instance == null) {
            instance = new WorkerThread();
        }
        return instance;
    }

    /**
     * Starts the thread unless it is already running.
     */
    public synchronized void start() {
        // A thread that has ended is replaced by a new thread with a fresh handler.
        if (thread == null || !thread.isAlive()) {
            thread = new HandlerThread("WorkerThread");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    /**
     * Runs r on the worker thread, in order with the other posts.
     */
    public void post(Runnable r) {
        handler.post(r);
    }

    public void postDelayed(Runnable r, long delayMillis) {
        handler.postDelayed(r, delayMillis);
    }

    public void cancel(Runnable r) {
        handler.removeCallbacks(r);
    }
}
