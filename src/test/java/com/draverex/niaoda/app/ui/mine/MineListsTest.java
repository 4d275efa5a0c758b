/*
 * Checks the "mine" lists reached from the dashboard drawer against a stub API server: own posts,
 * a group's posts, favourites and the web-based lists. Each test builds its data on the server
 * through TestSupport (users, friendships, groups, posts, recommendations) and opens the
 * dashboard. It then follows clicks to a list screen and waits for the adapter count or the loaded
 * URL to match. Finally it checks the server, the local tables or the latest toast. Deletes go
 * through a long-click and the first item of the dialog that follows.
 */
package com.draverex.niaoda.app.ui.mine;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.TestSupport;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.data.database.dao.FavoriteTable;
import com.draverex.niaoda.app.data.database.dao.TimelineTable;
import com.draverex.niaoda.app.data.model.Timeline;
import com.draverex.niaoda.app.ui.contacts.GroupDetailActivity;
import com.draverex.niaoda.app.ui.contacts.GroupListActivity;
import com.draverex.niaoda.app.ui.dashboard.DashboardActivity;
import com.draverex.niaoda.app.ui.family.ArticleDetailFragment;
import com.draverex.niaoda.common.WebViewActivity;
import com.draverex.niaoda.common.WebViewFragment;
import com.draverex.niaoda.common.http.HostConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import stubserver.ApiServer;
import stubserver.GroupApi;

