/*
 * Process-wide registry of BaseActivity instances plus the one treated as current, with a Handler
 * for posting work. getInstance lazily creates the single instance. Its no-argument Handler binds
 * to the Looper of the thread that makes that first call, so post, postDelayed and cancel run or
 * remove work on that thread. isOwnerThread compares the calling thread with whatever id
 * setThreadId last stored.
 */
package com.draverex.niaoda.common.tools;

import android.os.Handler;

import com.draverex.niaoda.common.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityStack {

    private List<BaseActivity> activities = new ArrayList<BaseActivity>();
    private BaseActivity current;
    private static ActivityStack instance;
    private Handler handler;
    private long threadId;

    private ActivityStack() {
        this.handler = new Handler();
    }

    public static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    public boolean isOwnerThread() {
        return Thread.currentThread().getId() == threadId;
    }

    public void push(BaseActivity activity) {
        // Pushing an activity that is already present keeps its original list position but still
        // makes it current.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
        current = activity;
    }

    public void remove(BaseActivity activity) {
        activities.remove(activity);
        // current is cleared only when the removed activity was current, and no earlier activity
        // is promoted in its place.
        if (current == activity) {
            current = null;
        }
    }

    public void setCurrent(BaseActivity activity) {
        current = activity;
    }

    public BaseActivity getCurrent() {
        return current;
    }

    public void post(Runnable r) {
        handler.post(r);
    }

    public void postDelayed(Runnable r, long delayMillis) {
        handler.postDelayed(r, delayMillis);
    }

    /**
     * Removes only pending posts of this exact Runnable that have not yet run.
     */
    public void cancel(Runnable r) {
        handler.removeCallbacks(r);
    }
}
