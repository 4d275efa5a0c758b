/*
 * Adds contacts to an existing group. It hosts an AddGroupMemberFragment in a single-fragment
 * layout and passes its intent extras on as the fragment's arguments. On Done it sends the
 * selection through ContactManager and returns the added list to the caller. The fragment is
 * looked up by tag first, so a recreated activity reuses the one the FragmentManager restored
 * instead of adding a second.
 */
package com.draverex.niaoda.app.ui.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.core.AppNavigator;
import com.draverex.niaoda.app.core.contacts.ContactManager;
import com.draverex.niaoda.app.data.model.ContactsEntity;
import com.draverex.niaoda.app.data.model.Group;
import com.draverex.niaoda.common.SwipeBackActivity;

import java.util.ArrayList;

public class AddGroupMemberActivity extends SwipeBackActivity {

    private AddGroupMemberFragment memberFragment = null;
    private Group group;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.common_single_fragment_activity);

        FragmentManager fm = getSupportFragmentManager();
        memberFragment = (AddGroupMemberFragment) fm.findFragmentByTag(getFragmentTag());

        Bundle bundle = getIntent().getExtras();

        if (memberFragment == null) {
            memberFragment = new AddGroupMemberFragment();
            // The fragment gets the same extras this activity was started with, so it sees
            // whatever the caller put in.
            memberFragment.setArguments(bundle);
            fm.beginTransaction().add(R.id.common_single_fragment_activity_content, memberFragment,
                    getFragmentTag()).commit();
        }
        // The target group comes from this extra key, as spelled, and is what requestAddMembers
        // adds the members to.
        group = getIntent().getParcelableExtra("me.everlive.jiayu.ui.contacts..GROUP_INTENT_KEY");
        setTitle(R.string.group_detail_add_new_member);
        AppNavigator.showNotification(AppNavigator.TabTitles.contactsTab,"添加组成员界面","进入组成员添加界面");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppNavigator.showNotification(AppNavigator.TabTitles.contactsTab,"添加组成员界面","退出组成员添加界面");
    }

    protected String getFragmentTag() {
        return FRAGMENT_TAG;
    }

    private static final String FRAGMENT_TAG = "AddMemberToGroupActivity_fragment";

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_menu_done) {
            saveSelectedMembers();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_done_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void saveSelectedMembers() {
        // The cast to ArrayList is needed for putParcelableArrayListExtra below; it holds only
        // while the fragment's getSelectedContacts returns an ArrayList.
        final ArrayList<ContactsEntity> list = (ArrayList<ContactsEntity>) memberFragment.getSelectedContacts();
        // Nothing picked: nothing to send.
        if (list.isEmpty()) {
            onBackPressed();
            return;
        }
        // Members are sent to the ContactManager and, once the server took them, also returned in
        // the result, so the caller can refresh without reloading.
        ContactManager.getInstance().requestAddMembers(group, list).subscribe(new HttpCallback<Object>() {
            @Override
            protected void onSuccess(Object data) {
                Intent ret = new Intent();
                ret.putParcelableArrayListExtra("me.everlive.jiayu.ui.contacts.MEMBER_SELECT_RESULT", list);
                // The result is set before onBackPressed, so the caller gets RESULT_OK with the
                // list when this screen closes. An empty selection leaves without setting a
                // result.
                setResult(RESULT_OK, ret);
                onBackPressed();
            }
        });
    }
}
