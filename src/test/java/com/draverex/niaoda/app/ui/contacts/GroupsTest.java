/*
 * Drives the group, system message and family tree screens against the stub API server, checking
 * both what each screen shows and what the server's stores end up holding. Each test calls
 * TestSupport.server() first, which resets the stub and the app's singletons, then signs a user
 * in, seeds the stub's stores directly and opens the dashboard. From the dashboard a drawer row
 * leads to the screen under test. Screens the app opens are taken up through TestSupport.next, and
 * Robolectric does not pass activity results back by itself, so the tests hand each result to the
 * waiting screen with receiveResult. The private helpers lay views out at phone size before
 * reading rows, because unlaid lists have no children.
 */
package com.draverex.niaoda.app.ui.contacts;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.TestSupport;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.ui.dashboard.DashboardActivity;
import com.draverex.niaoda.app.ui.mine.FamilyTreeActivity;
import com.draverex.niaoda.app.ui.mine.MineArticleActivity;
import com.draverex.niaoda.app.ui.mine.SystemMessageActivity;
import com.draverex.niaoda.app.ui.mine.SystemMessageListActivity;
import com.draverex.niaoda.common.ELFragmentActivity;
import com.draverex.niaoda.common.WebViewActivity;
import com.draverex.niaoda.common.http.HostConfig;
import com.draverex.thridparty.materialshowcaseview.MaterialShowcaseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.ApiServer;
import stubserver.GroupApi;