import static com.draverex.niaoda.TestSupport.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MineListsTest {

    /**
     * Stub server of the current test, set at the start of the tests that inspect it.
     */
    private ApiServer server;

    @Test
    public void ownPostsPageByTwentyAndOneIsDeletedHereAndOnTheServer() {
        server = TestSupport.server();
        Map<String, Object> bob = TestSupport.signIn("13800000001", "secret1", "Bob");
        // Dates a minute apart make 日记 20 the newest and give the list a fixed order.
        for (int i = 0; i < 21; i++) {
            // a minute apart
            TestSupport.publish(bob, "content", "日记 " + i).put("date", 1500000000L + 60 * i);
        }
        DashboardActivity dashboard = TestSupport.dashboard();
        dashboard.findViewById(R.id.home_left_menu_articles).performClick();
        MineArticleActivity mine = TestSupport.next(MineArticleActivity.class);
        RecyclerView list = (RecyclerView) mine.findViewById(R.id.can_content_view);
        // The first page holds 20 rows; pulling up the refresh layout loads the 21st.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 20);
        TestSupport.pullUp(mine, R.id.mine_family_refresh_layout);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 21);

        list.scrollToPosition(0);
        // Laying out after the scroll makes child 0 the first row.
        TestSupport.layout(list);
        View newest = list.getChildAt(0);
        assertEquals("日记 20", text(newest, R.id.draft_content));
        newest.performLongClick();
        TestSupport.settle();
        // The first dialog item deletes the post, locally and on the server.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 20);
        assertEquals(mine.getString(R.string.article_delete_successfully_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(20, server.posts.posts.size());
        // The local timeline copy for this author also holds 20 posts, with 日记 19 now first.
        List<Timeline> stored = TimelineTable.getInstance().queryByAuthor(SessionManager.getInstance().getUserId(), 0, 30);
        assertEquals(20, stored.size());
        assertEquals("日记 19", stored.get(0).getContent());
    }

    @Test
    public void friendsPostToAGroupShowsInThatGroupsPostsWithoutDelete() {
        server = TestSupport.server();
        Map<String, Object> kim = server.store.addUser("13800000002", "secret2", "Kim");
        Map<String, Object> bob = TestSupport.signIn("13800000001", "secret1", "Bob");
        TestSupport.befriend(bob, kim);
        // Kim's group Family; Bob is added as a member so the group appears in his group list.
        Map<String, Object> family = server.groups.create(id(kim), "Family", "", 2);
        GroupApi.members(family).add(id(bob));
        // Only this post is addressed to the group; 只给自己 has the same status without a group, and
        // Bob's own post has neither, so neither may appear.
        TestSupport.publish(kim, "content", "家庭聚会", "status", "1", "groups[0]", family.get("id").toString());
        TestSupport.publish(kim, "content", "只给自己", "status", "1");
        TestSupport.publish(bob, "content", "我的日记");
        TestSupport.dashboard().findViewById(R.id.home_left_menu_groups).performClick();
        RecyclerView groups = (RecyclerView) TestSupport.next(GroupListActivity.class).findViewById(R.id.group_list_view);
        // rowWithText returns null until the row is bound, so waitFor polls it.
        TestSupport.waitFor(() -> rowWithText(groups, R.id.group_name_text_view, "Family") != null);
        rowWithText(groups, R.id.group_name_text_view, "Family").performClick();
        GroupDetailActivity detail = TestSupport.next(GroupDetailActivity.class);
        TestSupport.settle();
        detail.findViewById(R.id.group_post_num_item_container).performClick();

        MineArticleActivity posts = TestSupport.next(MineArticleActivity.class);
        RecyclerView list = (RecyclerView) posts.findViewById(R.id.can_content_view);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1);
        TestSupport.layout(list);
        assertEquals("家庭聚会", text(list.getChildAt(0), R.id.draft_content));
        list.getChildAt(0).performLongClick();
        TestSupport.settle();
        // A row in another user's group posts raises no delete dialog on long-click.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void favouritedPostIsListedOpensAndIsDeleted() throws Exception {
        server = TestSupport.server();
        Map<String, Object> kim = server.store.addUser("13800000002", "secret2", "Kim");
        TestSupport.signIn("13800000001", "secret1", "Bob");
        Map<String, Object> post = TestSupport.publish(kim, "title", "荷花", "content", "西湖的荷花开了", "images[0][src]", "2_lotus.jpg");
        // The post's social_token ties together the recommendation, the favourite and the detail
        // URL.
        String token = (String) post.get("social_token");
        // Publishing it under recommand.json puts it on the dashboard, where the fav count button
        // favourites it.
        server.home.publishRecommendations("recommand.json", List.of(Map.of("social_token", token)));
        DashboardActivity dashboard = TestSupport.dashboard();
        dashboard.findViewById(R.id.recommend_fav_cnt).performClick();
        TestSupport.waitFor(() -> server.timelines.favorites.size() == 1);

        dashboard.findViewById(R.id.home_left_menu_favorites).performClick();
        MineFavoriteActivity favourites = TestSupport.next(MineFavoriteActivity.class);
        RecyclerView list = (RecyclerView) favourites.findViewById(R.id.can_content_view);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1);
        TestSupport.layout(list);
        View row = list.getChildAt(0);
        assertEquals("荷花", text(row, R.id.collect_title));
        assertEquals("西湖的荷花开了", text(row, R.id.collect_content));
        assertEquals("Kim", text(row, R.id.collect_user_name));
        row.performClick();
        WebViewActivity page = TestSupport.next(WebViewActivity.class);
        Fragment detail = page.getSupportFragmentManager().getFragments().get(0);
        assertTrue(detail instanceof ArticleDetailFragment);
        // The detail page loads post-social.php with the token as k and na set to 1.
        assertEquals(HostConfig.buildApiUrl("post-social.php", "k", token, "na", "1"),
                shadowOf(((WebViewFragment) detail).getWebView()).getLastLoadedUrl());

        // A delete that cannot reach the server leaves the row, and the app runs on.
        try (ServerSocket socket = new ServerSocket(0)) {
            TestSupport.pointApiAt("http://127.0.0.1:" + socket.getLocalPort());
        }
        try {
            assertEquals(List.of(), TestSupport.crashesDuring(() -> {
                row.performLongClick();
                TestSupport.settle();
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
                TestSupport.settle();
            }));
        } finally {
            TestSupport.pointApiAt(server.hostUrl());
        }
        assertEquals(1, list.getAdapter().getItemCount());
        row.performLongClick();
        TestSupport.settle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertTrue(server.timelines.favorites.isEmpty());
        // The delete is checked in the server's favourite list, in the post's entry in the home
        // favourites, and in the local FavoriteTable.
        assertTrue(server.home.favorites.get(token).isEmpty());
        assertTrue(FavoriteTable.getInstance().findAll().isEmpty());
    }

    @Test
    public void drawerWebListsCarryTheTokenAndEditModeReachesThePage() throws Exception {
        TestSupport.server();
        TestSupport.signIn("13800000001", "secret1", "Bob");
        DashboardActivity dashboard = TestSupport.dashboard();
        // Each row pairs a drawer button with the page its list loads; every URL carries the
        // session key as token.
        Object[][] rows = {{R.id.home_fav_btn, "mine-fav.php"}, {R.id.home_like_btn, "mine-like.php"},
                {R.id.home_img_btn, "mine-post.php"}, {R.id.home_left_menu_single_fav, "mine-fav-product.php"},
                {R.id.home_left_menu_single_like, "mine-like-product.php"}};
        // Kept after the loop, so edit mode below runs on the last page, mine-like-product.php.
        WebViewActivity page = null;
        WebView web = null;
        for (Object[] row : rows) {
            dashboard.findViewById((Integer) row[0]).performClick();
            page = TestSupport.next(WebViewActivity.class);
            WebViewFragment list = (WebViewFragment) page.getSupportFragmentManager().getFragments().get(0);
            assertTrue(list instanceof ArticlesFragment);
            web = list.getWebView();
            assertEquals(HostConfig.buildApiUrl((String) row[1], "token", SessionManager.getInstance().getKey()),
                    shadowOf(web).getLastLoadedUrl());
        }

        // The edit item's title turns to the cancel text, and the page is sent setEditMode with
        // mode "1".
        assertTrue(shadowOf(page).clickMenuItem(R.id.action_menu_edit));
        assertEquals(page.getString(R.string.btn_cancel_text),
                shadowOf(page).getOptionsMenu().findItem(R.id.action_menu_edit).getTitle().toString());
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"setEditMode\"") && js.contains("{\"mode\":\"1\"}"));

        // The page opens one of its posts through the app.
        String url = HostConfig.buildApiUrl("post-detail.php", "k", "look1");
        // The page's callback passes its target as URL-encoded JSON in data; the app opens it in a
        // new WebViewActivity with an ArticleDetailFragment.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "jscallback://viewPostDetailCallback?data="
                + URLEncoder.encode("{\"url\":\"" + url + "\"}", "UTF-8"));
        WebViewActivity detail = TestSupport.next(WebViewActivity.class);
        assertTrue(detail.getSupportFragmentManager().getFragments().get(0) instanceof ArticleDetailFragment);
        assertEquals(url, detail.getIntent().getStringExtra("me.everlive.common.URL"));
    }

    /**
     * Lays the list out so its visible rows exist, then returns the first row whose view with the
     * id shows exactly text, or null.
     */
    private static View rowWithText(RecyclerView list, int id, String text) {
        TestSupport.layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(id);
            if (view != null && text.equals(view.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View row, int id) {
        // Text of the TextView with the given id inside the row.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
