/*
 * Covers how the app starts and the dashboard's home screen. On a fresh install BannerActivity
 * finishes at once and hands over to the guide, whose last page leads to login. Once the dashboard
 * has been shown, BannerActivity instead shows three slides from the test server, and its skip
 * button opens the dashboard. The other tests check that the home greeting is one of the config's
 * slogans, that pull-to-refresh shows an order just added on the server, and that the toolbar's
 * home button opens the start drawer. Every test starts the test server before touching a screen.
 */
package com.draverex.niaoda.app.ui;

import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.draverex.niaoda.R;
import com.draverex.niaoda.TestSupport;
import com.draverex.niaoda.app.NDApplication;
import com.draverex.niaoda.app.data.model.Greetings;
import com.draverex.niaoda.app.ui.dashboard.DashboardActivity;
import com.draverex.niaoda.app.ui.login.LoginActivity;
import com.draverex.niaoda.common.view.Banner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunShowsGuideThenLogin() {
        TestSupport.server();
        // With no earlier dashboard visit, BannerActivity decides where to go during start and is
        // already finishing when start returns.
        BannerActivity banner = TestSupport.start(BannerActivity.class, null);
        assertTrue(banner.isFinishing());
        GuideActivity guide = TestSupport.next(GuideActivity.class);
        ViewPager pager = guide.findViewById(R.id.guide_viewpager);
        // Jumps to guide page 2, settles, then clicks the pager's last child view, which must lead
        // on to LoginActivity.
        pager.setCurrentItem(2);
        TestSupport.settle();
        pager.getChildAt(pager.getChildCount() - 1).performClick();
        TestSupport.next(LoginActivity.class);
    }

    @Test
    public void laterRunShowsTheServerSlidesThenDashboard() {
        ApiServer server = TestSupport.server();
        // Showing the dashboard once is what sends the banner below down the returning-user path
        // instead of the guide.
        TestSupport.dashboard();

        BannerActivity banner = null;
        // The banner made again on the same config, as a turned screen is, asks for the same slides.
        for (int start = 0; start < 2; start++) {
            banner = TestSupport.start(BannerActivity.class, null);
            Banner bannerView = banner.findViewById(R.id.banner_view);
            List<? extends Banner.BannerItem> slides = bannerView.getData();
            // Three slides are expected. The first image URL only has to start with the server's
            // slide1 path, so a size or variant suffix after it still passes.
            assertEquals(3, slides.size());
            assertTrue(slides.get(0).getImageUrl(), slides.get(0).getImageUrl().startsWith(server.hostUrl() + "/niaoda/banner/slide1"));
            // The slide in the screen's variant loads, not the placeholder (from memory the
            // second time, without the fade).
            ImageView slide = (ImageView) bannerView.getChildAt(0);
            // Two drawable shapes pass: the bitmap itself, or a TransitionDrawable whose layer 1
            // (the layer it fades to) is that bitmap. Any other drawable means the placeholder is
            // still showing, and the wait goes on.
            TestSupport.waitFor(() -> slide.getDrawable() instanceof GlideBitmapDrawable || slide.getDrawable() instanceof TransitionDrawable
                    && ((TransitionDrawable) slide.getDrawable()).getDrawable(1) instanceof GlideBitmapDrawable);
        }
        // After the loop, banner holds the second, recreated instance, so skip is pressed on that
        // one.
        banner.findViewById(R.id.banner_skip_btn).performClick();
        TestSupport.next(DashboardActivity.class);
    }

    @Test
    public void homeTabGreetsFromTheConfigAndRefreshes() throws Exception {
        ApiServer server = TestSupport.server();
        // Signing in gives the home tab a member; user carries the member map whose member_code is
        // used below to add the order.
        Map<String, Object> user = TestSupport.signIn("13800000001", "secret1", "小明");
        DashboardActivity dashboard = TestSupport.dashboard();
        // The config may arrive after the home tab's first greeting; the greeting is picked again
        // every 2 minutes.
        NDApplication app = (NDApplication) RuntimeEnvironment.getApplication();
        TestSupport.waitFor(() -> app.getSystemConfig() != null);
        // Advancing the main looper by two minutes runs the periodic greeting pick once more, now
        // with the config already loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));

        String greeting = ((TextView) dashboard.findViewById(R.id.home_welcome)).getText().toString();
        boolean fromConfig = false;
        // The greeting passes if it equals the "slogan" field of any entry in the server config's
        // "slogans" list.
        for (Object slogan : (List<?>) server.files.config.get("slogans")) {
            fromConfig |= greeting.equals(((Map<?, ?>) slogan).get("slogan"));
        }
        assertTrue(greeting, fromConfig);

        SwipeRefreshLayout refresh = dashboard.findViewById(R.id.refresh_layout);
        // SwipeRefreshLayout keeps its listener in the private field mListener. Reflection reaches
        // it, so the refresh can be fired without simulating a drag.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // A new order on the server shows after a pull.
        assertEquals(View.VISIBLE, TestSupport.homeRow(dashboard, 3).findViewById(R.id.home_shopping_history_empty_view).getVisibility());
        // The order is added for the signed-in member's member_code, with a store name, 599 and
        // two image names. Home row 3 must then switch from its empty view to showing that store.
        server.home.addOrder((String) ((Map<?, ?>) user.get("member")).get("member_code"), "武林银泰店", 599, "a.jpg", "b.jpg");
        // Setting refreshing first mirrors a real pull. The wait on !isRefreshing then shows the
        // app cleared the spinner itself once the reload finished.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        TestSupport.waitFor(() -> !refresh.isRefreshing());
        TestSupport.waitFor(() -> "武林银泰店".equals(((TextView) TestSupport.homeRow(dashboard, 3)
                .findViewById(R.id.home_shopping_order_from)).getText().toString()));
    }

    @Test
    public void homeButtonOpensTheDrawer() {
        TestSupport.server();
        DashboardActivity dashboard = TestSupport.dashboard();
        DrawerLayout drawer = dashboard.findViewById(R.id.home_activity_root);
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        Toolbar toolbar = dashboard.findViewById(R.id.toolbar);
        // Every ImageButton child of the toolbar is clicked, and the navigation (home) button is
        // among them.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        // Steps 60 frames of 16 ms each, about one second, by hand. computeScroll is called each
        // frame so the drawer's slide advances even though nothing is drawn.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));
    }
}