import static com.draverex.niaoda.TestSupport.befriend;
import static com.draverex.niaoda.TestSupport.id;
import static com.draverex.niaoda.TestSupport.layout;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    /**
     * Every user in these tests shares this password, so signIn and the stub's addUser agree.
     */
    private static final String PASSWORD = "secret1";

    /**
     * Set at the start of each test; friend() reads it, so TestSupport.server() must run before
     * any call to friend().
     */
    private ApiServer server;

    @Test
    public void groupMadeWithTwoFriendsAndAColourShowsInTheListAndItsDetail() {
        server = TestSupport.server();
        Map<String, Object> bob = TestSupport.signIn("13800000001", PASSWORD, "Bob");
        Map<String, Object> kim = friend(bob, "13800000002", "Kim");
        Map<String, Object> amy = friend(bob, "13800000003", "Amy");
        // Zoe is befriended but never picked, so the picker shows three friends while the new
        // group ends up with only two besides Bob.
        friend(bob, "13800000004", "Zoe");
        GroupListActivity list = drawer(TestSupport.dashboard(), R.id.home_left_menu_groups, GroupListActivity.class);
        RecyclerView groups = (RecyclerView) list.findViewById(R.id.group_list_view);
        // Before any group is made, the list already holds one group carrying the signed-in user's
        // name.
        assertTexts(groups, R.id.group_name_text_view, "Bob的家族树");

        list.findViewById(R.id.group_list_add_group_icon).performClick();
        AddGroupActivity add = TestSupport.next(AddGroupActivity.class);
        EditText name = (EditText) add.findViewById(R.id.add_group_name_input_view);
        // Done with an empty name is refused with an error on the field and the screen stays open,
        // so the later Done is the one that saves.
        shadowOf(add).clickMenuItem(R.id.action_menu_done);
        assertEquals(add.getString(R.string.add_group_name_empty_tips), String.valueOf(name.getError()));
        name.setText("Family");
        // Without a layout the colour bar has zero width and the touch position below would be 0.
        layout(add.findViewById(android.R.id.content));
        View colours = add.findViewById(R.id.add_group_color_select);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // The touch x treats the bar as eight equal slots. For example, at a width of 720 the
            // touch lands at 225, the middle of the third slot (180 to 270), which the stub stores
            // as ab47bc.
            colours.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, colours.getWidth() * 2.5f / 8, 10, 0));
        }
        RecyclerView pick = (RecyclerView) add.findViewById(R.id.friend_list_view);
        // The picker orders friends by name, not by when they were befriended (Kim, Amy, Zoe were
        // added in that order).
        assertTexts(pick, R.id.friend_list_item_name, "Amy", "Kim", "Zoe");
        row(pick, R.id.friend_list_item_name, "Kim").performClick();
        // Kim is clicked before Amy, and the member order on the server follows the clicks: Bob,
        // Kim, Amy.
        row(pick, R.id.friend_list_item_name, "Amy").performClick();
        shadowOf(add).clickMenuItem(R.id.action_menu_done);
        // The save reply arrives on another thread, so the main looper is run until the screen
        // finishes itself.
        TestSupport.waitFor(add::isFinishing);
        // The stub keys groups by id, so the new group is found by its display_name.
        Map<String, Object> family = server.groups.groups.values().stream()
                .filter(g -> "Family".equals(g.get("display_name"))).findFirst().get();
        assertEquals("ab47bc", family.get("color"));
        assertEquals(Arrays.asList(id(bob), id(kim), id(amy)), GroupApi.members(family));
        // The list screen, still open behind, shows the new group without being reopened.
        assertTexts(groups, R.id.group_name_text_view, "Bob的家族树", "Family");

        row(groups, R.id.group_name_text_view, "Family").performClick();
        GroupDetailActivity detail = TestSupport.next(GroupDetailActivity.class);
        // The member grid ends with an add cell after the members.
        assertTexts((RecyclerView) detail.findViewById(R.id.member_list_gv), R.id.group_member_name, "Bob", "Kim", "Amy",
                detail.getString(R.string.group_detail_add_new_member));
        assertEquals("Family", text(detail, R.id.group_name_view));
        assertEquals("0", text(detail, R.id.group_post_num_view));
        detail.findViewById(R.id.group_post_num_item_container).performClick();
        MineArticleActivity posts = TestSupport.next(MineArticleActivity.class);
        // assertEquals compares objects here, so this holds only when the stub's id is a Long,
        // matching the boxed extra.
        assertEquals(family.get("id"), posts.getIntent().getLongExtra("groupId", 0));
        TestSupport.settle();
        // The posts screen is still open once its load has settled, so an empty group does not
        // close it.
        assertFalse(posts.isFinishing());
    }

    @Test
    public void familyTreeMembersAreAddedAndRemovedAndItIsRenamed() {
        server = TestSupport.server();
        Map<String, Object> bob = TestSupport.signIn("13800000001", PASSWORD, "Bob");
        Map<String, Object> kim = friend(bob, "13800000002", "Kim");
        Map<String, Object> zoe = friend(bob, "13800000003", "Zoe");
        GroupListActivity list = drawer(TestSupport.dashboard(), R.id.home_left_menu_groups, GroupListActivity.class);
        RecyclerView groups = (RecyclerView) list.findViewById(R.id.group_list_view);
        assertTexts(groups, R.id.group_name_text_view, "Bob的家族树");
        row(groups, R.id.group_name_text_view, "Bob的家族树").performClick();
        GroupDetailActivity detail = TestSupport.next(GroupDetailActivity.class);
        // The fresh tree has no members besides its owner, so the empty view shows, and the owner
        // gets no exit button.
        TestSupport.settle();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.group_detail_empty_view).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.group_edit_exit_group).getVisibility());

        detail.findViewById(R.id.empty_tree_add_member_btn).performClick();
        AddGroupMemberActivity add = TestSupport.next(AddGroupMemberActivity.class);
        layout(add.findViewById(android.R.id.content));
        RecyclerView pick = (RecyclerView) add.findViewById(R.id.friend_list_view);
        assertTexts(pick, R.id.friend_list_item_name, "Kim", "Zoe");
        row(pick, R.id.friend_list_item_name, "Kim").performClick();
        row(pick, R.id.friend_list_item_name, "Zoe").performClick();
        shadowOf(add).clickMenuItem(R.id.action_menu_done);
        // Done does not finish the screen at once: it waits for the server's reply, which the next
        // line lets through.
        assertFalse(add.isFinishing());
        TestSupport.waitFor(add::isFinishing);
        Map<String, Object> tree = server.groups.mainGroup(id(bob));
        assertEquals(Arrays.asList(id(bob), id(kim), id(zoe)), GroupApi.members(tree));
        // The system's hand-back of the picker's result, done by hand. It makes the detail screen
        // reload, so its member container replaces the empty view.
        shadowOf(detail).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.group_detail_container).getVisibility());
        RecyclerView members = (RecyclerView) detail.findViewById(R.id.member_list_gv);
        String addCell = detail.getString(R.string.group_detail_add_new_member);
        assertTexts(members, R.id.group_member_name, "Bob", "Kim", "Zoe", addCell);

        // Edit mode gives each member cell a delete button.
        shadowOf(detail).clickMenuItem(R.id.action_menu_edit);
        row(members, R.id.group_member_name, "Kim").findViewById(R.id.group_member_delete_btn).performClick();
        // Removal only happens after the confirmation, and it reaches the server as well as the
        // grid.
        answer(detail, R.string.group_detail_remove_user_confirm_mag);
        assertTexts(members, R.id.group_member_name, "Bob", "Zoe", addCell);
        assertEquals(Arrays.asList(id(bob), id(zoe)), GroupApi.members(tree));

        // The name row opens the generic single-text editor rather than a screen of its own.
        detail.findViewById(R.id.group_name_container).performClick();
        ELFragmentActivity edit = TestSupport.next(ELFragmentActivity.class);
        ((EditText) edit.findViewById(R.id.single_text_edit_input_view)).setText("Our tree");
        shadowOf(edit).clickMenuItem(R.id.action_menu_done);
        // The editor's result goes back by hand as well; the detail screen then sends the new
        // name.
        shadowOf(detail).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("Our tree", text(detail, R.id.group_name_view));
        // The list screen behind the detail screen also shows the new name.
        assertTexts(groups, R.id.group_name_text_view, "Our tree");
        // A rename of the tree is stored as Bob's own label for it, keyed by user id and then
        // group id, and not as the group's display_name.
        assertEquals("Our tree", server.groups.labels.get(id(bob)).get(tree.get("id")));
    }

    @Test
    public void leavingAFriendsGroupDropsItFromTheList() {
        server = TestSupport.server();
        // Kim is made straight in the stub's store before Bob signs in, so only Bob holds an app
        // session.
        Map<String, Object> kim = server.store.addUser("13800000002", PASSWORD, "Kim");
        Map<String, Object> bob = TestSupport.signIn("13800000001", PASSWORD, "Bob");
        befriend(bob, kim);
        Map<String, Object> kims = server.groups.create(id(kim), "Kim's", "ff7043", 2);
        // Bob becomes a member by editing the stub's member list directly, with no invitation.
        GroupApi.members(kims).add(id(bob));
        DashboardActivity dashboard = TestSupport.dashboard();
        GroupListActivity list = drawer(dashboard, R.id.home_left_menu_groups, GroupListActivity.class);
        RecyclerView groups = (RecyclerView) list.findViewById(R.id.group_list_view);
        assertTexts(groups, R.id.group_name_text_view, "Bob的家族树", "Kim's");
        // A group owned by someone else is in the list, and a guide overlay appears over the
        // screen about a second after it opens.
        View guide = guide(list);
        assertTrue(guide instanceof MaterialShowcaseView);
        // A touch anywhere dismisses the guide; once the main looper settles it is detached.
        guide.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        TestSupport.settle();
        assertNull(guide.getParent());

        row(groups, R.id.group_name_text_view, "Kim's").performClick();
        GroupDetailActivity detail = TestSupport.next(GroupDetailActivity.class);
        TestSupport.settle();
        // Bob does not own this group, so the detail screen offers no edit item.
        assertNull(shadowOf(detail).getOptionsMenu().findItem(R.id.action_menu_edit));
        detail.findViewById(R.id.group_edit_exit_group).performClick();
        answer(detail, R.string.group_detail_exit_group_confirm);
        TestSupport.waitFor(detail::isFinishing);
        assertTexts(groups, R.id.group_name_text_view, "Bob的家族树");
        // Leaving removes only Bob: Kim stays a member and the group itself remains on the server.
        assertEquals(Arrays.asList(id(kim)), GroupApi.members(kims));
        assertTrue(server.groups.groups.containsKey(kims.get("id")));
        // the guide is shown once only
        assertFalse(guide(drawer(dashboard, R.id.home_left_menu_groups, GroupListActivity.class)) instanceof MaterialShowcaseView);
    }

    @Test
    public void messagesArePagedAndOpeningACategoryMarksItRead() {
        server = TestSupport.server();
        Map<String, Object> bob = TestSupport.signIn("13800000001", PASSWORD, "Bob");
        // Twenty-one friend requests come from distinct users (mobiles 13900000010 to
        // 13900000030). That is one more than the 20-row first page checked below, so a second
        // page holds exactly one row.
        for (int i = 0; i < 21; i++) {
            server.friends.request(id(server.store.addUser("139000000" + (10 + i), PASSWORD, "U" + i)), id(bob), "hi " + i);
        }
        Map<String, Object> kim = server.store.addUser("13800000002", PASSWORD, "Kim");
        // A single like notice, carrying a relative url that the web page below is built from.
        server.groups.notify(id(bob), id(kim), "like", "").put("url", "detail.php?id=7");
        DashboardActivity dashboard = TestSupport.dashboard();
        SystemMessageActivity messages = drawer(dashboard, R.id.home_left_menu_message, SystemMessageActivity.class);
        ListView categories = (ListView) messages.findViewById(R.id.system_message_listview);
        // Three categories are expected once the counts have loaded.
        TestSupport.waitFor(() -> categories.getAdapter().getCount() == 3);
        View notices = category(categories, R.string.system_message_activity);
        assertEquals("21", text(notices, R.id.message_count));
        assertEquals("1", text(category(categories, R.string.system_message_like), R.id.message_count));

        // The count is hidden as soon as the category is clicked, before the list screen has even
        // started.
        categories.performItemClick(notices, categories.indexOfChild(notices), 0);
        assertEquals(View.GONE, category(categories, R.string.system_message_activity).findViewById(R.id.message_count).getVisibility());
        SystemMessageListActivity list = TestSupport.next(SystemMessageListActivity.class);
        assertEquals(list.getString(R.string.system_message_activity), list.getTitle().toString());
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.can_content_view);
        // The first page holds 20 rows, newest first, so the last request (U20) is on top.
        TestSupport.waitFor(() -> rows.getAdapter().getItemCount() == 20);
        assertEquals("U20", text(rows.getChildAt(0), R.id.message_user_name));
        assertEquals("hi 20", text(rows.getChildAt(0), R.id.message_detail_content));
        // Pulling up at the end of the list asks for the next page, which holds the 21st row.
        TestSupport.pullUp(list, R.id.message_refresh_layout);
        TestSupport.settle();
        TestSupport.waitFor(() -> rows.getAdapter().getItemCount() == 21);
        // A further pull finds no more rows and says so in a toast.
        TestSupport.pullUp(list, R.id.message_refresh_layout);
        TestSupport.settle();
        assertEquals(list.getString(R.string.pull_refresh_no_more_item), ShadowToast.getTextOfLatestToast());

        // The categories list of the first messages screen is still in use here.
        View likes = category(categories, R.string.system_message_like);
        categories.performItemClick(likes, categories.indexOfChild(likes), 0);
        SystemMessageListActivity liked = TestSupport.next(SystemMessageListActivity.class);
        RecyclerView likeRows = (RecyclerView) liked.findViewById(R.id.can_content_view);
        TestSupport.waitFor(() -> likeRows.getAdapter().getItemCount() == 1);
        layout(likeRows);
        likeRows.getChildAt(0).performClick();
        WebViewActivity page = TestSupport.next(WebViewActivity.class);
        // The web page's url is the HTML host, then the notice's url, then the session key as a
        // token.
        assertEquals(HostConfig.getHtmlUrl() + "detail.php?id=7&token=" + SessionManager.getInstance().getKey(),
                page.getIntent().getStringExtra("me.everlive.common.URL"));

        // Reopening the messages screen fetches the counts again, and both stay hidden, so the
        // read state was not kept in the first screen's views alone.
        ListView again = (ListView) drawer(dashboard, R.id.home_left_menu_message, SystemMessageActivity.class)
                .findViewById(R.id.system_message_listview);
        TestSupport.waitFor(() -> again.getAdapter().getCount() == 3);
        assertEquals(View.GONE, category(again, R.string.system_message_activity).findViewById(R.id.message_count).getVisibility());
        assertEquals(View.GONE, category(again, R.string.system_message_like).findViewById(R.id.message_count).getVisibility());
    }

    @Test
    public void familyTreePageGetsTheOwnedTreeAndItsFileInputsTheCameraOrGallery() {
        server = TestSupport.server();
        Map<String, Object> bob = TestSupport.signIn("13800000001", PASSWORD, "Bob");
        DashboardActivity dashboard = TestSupport.dashboard();
        FamilyTreeActivity tree = drawer(dashboard, R.id.home_left_menu_family_tree, FamilyTreeActivity.class);
        WebView web = (WebView) tree.findViewById(R.id.jiapu_webview);
        // The page gets the id of the tree Bob owns, Bob's id and the session key.
        assertEquals(HostConfig.getHtmlUrl() + "family.php?tree_id=" + server.groups.mainGroup(id(bob)).get("id")
                + "&user_id=" + id(bob) + "&token=" + SessionManager.getInstance().getKey(), shadowOf(web).getLastLoadedUrl());

        Uri[][] picked = new Uri[1][];
        // Stands in for the page's file input: whatever the screen answers is kept in picked[0].
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> picked[0] = uris, null);
        // Item 0 is the camera, which needs permissions the app has not yet been granted.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The answer comes back through the system, which then takes the screen's next request.
        Intent ask = shadowOf(tree).getNextStartedActivityForResult().intent;
        // The permission answer, with the extras the system's permission request returns, after
        // which the screen starts the camera.
        shadowOf(tree).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED}));
        Intent shot = shadowOf(tree).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        shadowOf(tree).receiveResult(shot, Activity.RESULT_CANCELED, null);
        // A cancelled shot still answers the page, with an empty array rather than leaving the
        // chooser unanswered.
        assertArrayEquals(new Uri[0], picked[0]);

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> picked[0] = uris, null);
        // The permissions are granted by now, so the camera starts with no request first.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shot = shadowOf(tree).getNextStartedActivityForResult().intent;
        shadowOf(tree).receiveResult(shot, Activity.RESULT_OK, null);
        // A good shot answers with the output uri the screen put into the camera intent.
        assertArrayEquals(new Uri[]{shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)}, picked[0]);

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> picked[0] = uris, null);
        // Item 1 is the gallery, which needs read access to storage.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // This time the permission answer goes straight to the screen's callback rather than
        // through a result.
        tree.onRequestPermissionsResult(17, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent gallery = shadowOf(tree).getNextStartedActivityForResult().intent;
        Uri image = Uri.parse("content://media/external/images/media/5");
        shadowOf(tree).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(image));
        // The gallery's chosen uri is passed to the page as it is.
        assertArrayEquals(new Uri[]{image}, picked[0]);

        // The screen turns before the tree's group list comes: the gone menu opens nothing.
        assertEquals(List.of(), TestSupport.crashesDuring(() -> {
            // Rebuilding the dashboard right after the click drops the menu that the coming group
            // list would have opened; crashesDuring collects anything the main thread throws while
            // that happens, and none is expected.
            dashboard.findViewById(R.id.home_left_menu_family_tree).performClick();
            dashboard.recreate();
            TestSupport.settle();
        }));
    }

    /**
     * Clicks a drawer row on the dashboard and returns the screen it opens; TestSupport.next fails
     * if a different screen opens.
     */
    private static <T extends Activity> T drawer(DashboardActivity dashboard, int row, Class<T> type) {
        dashboard.findViewById(row).performClick();
        return TestSupport.next(type);
    }

    /**
     * Makes a user on the stub and friends with the given user both ways.
     */
    private Map<String, Object> friend(Map<String, Object> user, String mobile, String name) {
        Map<String, Object> friend = server.store.addUser(mobile, PASSWORD, name);
        befriend(user, friend);
        return friend;
    }

    /** Confirms the screen's choice dialog, which asks this. */
    private static void answer(FragmentActivity screen, int message) {
        // Settling first lets the dialog fragment be committed and shown, so it can be found by
        // its tag.
        TestSupport.settle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("NormalDialog")).getDialog();
        assertEquals(screen.getString(message), String.valueOf(shadowOf(dialog).getMessage()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The top view over the screen a second after it opened. */
    private static View guide(Activity screen) {
        // Moves the main looper's clock on by a second so delayed posts run; the last child of the
        // decor view is the one drawn on top.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewGroup decor = (ViewGroup) screen.getWindow().getDecorView();
        return decor.getChildAt(decor.getChildCount() - 1);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View category(ListView list, int title) {
        // Only children that exist after a layout are searched, so a category below the 1280-pixel
        // screen would not be found.
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getContext().getString(title).equals(text(list.getChildAt(i), R.id.message_title))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no category " + list.getContext().getString(title));
    }

    private static List<String> texts(RecyclerView list, int id) {
        // Rows without a view of that id are skipped, and rows outside the laid-out screen are not
        // read.
        layout(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    private static View row(RecyclerView list, int id, String text) {
        layout(list);
        // The first laid-out row whose text matches is returned, so a duplicated text gives the
        // upper row.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(id);
            if (view != null && text.equals(view.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The list comes to show these texts, in order. */
    private static void assertTexts(RecyclerView list, int id, String... expected) {
        try {
            // waitFor throws after 30 seconds; the catch repeats the check as an equality, so the
            // failure shows the expected and actual texts.
            TestSupport.waitFor(() -> texts(list, id).equals(Arrays.asList(expected)));
        } catch (AssertionError e) {
            assertEquals(Arrays.asList(expected), texts(list, id));
        }
    }
}
