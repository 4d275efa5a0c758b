package com.draverex.niaoda.app.ui;

import android.support.v4.view.ViewPager;

import com.draverex.niaoda.R;
import com.draverex.niaoda.TestSupport;
import com.draverex.niaoda.app.ui.dashboard.DashboardActivity;
import com.draverex.niaoda.app.ui.login.LoginActivity;
import com.draverex.niaoda.common.util.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunShowsGuideThenLogin() {
        TestSupport.server();
        BannerActivity banner = TestSupport.start(BannerActivity.class, null);
        assertTrue(banner.isFinishing());
        GuideActivity guide = TestSupport.next(GuideActivity.class);
        ViewPager pager = guide.findViewById(R.id.guide_viewpager);
        pager.setCurrentItem(2);
        TestSupport.settle();
        pager.getChildAt(pager.getChildCount() - 1).performClick();
        TestSupport.next(LoginActivity.class);
    }

    @Test
    public void laterRunShowsBannerThenDashboard() {
        stubserver.ApiServer server = TestSupport.server();
        SharedPrefs.setBoolean(SharedPrefs.getFirstInKey(), false);
        BannerActivity banner = TestSupport.start(BannerActivity.class, null);
        DashboardActivity dashboard = TestSupport.next(DashboardActivity.class);
        TestSupport.settle();
    }

    @Test
    public void signedIn() {
        stubserver.ApiServer server = TestSupport.server();
        TestSupport.signIn("13800000001", "secret1", "小明");
        DashboardActivity dashboard = TestSupport.dashboard();
    }
}
