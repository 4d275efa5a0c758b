package com.draverex.niaoda;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.data.database.DatabaseHelper;
import com.draverex.niaoda.app.ui.BannerActivity;
import com.draverex.niaoda.app.ui.dashboard.DashboardActivity;
import com.draverex.niaoda.common.http.BaseRequest;
import com.draverex.niaoda.common.util.SharedPrefs;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Joins the app to the backend stand-in the way the start does: one server on loopback for the
 * whole run, hosts.xml in the app's files dir before HostConfig is first read, and a clean state
 * for every test (the app's singletons outlive a test in Robolectric's sandbox).
 */
public final class TestSupport {

    private static ApiServer server;

    private TestSupport() {
    }

    /** Call first in every test: a fresh backend and app state, pointed at the stand-in. */
    public static ApiServer server() {
        try {
            if (server == null) {
                server = ApiServer.start();
            }
            server.reset();
            server.writeHostsFile(RuntimeEnvironment.getApplication().getFilesDir());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The tables keep the database they opened: closed, they open the new test's one.
        DatabaseHelper.getInstance().close();
        for (String name : new String[]{"com.draverex.niaoda.app.data.database.DatabaseHelper",
                "com.draverex.niaoda.app.core.contacts.ContactManager",
                "com.draverex.niaoda.app.core.timeline.TimelineRepository",
                "com.draverex.niaoda.app.core.timeline.ArticlePublisher",
                "com.draverex.niaoda.app.core.navigation.Navigator",
                "com.draverex.niaoda.app.ui.diagnose.DiagnoseManager",
                "com.draverex.niaoda.common.tools.EventBus.RxBus"}) {
            forget(name, "instance");
        }
        // A reply the last test left undelivered parks later requests to its URL in Volley's queue
        // for good: a fresh queue, as in a new process.
        try {
            Field queue = BaseRequest.class.getDeclaredField("requestQueue");
            queue.setAccessible(true);
            ((RequestQueue) queue.get(null)).stop();
            queue.set(null, Volley.newRequestQueue(RuntimeEnvironment.getApplication()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The app's start read the session from the last test's database: read it again.
        SessionManager.getInstance().onShown();
        return server;
    }

    private static void forget(String className, String field) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A user on the stand-in, signed in through the app's own password login, as after a finished
     * login screen (the login screens themselves are tested on their own).
     */
    public static Map<String, Object> signIn(String mobile, String password, String name) {
        Map<String, Object> user = server.store.addUser(mobile, password, name);
        user.put("height", 170);
        user.put("weight", 60);
        boolean[] done = new boolean[1];
        SessionManager.getInstance().loginByPassword(mobile, password)
                .subscribe(response -> done[0] = true, error -> {
                    throw new AssertionError(error);
                });
        waitFor(() -> done[0]);
        return user;
    }

    /** A later run of the app (not the first): launcher, banner, then the dashboard. */
    public static DashboardActivity dashboard() {
        SharedPrefs.setBoolean(SharedPrefs.getFirstInKey(), false);
        start(BannerActivity.class, null);
        DashboardActivity dashboard = next(DashboardActivity.class);
        settle();
        return dashboard;
    }

    /** Runs the main looper until the condition holds (requests run on other threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets pending requests finish and their results reach the main thread. */
    public static void settle() {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts an activity the way the system would, through its whole start-up. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** The screen the app opened last: waits for its start and runs it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Class<T> type) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = app.getNextStartedActivity()) != null);
        if (!type.getName().equals(found[0].getComponent().getClassName())) {
            throw new AssertionError("opened " + found[0].getComponent().getClassName());
        }
        return start(type, found[0]);
    }
}
