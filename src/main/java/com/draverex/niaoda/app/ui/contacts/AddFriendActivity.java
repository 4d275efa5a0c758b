/*
 * Entry screen for adding a friend, where both the search button and the read-only search field
 * open SearchFriendActivity. Creation, destruction and taps on the search button each post a
 * notification through AppNavigator.
 */
package com.draverex.niaoda.app.ui.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.core.AppNavigator;
import com.draverex.niaoda.common.SwipeBackActivity;

public class AddFriendActivity extends SwipeBackActivity {

    private View searchButton;
    private EditText searchEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_friend_activity);
        setTitle(R.string.add_new_friend);
        initViews();
        AppNavigator.showNotification(AppNavigator.TabTitles.contactsTab,"添加好友界面","进入添加好友界面");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppNavigator.showNotification(AppNavigator.TabTitles.contactsTab,"添加好友界面","退出添加好友界面");
    }

    private void initViews() {
        searchButton = findViewById(R.id.add_new_friend_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppNavigator.showNotification(AppNavigator.TabTitles.contactsTab,"添加好友界面","点击搜索好友");
                openSearchFriend();
            }
        });

        searchEdit = (EditText) findViewById(R.id.read_contacts_search_edit);
        // Turning off focus keeps the keyboard closed, so the field works as a button; a tap goes
        // to the search screen.
        searchEdit.setFocusable(false);
        searchEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the search button, a tap here opens the search screen without posting a
                // notification.
                openSearchFriend();
            }
        });
    }

    private void openSearchFriend() {
        Intent intent = new Intent(this, SearchFriendActivity.class);
        startActivity(intent);
    }
}
