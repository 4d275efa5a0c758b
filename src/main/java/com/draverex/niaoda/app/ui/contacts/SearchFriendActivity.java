/*
 * Searches for a user by the typed text and offers to send a friend request to the result. A query
 * runs from the keyboard's send or Enter action or from the search button, and
 * ContactManager.searchContact returns a single ContactsEntity that is handed to
 * SearchAddFriendAdapter. The adapter calls back onAddClick, where an input dialog collects a
 * message and requestAddContact sends it, closing the screen on success. The search button doubles
 * as a cancel button, switched by its label.
 */
package com.draverex.niaoda.app.ui.contacts;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.adapter.SearchAddFriendAdapter;
import com.draverex.niaoda.app.core.AppNavigator;
import com.draverex.niaoda.app.core.contacts.ContactManager;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.data.model.ContactsEntity;
import com.draverex.niaoda.common.SwipeBackActivity;
import com.draverex.niaoda.common.util.StringUtils;
import com.draverex.niaoda.common.widget.dialog.DialogCallback;

public class SearchFriendActivity extends SwipeBackActivity implements SearchAddFriendAdapter.AddClickListener {

    SearchAddFriendAdapter adapter;

    private ListView resultList;
    private EditText searchEdit;
    private TextView searchButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_member_activity);
        setTitle(R.string.add_new_friend);

        initViews();

        AppNavigator.showNotification(AppNavigator.TabTitles.contactsTab, "搜索好友界面", "进入搜索好友界面");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppNavigator.showNotification(AppNavigator.TabTitles.contactsTab, "搜索好友界面", "退出搜索好友界面");
    }

    private void initViews() {
        resultList = (ListView) findViewById(R.id.add_friend_list);
        searchEdit = (EditText) findViewById(R.id.read_contacts_search_edit);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptying the field resets the button label to search, so the next tap searches
                // instead of closing the screen.
                if (s.toString().isEmpty()) {
                    searchButton.setText(R.string.action_search);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The event is null when the action is not caused by the Enter key, hence the null
                // check before reading the key code. Enter from a hardware keyboard also triggers
                // the search.
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                    AppNavigator.showNotification(AppNavigator.TabTitles.contactsTab, "搜索好友界面", "点击搜索按钮");
                    // This path does not switch the button to cancel, unlike a tap on the button.
                    performSearch();
                }
                // Returning false lets the editor's default handling of the action continue.
                return false;
            }
        });

        searchButton = (TextView) findViewById(R.id.search_btn);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is read from the button's current label. When it equals the literal
                // search text, a tap searches and switches to cancel; any other label clears the
                // query and the result and closes the screen.
                if (searchButton.getText().equals("搜索")) {
                    performSearch();
                    searchButton.setText(R.string.btn_cancel_text);
                } else {
                    searchButton.setText(R.string.action_search);
                    searchEdit.setText("");
                    adapter.setContact(null);
                    finish();
                }
            }
        });

        // The activity is both the adapter's context and its add-click listener.
        adapter = new SearchAddFriendAdapter(this, this);
        resultList.setAdapter(adapter);
    }

    @Override
    public void onAddClick(View view, final ContactsEntity friend) {
        AppNavigator.showNotification(AppNavigator.TabTitles.contactsTab, "搜索好友", "点击添加好友按钮");

        // The dialog is prefilled with a default request message built from the current user's
        // display name.
        showInputDialog(R.string.add_new_friend, -1,
                getString(R.string.add_friend_default_message, SessionManager.getInstance().getDisplayName()),
                new DialogCallback.ButtonListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, Object data) {
                        AppNavigator.showNotification(AppNavigator.TabTitles.contactsTab, "搜索好友", "确定添加好友");

                        // The request targets the found user's id and carries the dialog text. On
                        // success the screen closes, ending the search.
                        ContactManager.getInstance().requestAddContact(friend.getUsrId(), data.toString())
                                .subscribe(new HttpCallback<ContactsEntity>() {
                                    @Override
                                    protected void onSuccess(ContactsEntity response) {
                                        showToastRes(R.string.add_friend_request_ok);
                                        finish();
                                    }
                                });
                    }

                    @Override
                    public void onNeutralClick(DialogInterface dialog, Object data) {
                    }

                    // Cancelling only reports the action; nothing else happens.
                    @Override
                    public void onNegativeClick(DialogInterface dialog, Object data) {
                        AppNavigator.showNotification(AppNavigator.TabTitles.contactsTab, "搜索好友", "取消添加好友");
                    }
                });
    }

    private void performSearch() {
        final String text = searchEdit.getText().toString();
        // Blank input is rejected with a toast, and no request is made.
        if (StringUtils.isBlank(text)) {
            showToastRes(R.string.contacts_search_friend_empty_prompt);
        } else {
            showProgress(R.string.search_friend_waiting_msg);
            ContactManager.getInstance().searchContact(text).subscribe(new HttpCallback<ContactsEntity>() {
                @Override
                protected void onSuccess(ContactsEntity friend) {
                    // A null result or a user id of 0 is treated as no match. Otherwise the
                    // adapter shows the single found contact.
                    if (friend == null || friend.getUsrId() == 0) {
                        showToastRes(R.string.no_search_result);
                    } else {
                        adapter.setContact(friend);
                    }
                }
            });
        }
    }

}
