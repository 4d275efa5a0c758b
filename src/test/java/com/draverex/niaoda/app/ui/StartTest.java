package com.draverex.niaoda.app.ui;

import com.draverex.niaoda.TestSupport;
import com.draverex.niaoda.app.ui.dashboard.DashboardActivity;
import com.draverex.niaoda.app.ui.login.LoginActivity;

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
    }
}
