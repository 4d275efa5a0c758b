/*
 * Exercises the friend features against the test server's user store and friend records: searching
 * by mobile and sending a request, accepting and refusing requests, setting a remark on a friend's
 * profile, importing phone contacts, inviting through WeChat via the Umeng share service, and the
 * friend list's letter side bar and group member picking. Each test starts the server itself and
 * seeds users with server.store.addUser, befriend and server.friends.request. It then signs one
 * user in and reaches the screens through the dashboard drawer. switchTo changes the signed-in
 * user partway through to check the other side, and results are asserted both on screen and in
 * server.friends.
 */
package com.draverex.niaoda.app.ui.contacts;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.TestSupport;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.ui.dashboard.DashboardActivity;
import com.draverex.niaoda.app.ui.mine.FriendInfoActivity;
import com.draverex.niaoda.common.ELFragmentActivity;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubserver.ApiServer;

import static com.draverex.niaoda.TestSupport.befriend;
import static com.draverex.niaoda.TestSupport.id;
import static com.draverex.niaoda.TestSupport.layout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    /**
     * Every seeded user gets this password, so switchTo can sign in any of them by mobile alone.
     */
    private static final String PASSWORD = "secret1";

    /**
     * Assigned at the top of each test, since the class has no setUp.
     */
    private ApiServer server;

    @Test
    public void requestSearchedByMobileIsAcceptedIntoBothListsInOrder() {
        server = TestSupport.server();
        Map<String, Object> kim = server.store.addUser("13800000002", PASSWORD, "Kim");
        // The searched user starts with two friends, so its list can be compared before and after
        // the new one joins.
        befriend(kim, server.store.addUser("13800000003", PASSWORD, "Zoe"));
        befriend(kim, server.store.addUser("13800000004", PASSWORD, "Amy"));
        Map<String, Object> bob = TestSupport.signIn("13800000001", PASSWORD, "Bob");

        AddFriendActivity add = drawer(TestSupport.dashboard(), R.id.home_left_menu_add_friend, AddFriendActivity.class);
        add.findViewById(R.id.add_new_friend_search).performClick();
        SearchFriendActivity search = TestSupport.next(SearchFriendActivity.class);
        ((EditText) search.findViewById(R.id.read_contacts_search_edit)).setText("13800000002");
        search.findViewById(R.id.search_btn).performClick();
        ListView results = (ListView) search.findViewById(R.id.add_friend_list);
        TestSupport.waitFor(() -> results.getAdapter().getCount() == 1);
        row(results, 0).findViewById(R.id.add_friend).performClick();
        // Null keeps the dialog's default text. The assertion below shows this is sent as the
        // request message, built from the sender's nickname.
        confirmInput(search, null);
        TestSupport.waitFor(search::isFinishing);
        assertEquals(search.getString(R.string.add_friend_request_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(server.friends.asked(id(bob), id(kim)));
        assertEquals("我是Bob", server.friends.messagesOf(id(kim)).get(0).get("content"));

        // Switches the session to the searched user; the dashboard made after this belongs to that
        // user.
        switchTo("13800000002");
        DashboardActivity dashboard = TestSupport.dashboard();
        // Before accepting, the list holds only the two existing friends, each under its letter
        // header.
        assertRows(drawer(dashboard, R.id.home_left_menu_friends, ELFragmentActivity.class), "A", "Amy", "Z", "Zoe");
        NewFriendMessageActivity requests = drawer(dashboard, R.id.home_left_menu_new_friends, NewFriendMessageActivity.class);
        ListView list = (ListView) requests.findViewById(R.id.new_friend_message_list);
        assertEquals("Bob", text(row(list, 0), R.id.message_user_name));
        assertEquals("我是Bob", text(row(list, 0), R.id.message_detail_content));
        // In a request row, the message_time view is the accept control; accepting removes the row
        // and makes the two users friends on the server.
        row(list, 0).findViewById(R.id.message_time).performClick();
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 0);
        assertTrue(server.friends.areFriends(id(bob), id(kim)));
        // The accepted user is inserted in alphabetical place with its own header, between the
        // existing A and Z groups.
        assertRows(drawer(dashboard, R.id.home_left_menu_friends, ELFragmentActivity.class), "A", "Amy", "B", "Bob", "Z", "Zoe");

        switchTo("13800000001");
        // The sender's own list gains the user who accepted.
        assertRows(drawer(TestSupport.dashboard(), R.id.home_left_menu_friends, ELFragmentActivity.class), "K", "Kim");
    }

    @Test
    public void remarkSetOnProfileShowsInListAndKeepsRequests() {
        server = TestSupport.server();
        Map<String, Object> kim = server.store.addUser("13800000002", PASSWORD, "Kim");
        Map<String, Object> bob = TestSupport.signIn("13800000001", PASSWORD, "Bob");
        befriend(bob, kim);
        // A pending request from a third user is seeded to show that setting a remark leaves
        // requests untouched.
        server.friends.request(id(server.store.addUser("13800000003", PASSWORD, "Zoe")), id(bob), "hi");
        DashboardActivity dashboard = TestSupport.dashboard();
        Activity friends = drawer(dashboard, R.id.home_left_menu_friends, ELFragmentActivity.class);
        assertRows(friends, "K", "Kim");

        rowWithName(friendList(friends), "Kim").performClick();
        FriendInfoActivity info = TestSupport.next(FriendInfoActivity.class);
        RecyclerView feed = (RecyclerView) info.findViewById(R.id.can_content_view);
        // The profile feed fills asynchronously; before the remark its name row shows the friend's
        // nickname.
        TestSupport.waitFor(() -> rowTexts(feed, R.id.other_info_name).equals(Arrays.asList("Kim")));
        assertEquals(1, feed.getAdapter().getItemCount());
        // clickMenuItem returns whether an item with that id was found and clicked, so a missing
        // remark action fails here.
        assertTrue(shadowOf(info).clickMenuItem(R.id.action_personal_remark));
        TestSupport.settle();
        confirmInput(info, "Auntie");
        TestSupport.waitFor(() -> info.getString(R.string.alert_friend_name_successful).equals(ShadowToast.getTextOfLatestToast()));
        // The remark replaces the name on the open profile and in the friend list. The list
        // regroups it under the remark's first letter, moving it from K to A.
        assertEquals(Arrays.asList("Auntie"), rowTexts(feed, R.id.other_info_name));
        assertRows(friends, "A", "Auntie");

        NewFriendMessageActivity requests = drawer(dashboard, R.id.home_left_menu_new_friends, NewFriendMessageActivity.class);
        assertEquals("Zoe", text(row((ListView) requests.findViewById(R.id.new_friend_message_list), 0), R.id.message_user_name));
        switchTo("13800000001");
        // After a fresh sign-in as the same user the remark still shows, so the list takes it from
        // the server and not from screen state.
        assertRows(drawer(TestSupport.dashboard(), R.id.home_left_menu_friends, ELFragmentActivity.class), "A", "Auntie");
    }

    @Test
    public void requestsAreRefusedAndAcceptedOnTheScreenOpenedFirst() {
        server = TestSupport.server();
        Map<String, Object> zoe = server.store.addUser("13800000003", PASSWORD, "Zoe");
        Map<String, Object> amy = server.store.addUser("13800000004", PASSWORD, "Amy");
        Map<String, Object> bob = TestSupport.signIn("13800000001", PASSWORD, "Bob");
        // Two requests are seeded, and the first one seeded is expected at row 1 of the list.
        server.friends.request(id(zoe), id(bob), "hi");
        server.friends.request(id(amy), id(bob), "hello");

        DashboardActivity dashboard = TestSupport.dashboard();
        NewFriendMessageActivity requests = drawer(dashboard, R.id.home_left_menu_new_friends, NewFriendMessageActivity.class);
        ListView list = (ListView) requests.findViewById(R.id.new_friend_message_list);
        assertEquals("Zoe", text(row(list, 1), R.id.message_user_name));
        // Calls the long-click listener directly with row 1's view and position. Item 0 of the
        // dialog it opens refuses that request.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 0);
        TestSupport.settle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        // Refusing removes the request on the server too, not only from the list.
        assertFalse(server.friends.asked(id(zoe), id(bob)));
        row(list, 0).findViewById(R.id.message_time).performClick();
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 0);
        assertTrue(server.friends.areFriends(id(amy), id(bob)));

        // Reopening the requests screen loads nothing, so both the refusal and the acceptance on
        // the first screen reached the server.
        requests = drawer(dashboard, R.id.home_left_menu_new_friends, NewFriendMessageActivity.class);
        assertEquals(0, ((ListView) requests.findViewById(R.id.new_friend_message_list)).getAdapter().getCount());
        assertRows(drawer(dashboard, R.id.home_left_menu_friends, ELFragmentActivity.class), "A", "Amy");
    }

    @Test
    public void searchPromptsForBlankInputAndOffersNoAddForFriends() {
        server = TestSupport.server();
        Map<String, Object> bob = TestSupport.signIn("13800000001", PASSWORD, "Bob");
        befriend(bob, server.store.addUser("13800000002", PASSWORD, "Kim"));
        AddFriendActivity add = drawer(TestSupport.dashboard(), R.id.home_left_menu_add_friend, AddFriendActivity.class);
        add.findViewById(R.id.read_contacts_search_edit).performClick();
        SearchFriendActivity search = TestSupport.next(SearchFriendActivity.class);
        // With an empty field the search button only toasts, and no search request reaches the
        // server.
        search.findViewById(R.id.search_btn).performClick();
        assertEquals(search.getString(R.string.contacts_search_friend_empty_prompt), ShadowToast.getTextOfLatestToast());
        assertFalse(server.requests.contains("GET /api/friend/search"));

        EditText edit = (EditText) search.findViewById(R.id.read_contacts_search_edit);
        edit.setText("13900000009");
        // The keyboard send action runs the search as the button does; an unregistered number ends
        // with the no-result toast.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        TestSupport.waitFor(() -> search.getString(R.string.no_search_result).equals(ShadowToast.getTextOfLatestToast()));
        edit.setText("13800000002");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        ListView results = (ListView) search.findViewById(R.id.add_friend_list);
        TestSupport.waitFor(() -> results.getAdapter().getCount() == 1);
        assertEquals("Kim", text(row(results, 0), R.id.message_user_name));
        // A user who is already a friend is listed without an add button.
        assertEquals(null, row(results, 0).findViewById(R.id.add_friend));
    }

    @Test
    public void importingPhoneContactsFindsRegisteredNumbersOnly() {
        server = TestSupport.server();
        Map<String, Object> kim = server.store.addUser("13800000002", PASSWORD, "Kim");
        server.store.addUser("13800000003", PASSWORD, "Ann");
        Map<String, Object> bob = TestSupport.signIn("13800000001", PASSWORD, "Bob");
        RoboCursor phoneBook = new RoboCursor();
        // RoboCursor supplies the rows returned by the contacts query on Phone.CONTENT_URI.
        phoneBook.setColumnNames(Arrays.asList(Phone.DISPLAY_NAME, Phone.NUMBER));
        // Four entries: a registered number written with a country code and dashes, an unknown
        // mobile, a landline, and a registered number with no name. The list of two below means
        // the formatted number was matched to its registered user.
        phoneBook.setResults(new Object[][]{{"Kim Li", "+86 138-0000-0002"}, {"Nobody", "13900000009"},
                {"Office", "010-12345678"}, {null, "13800000003"}});
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(Phone.CONTENT_URI, phoneBook);

        AddFriendActivity add = drawer(TestSupport.dashboard(), R.id.home_left_menu_add_friend, AddFriendActivity.class);
        add.findViewById(R.id.add_friend_phone).performClick();
        // A denial is passed straight to the fragment's permission callback, which gives the
        // denied toast without a real prompt.
        add.getSupportFragmentManager().findFragmentById(R.id.add_friend_fragment)
                .onRequestPermissionsResult(4, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(add.getString(R.string.permission_read_contact_denied_prompt), ShadowToast.getTextOfLatestToast());
        // Once the permission is granted, the same button opens the contacts screen directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        add.findViewById(R.id.add_friend_phone).performClick();

        ReadContactsActivity contacts = TestSupport.next(ReadContactsActivity.class);
        ListView list = (ListView) contacts.findViewById(R.id.read_contacts_list);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        // A search also passes over the entry that has no name.
        ((EditText) contacts.findViewById(R.id.read_contacts_search_edit)).setText("kim");
        // Lowercase "kim" narrows the list to the one named entry, so the filter ignores case.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Kim Li", text(row(list, 0), R.id.contacts_name));
        row(list, 0).findViewById(R.id.read_contacts_add_btn).performClick();
        confirmInput(contacts, null);
        TestSupport.waitFor(() -> contacts.getString(R.string.add_friend_request_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.friends.asked(id(bob), id(kim)));
    }

    @Test
    public void inviteGoesToWeChatWithTheInviteLink() {
        server = TestSupport.server();
        Map<String, Object> bob = TestSupport.signIn("13800000001", PASSWORD, "Bob");
        // Gives the WeChat platform a nickname for the invite message to name the sender. It is
        // reset to null once the share is caught, so later tests don't inherit it.
        UMServiceFactory.setPlatformInfo(SHARE_MEDIA.WEIXIN, Collections.singletonMap("nickname", "Bob"));
        BaseShareContent[] shared = new BaseShareContent[1];
        // Records the content only for a WeChat post with code 200. Any other platform or code
        // stores null, which keeps the wait below going.
        UMServiceFactory.getUMSocialService("com.umeng.share").getConfig().registerListener(new SocializeListeners.SnsPostListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
                shared[0] = platform == SHARE_MEDIA.WEIXIN && eCode == 200 ? entity.shareContent : null;
            }
        });
        AddFriendActivity add = drawer(TestSupport.dashboard(), R.id.home_left_menu_add_friend, AddFriendActivity.class);
        add.findViewById(R.id.add_friend_weixin).performClick();
        TestSupport.waitFor(() -> shared[0] != null);
        UMServiceFactory.setPlatformInfo(SHARE_MEDIA.WEIXIN, null);
        assertEquals(add.getString(R.string.add_friend_wechat_invite_title), shared[0].title);
        assertEquals(add.getString(R.string.add_friend_wechat_invite_message, "Bob"), shared[0].shareContent);
        // The link must carry the inviter's id, a numeric r and a t made of word characters.
        assertTrue(shared[0].targetUrl, shared[0].targetUrl.matches(
                "http.*/wx/user2/invite\\?invitor_id=" + id(bob) + "&r=\\d+&t=\\w+"));
    }

    @Test
    public void sideBarJumpsToALetterAndGroupPickChecksFriends() {
        server = TestSupport.server();
        Map<String, Object> bob = TestSupport.signIn("13800000001", PASSWORD, "Bob");
        // Twenty friends, Ann through Tnn, with mobiles 13900000010 to 13900000029 (for i = 0, 'A'
        // + 0 gives "Ann" and "139000000" + 10). They fill more than the screen, so Zoe is
        // off-screen until the side bar jumps.
        for (int i = 0; i < 20; i++) {
            befriend(bob, server.store.addUser("139000000" + (10 + i), PASSWORD, (char) ('A' + i) + "nn"));
        }
        befriend(bob, server.store.addUser("13800000003", PASSWORD, "Zoe"));
        Activity friends = drawer(TestSupport.dashboard(), R.id.home_left_menu_friends, ELFragmentActivity.class);
        TestSupport.waitFor(() -> rowTexts(friendList(friends), R.id.friend_list_item_name).contains("Ann"));
        assertFalse(rowTexts(friendList(friends), R.id.friend_list_item_name).contains("Zoe"));
        View sideBar = friends.findViewById(R.id.friend_list_sidebar);
        // Measures and lays out the content, so the side bar has a real height from which to
        // compute the touch point.
        layout(friends.findViewById(android.R.id.content));
        // The touch lands at 25.5/27 of the bar's height, the middle of the 26th of 27 equal
        // slots. The assertion below shows that slot is Z.
        sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, sideBar.getHeight() * 25.5f / 27, 0));
        assertEquals("Z", text(friends.getWindow().getDecorView(), R.id.friend_list_alphabet));
        assertTrue(rowTexts(friendList(friends), R.id.friend_list_item_name).contains("Zoe"));

        // AddGroupActivity uses the friend list to pick members, with the side bar hidden.
        AddGroupActivity group = TestSupport.start(AddGroupActivity.class, null);
        layout(group.findViewById(android.R.id.content));
        TestSupport.settle();
        assertEquals(View.GONE, group.findViewById(R.id.friend_list_sidebar).getVisibility());
        RecyclerView pick = friendList(group);
        TestSupport.waitFor(() -> rowTexts(pick, R.id.friend_list_item_name).contains("Bnn"));
        // Ann is tapped twice and Bnn once, so each tap toggles the check: only Bnn stays checked,
        // and getSelectedContacts holds just Bnn.
        rowWithName(pick, "Ann").performClick();
        rowWithName(pick, "Bnn").performClick();
        rowWithName(pick, "Ann").performClick();
        assertFalse(((CheckBox) rowWithName(pick, "Ann").findViewById(R.id.friend_list_item_checkbox)).isChecked());
        assertTrue(((CheckBox) rowWithName(pick, "Bnn").findViewById(R.id.friend_list_item_checkbox)).isChecked());
        AddGroupMemberFragment members = (AddGroupMemberFragment) group.getSupportFragmentManager()
                .findFragmentById(R.id.add_group_friend_select_fragment);
        assertEquals("Bnn", members.getSelectedContacts().get(0).getName());
        assertEquals(1, members.getSelectedContacts().size());
    }

    /**
     * Clicks a drawer row on the dashboard and returns the activity it started, which next checks
     * against type.
     */
    private static <T extends Activity> T drawer(DashboardActivity dashboard, int row, Class<T> type) {
        dashboard.findViewById(row).performClick();
        return TestSupport.next(type);
    }

    /** Logs the signed-in user out and another one in, through the app's own session. */
    private static void switchTo(String mobile) {
        // Clears the session first, so loginByPassword starts from no session. A failed login
        // throws AssertionError from the error callback, and the flag that waitFor polls marks
        // success.
        SessionManager.getInstance().clearSession();
        boolean[] done = new boolean[1];
        SessionManager.getInstance().loginByPassword(mobile, PASSWORD).subscribe(r -> done[0] = true, e -> {
            throw new AssertionError(e);
        });
        TestSupport.waitFor(() -> done[0]);
    }

    /** Fills the screen's input dialog (unless text is null) and confirms it. */
    private static void confirmInput(FragmentActivity screen, String text) {
        TestSupport.settle();
        // Settles first because the DialogFragment is shown through a transaction that runs later;
        // the dialog is then found by its fragment tag.
        Dialog dialog = ((DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("single_input_dialog")).getDialog();
        if (text != null) {
            ((EditText) dialog.findViewById(R.id.single_input_dialog_input)).setText(text);
        }
        dialog.findViewById(R.id.single_input_dialog_right_btn).performClick();
    }

    private static View row(ListView list, int position) {
        layout(list);
        // ListView has children only for attached rows, so the adapter position is offset by the
        // first visible position; for example, position 3 with first visible 2 is child 1. layout
        // makes sure the rows exist.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static RecyclerView friendList(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.friend_list_view);
    }

    private static List<View> rowViews(RecyclerView list) {
        // Lays the list out first so its children exist. Only rows currently attached are
        // returned, not every adapter item.
        layout(list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static View rowWithName(RecyclerView list, String name) {
        for (View row : rowViews(list)) {
            TextView text = row.findViewById(R.id.friend_list_item_name);
            if (text != null && name.equals(text.getText().toString())) {
                return row;
            }
        }
        // A missing row fails the test, with the name in the message, instead of returning null.
        throw new AssertionError("no row " + name);
    }

    private static List<String> rowTexts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rowViews(list)) {
            TextView text = row.findViewById(id);
            // Rows without this view, such as letter headers, are skipped.
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /** The friend list shows these section letters and names, in order. */
    private static void assertRows(Activity friends, String... expected) {
        // rows is refilled on each poll and kept afterwards. Each row adds its header text if it
        // has one, or else the friend name. When waitFor fails with an AssertionError,
        // assertEquals reports the last list seen against the expected one.
        List<String> rows = new ArrayList<>();
        try {
            TestSupport.waitFor(() -> {
                rows.clear();
                for (View row : rowViews(friendList(friends))) {
                    TextView header = row.findViewById(R.id.friend_list_group_header);
                    rows.add((header != null ? header : (TextView) row.findViewById(R.id.friend_list_item_name)).getText().toString());
                }
                return rows.equals(Arrays.asList(expected));
            });
        } catch (AssertionError e) {
            assertEquals(Arrays.asList(expected), rows);
        }
    }
}
