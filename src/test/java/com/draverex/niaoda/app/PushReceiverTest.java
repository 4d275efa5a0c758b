/*
 * Plays the push service's notification-opened broadcast with different JSON extras and checks
 * where the app goes. An extra with a url opens WebViewActivity, whose CollocationDetailFragment
 * loads exactly that url. An extra without a url opens the dashboard. Each broadcast is settled,
 * and TestSupport.next then takes the started intent and asserts its class.
 */
package com.draverex.niaoda.app;

import android.app.Application;
import android.content.Intent;

import com.draverex.niaoda.TestSupport;
import com.draverex.niaoda.app.ui.collocation.CollocationDetailFragment;
import com.draverex.niaoda.app.ui.dashboard.DashboardActivity;
import com.draverex.niaoda.common.WebViewActivity;
import com.draverex.niaoda.common.http.HostConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    @Test
    public void openedPushWithAUrlOpensTheDetailPageElseTheDashboard() {
        TestSupport.server();
        String url = HostConfig.getHtmlUrl() + "post-detail.php?id=42";
        open("{\"url\":\"" + url + "\",\"post_id\":42,\"wx_title\":\"Look\"}");
        WebViewActivity page = TestSupport.next(WebViewActivity.class);
        Object fragment = page.getSupportFragmentManager().findFragmentByTag("WebViewActivity_fragment");
        assertTrue(fragment instanceof CollocationDetailFragment);
        // The shadow WebView records the last url given to it, which lets the test compare the
        // exact string without any page loading.
        assertEquals(url, shadowOf(((CollocationDetailFragment) fragment).getWebView()).getLastLoadedUrl());

        // The same post id without a url must lead to the dashboard; next fails if any other
        // screen opens.
        open("{\"post_id\":42}");
        TestSupport.next(DashboardActivity.class);
    }

    /** The push service's broadcast when the user taps the notification. */
    private static void open(String extra) {
        Application app = RuntimeEnvironment.getApplication();
        Intent push = new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED");
        // The action, the package-name category and the extra key mirror the push service's own
        // broadcast, so the app handles it as a real notification tap.
        push.addCategory(app.getPackageName());
        push.putExtra("cn.jpush.android.EXTRA", extra);
        app.sendBroadcast(push);
        TestSupport.settle();
    }
}
