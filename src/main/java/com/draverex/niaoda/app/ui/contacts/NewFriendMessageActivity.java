/*
 * Lists pending friend requests taken from ContactManager's local contacts and lets the user
 * accept or refuse each one. Accepting goes through onAction, which NewFriendAdapter calls, and
 * refusing goes through a long-press dialog. Both call ContactManager and drop the entry from the
 * adapter via removeFriendRequest only after the server call succeeds. Opening the screen clears
 * the new-friends badge, and entry, exit and each action are reported through
 * AppNavigator.showNotification.
 */
package com.draverex.niaoda.app.ui.contacts;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.adapter.NewFriendAdapter;
import com.draverex.niaoda.app.core.AppNavigator;
import com.draverex.niaoda.app.core.contacts.ContactManager;
import com.draverex.niaoda.app.data.model.ContactsEntity;
import com.draverex.niaoda.common.SwipeBackActivity;
import com.draverex.niaoda.common.widget.dialog.DialogCallback;
import com.draverex.niaoda.common.widget.dialog.ListSelectorDialog;

import java.util.List;

public class NewFriendMessageActivity extends SwipeBackActivity implements NewFriendAdapter.ActionListener {
    private ListView messageList;
    private NewFriendAdapter adapter;
    List<ContactsEntity> friendRequests;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contacts_new_friend_message);

        // Must be loaded before initViews, which hands this list to NewFriendAdapter.
        friendRequests = ContactManager.getInstance().getLocalContacts();

        initViews();
        setTitle(R.string.new_friend_message_tilte);

        // The new-friends badge is reset on every creation of this screen, including recreation
        // after a configuration change.
        ContactManager.getInstance().resetNewFriendsBadge();

        AppNavigator.showNotification(AppNavigator.TabTitles.contactsTab, "新朋友消息", "进入新朋友消息界面");
    }

    @Override
    protected void onDestroy() {
        AppNavigator.showNotification(AppNavigator.TabTitles.contactsTab, "新朋友消息", "退出新朋友消息界面");
        super.onDestroy();
    }


    /**
     * Builds the adapter with this activity as its action listener, so the accept action lands in
     * onAction.
     */
    private void initViews() {
        messageList = (ListView) findViewById(R.id.new_friend_message_list);
        adapter = new NewFriendAdapter(this, friendRequests, this);
        //long click item to show the delete info.
        messageList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // entity is final so the dialog and HTTP callbacks, which run later, still refer
                // to the long-pressed row.
                final ContactsEntity entity = (ContactsEntity) adapter.getItem(position);
                showListDialog(-1, ListSelectorDialog.OptionItemData.createList(
                        new int[]{R.string.friends_refuse}
                ), new DialogCallback.ItemSelectListener() {
                    @Override
                    public void onItemSelected(DialogInterface dialog, Object data, int which) {
                        // The dialog offers a single option, refuse, so index 0 is the only one
                        // acted on. Refusing deletes the contact by its fid.
                        if (which == 0) {
                            AppNavigator.showNotification(AppNavigator.TabTitles.contactsTab, "新朋友消息", "拒绝添加好友");

                            showProgress(R.string.friends_delete_ing);
                            //send request to delete the friend.
                            ContactManager.getInstance().deleteContact(entity.getFid())
                                    .subscribe(new HttpCallback<Object>() {
                                        @Override
                                        protected void onSuccess(Object response) {
                                            // The row is removed only in onSuccess.
                                            removeFriendRequest(entity);
                                        }

                                    });
                        }
                    }
                });
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
        messageList.setAdapter(adapter);
    }

    private void removeFriendRequest(ContactsEntity entity) {
        adapter.removeContact(entity);
    }

    @Override
    public void onAction(View view, final ContactsEntity entity) {
        AppNavigator.showNotification(AppNavigator.TabTitles.contactsTab, "新朋友消息", "接受添加好友");

        //accept the contact's application.
        ContactManager.getInstance().fetchContact(entity.getFid())
                .subscribe(new HttpCallback<ContactsEntity>() {
                    @Override
                    protected void onSuccess(ContactsEntity response) {
                        // On success the user is told the request was accepted, and the row is
                        // removed, as with refusal.
                        showToastRes(R.string.new_friend_request_accept_successful_msg);

                        removeFriendRequest(entity);
                    }
                });
    }
}
