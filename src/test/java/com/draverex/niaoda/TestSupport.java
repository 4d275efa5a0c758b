package com.draverex.niaoda;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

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
import com.draverex.niaoda.common.http.HostConfig;
import com.draverex.niaoda.common.tools.WorkerThread;
import com.draverex.niaoda.common.util.SharedPrefs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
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
        // The worker thread may still wait on a reply the last test left undelivered: a new one.
        forget("com.draverex.niaoda.common.tools.WorkerThread", "instance");
        WorkerThread.getInstance().start();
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

    /**
     * A post the user publishes on the stand-in, sent as the app's publish form gives it (name,
     * value, ...: title, content, status, groups[0], fids[0], images[0][src]); the stand-in's post.
     */
    public static Map<String, Object> publish(Map<String, Object> user, String... form) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(server.apiUrl() + "/post").openConnection();
            http.setRequestMethod("PUT");
            http.setDoOutput(true);
            http.setRequestProperty("X-EL-KEY", server.store.openSession(user));
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < form.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            http.getInputStream().close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return server.posts.posts.get(server.posts.posts.size() - 1);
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

    /**
     * What the main thread threw while the step ran where the app's callbacks catch nothing, as
     * RxAndroid hands such errors to the thread's handler instead of the test.
     */
    public static List<Throwable> crashesDuring(Runnable step) {
        Thread main = Thread.currentThread();
        Thread.UncaughtExceptionHandler crashHandler = main.getUncaughtExceptionHandler();
        List<Throwable> crashes = new ArrayList<>();
        main.setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            step.run();
        } finally {
            main.setUncaughtExceptionHandler(crashHandler);
        }
        return crashes;
    }

    /** Lets pending requests finish and their results reach the main thread. */
    public static void settle() {
        int[] rounds = {0};
        waitFor(() -> rounds[0]++ == 30);
    }

    /** Lays a view out on a phone-sized screen so its rows are there to read and click. */
    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
    }

    /** Pulls the list of a CanRefreshLayout up at its end and lets go, as a finger asks for more. */
    public static void pullUp(Activity screen, int refreshLayoutId) {
        View refresh = screen.findViewById(refreshLayoutId);
        View list = refresh.findViewById(R.id.can_content_view);
        layout(screen.getWindow().getDecorView());
        if (list instanceof ListView) {
            ((ListView) list).setSelection(((ListView) list).getCount() - 1);
        } else {
            ((RecyclerView) list).scrollToPosition(((RecyclerView) list).getAdapter().getItemCount() - 1);
        }
        layout(screen.getWindow().getDecorView());
        long time = SystemClock.uptimeMillis();
        for (int[] event : new int[][]{{MotionEvent.ACTION_DOWN, 1000}, {MotionEvent.ACTION_MOVE, 700},
                {MotionEvent.ACTION_MOVE, 0}, {MotionEvent.ACTION_UP, 0}}) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(time, time, event[0], 100, event[1], 0));
        }
    }

    /** A row of the home tab's list, scrolled into view. */
    public static View homeRow(DashboardActivity dashboard, int position) {
        RecyclerView list = dashboard.findViewById(R.id.home_content_list);
        list.scrollToPosition(position);
        settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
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

    /** The app's API host, as HostConfig read it from hosts.xml. */
    public static void pointApiAt(String host) throws ReflectiveOperationException {
        for (String[] value : new String[][]{{"apiHost", host}, {"apiUrl", host + "/api"}}) {
            Field field = HostConfig.class.getDeclaredField(value[0]);
            field.setAccessible(true);
            field.set(null, value[1]);
        }
    }

    public static long id(Map<String, Object> user) {
        return ((Number) user.get("id")).longValue();
    }

    /** Both users asked each other on the stand-in. */
    public static void befriend(Map<String, Object> a, Map<String, Object> b) {
        server.friends.request(id(a), id(b), "");
        server.friends.request(id(b), id(a), "");
    }

    /** Drags a ruler left by the given number of its steps (8dp each). */
    public static void drag(View ruler, int steps) {
        float from = 400;
        float to = from - steps * 8 * ruler.getResources().getDisplayMetrics().density;
        long time = SystemClock.uptimeMillis();
        ruler.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from, 10, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, to, 10, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, to, 10, 0));
    }

    /** The WeChat app, signed as the served opensdk checks it. */
    public static void installWeChat() throws Exception {
        Field field = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        field.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.signatures = new Signature[]{new Signature((String) field.get(null))};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}
