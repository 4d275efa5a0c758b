/*
 * Checks searching friends' posts from the dashboard, under Robolectric against a local API
 * server. friendPosts starts the server, signs Bob in, makes him and Kim friends in both
 * directions and publishes Kim's posts; search then opens the search screen and submits a query
 * from the keyboard. The first test follows a found post to its page and to Kim's profile; the
 * second checks paging against the count of search requests. friendPosts must run before server is
 * used, because that is where the field is set.
 */
package com.draverex.niaoda.app.ui.family;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.TestSupport;
import com.draverex.niaoda.app.ui.dashboard.DashboardActivity;
import com.draverex.niaoda.app.ui.mine.FriendInfoActivity;
import com.draverex.niaoda.common.ELFragmentActivity;
import com.draverex.niaoda.common.WebViewActivity;
import com.draverex.niaoda.common.WebViewFragment;
import com.draverex.niaoda.common.http.HostConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimelineSearchTest {

    private ApiServer server;

    @Test
    public void friendsPostIsFoundByAWordOpensAndShowsOnTheirProfile() {
        Map<String, Object> post = friendPosts(1);
        // A third user who is not Bob's friend also writes "西湖"; the single result below shows
        // that post is not found.
        TestSupport.publish(server.store.addUser("13800000003", "secret3", "Zoe"), "content", "西湖边的陌生人");
        DashboardActivity dashboard = TestSupport.dashboard();

        TimelineSearchActivity search = search(dashboard, "西湖");
        ListView results = (ListView) search.findViewById(R.id.can_content_view);
        TestSupport.waitFor(() -> results.getAdapter().getCount() == 1);
        View row = results.getAdapter().getView(0, null, results);
        // Each result shows the title and the content on two lines.
        assertEquals("周末\n去西湖看荷花 0", ((TextView) row.findViewById(R.id.item_search_tv_title)).getText().toString());
        results.performItemClick(row, 0, 0);
        WebViewActivity page = TestSupport.next(WebViewActivity.class);
        WebView web = ((WebViewFragment) page.getSupportFragmentManager().getFragments().get(0)).getWebView();
        assertTrue(page.getSupportFragmentManager().getFragments().get(0) instanceof FamilyPostFragment);
        // The post page's address must be the one built from the post's social_token with "na" set
        // to "1".
        assertEquals(HostConfig.buildApiUrl("post-social.php", "k", (String) post.get("social_token"), "na", "1"),
                shadowOf(web).getLastLoadedUrl());

        // The friend's profile lists the post from the timeline.
        dashboard.findViewById(R.id.home_left_menu_friends).performClick();
        RecyclerView friends = (RecyclerView) TestSupport.next(ELFragmentActivity.class).findViewById(R.id.friend_list_view);
        // The friend list is expected to hold two items once loaded; layout lays them out so child
        // 1 can be clicked.
        TestSupport.waitFor(() -> friends.getAdapter().getItemCount() == 2);
        TestSupport.layout(friends);
        friends.getChildAt(1).performClick();
        RecyclerView feed = (RecyclerView) TestSupport.next(FriendInfoActivity.class).findViewById(R.id.can_content_view);
        TestSupport.waitFor(() -> feed.getAdapter().getItemCount() == 2);
        TestSupport.layout(feed);
        // The profile's second item holds Kim's post from the timeline.
        assertEquals("去西湖看荷花 0", ((TextView) feed.getChildAt(1).findViewById(R.id.draft_content)).getText().toString());
    }

    @Test
    public void searchPagesTwentyAtATimeUntilAShortPage() {
        friendPosts(21);
        TimelineSearchActivity search = search(TestSupport.dashboard(), "荷花");
        ListView results = (ListView) search.findViewById(R.id.can_content_view);
        // 21 posts exist, so the first page must stop at 20, and the newest, number 20, comes
        // first.
        TestSupport.waitFor(() -> results.getAdapter().getCount() == 20);
        // newest first
        assertEquals("周末\n去西湖看荷花 20", ((TextView) results.getAdapter().getView(0, null, results)
                .findViewById(R.id.item_search_tv_title)).getText().toString());

        TestSupport.pullUp(search, R.id.search_refresh_layout);
        // Pulling up loads the one remaining post; a page shorter than 20 shows the "no more"
        // toast.
        TestSupport.waitFor(() -> results.getAdapter().getCount() == 21);
        assertEquals(search.getString(R.string.pull_refresh_no_more_item), ShadowToast.getTextOfLatestToast());
        TestSupport.pullUp(search, R.id.search_refresh_layout);
        TestSupport.settle();
        // The third pull must send no request, so only two searches reach the server in all.
        assertEquals(2, server.requests.stream().filter("GET /api/timeline/search"::equals).count());
    }

    /** Bob, signed in, and his friend Kim with her posts "去西湖看荷花 0", 1, ...; the last as "post". */
    private Map<String, Object> friendPosts(int count) {
        server = TestSupport.server();
        Map<String, Object> kim = server.store.addUser("13800000002", "secret2", "Kim");
        Map<String, Object> bob = TestSupport.signIn("13800000001", "secret1", "Bob");
        // Requests in both directions make the two users friends.
        server.friends.request(((Number) bob.get("id")).longValue(), ((Number) kim.get("id")).longValue(), "");
        server.friends.request(((Number) kim.get("id")).longValue(), ((Number) bob.get("id")).longValue(), "");
        Map<String, Object> post = null;
        for (int i = 0; i < count; i++) {
            // Each call publishes one post with status "2"; post ends up holding the last one,
            // numbered count − 1.
            post = TestSupport.publish(kim, "title", "周末", "content", "去西湖看荷花 " + i, "status", "2");
        }
        return post;
    }

    private static TimelineSearchActivity search(DashboardActivity dashboard, String query) {
        dashboard.findViewById(R.id.home_left_menu_search).performClick();
        TimelineSearchActivity search = TestSupport.next(TimelineSearchActivity.class);
        EditText input = (EditText) search.findViewById(R.id.search_et_input);
        input.setText(query);
        // The search action from the keyboard is what submits the query; setting the text alone
        // does not search.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return search;
    }
}
