/*
 * Creates a contact group from a name, a color and the members picked in an embedded
 * AddGroupMemberFragment. initViews finds that fragment, listens for color picks and preselects a
 * random color. The Done menu item calls submitGroup, which checks the name, collects member ids
 * and asks ContactManager to create the group. On success the new group is posted on RxBus as a
 * GroupRef, so screens listening for it can update, and then the activity finishes.
 */
package com.draverex.niaoda.app.ui.contacts;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.core.AppNavigator;
import com.draverex.niaoda.app.core.contacts.ContactManager;
import com.draverex.niaoda.app.data.model.ContactsEntity;
import com.draverex.niaoda.app.data.model.Group;
import com.draverex.niaoda.app.event.GroupRef;
import com.draverex.niaoda.app.ui.view.GroupColorSelectView;
import com.draverex.niaoda.common.SwipeBackActivity;
import com.draverex.niaoda.common.tools.EventBus.RxBus;
import com.draverex.niaoda.common.util.StringUtils;

import java.util.List;
import java.util.Random;

public class AddGroupActivity extends SwipeBackActivity {

    private AddGroupMemberFragment memberFragment;
    private GroupColorSelectView colorSelectView;
    /**
     * Set only by the color listener and sent as the new group's color.
     */
    private int selectedColor;
    private EditText nameInput;
    /**
     * Stored by submitGroup and read later by createGroup, so submitGroup must run first.
     */
    private String groupName;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.add_group_activity);
        initViews();
        setTitle(R.string.add_group_title);
        AppNavigator.showNotification(AppNavigator.TabTitles.contactsTab,"新建分组界面","进入新建分组界面");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppNavigator.showNotification(AppNavigator.TabTitles.contactsTab,"新建分组界面","退出新建分组界面");
    }

    private void initViews() {
        // The member fragment comes from the layout by id, so this must run after setContentView.
        memberFragment = (AddGroupMemberFragment) getSupportFragmentManager()
                .findFragmentById(R.id.add_group_friend_select_fragment);
        colorSelectView = (GroupColorSelectView) findViewCast(R.id.add_group_color_select);
        colorSelectView.setOnSelectColorListener(
                new GroupColorSelectView.OnColorSelectListener() {
                    @Override
                    public void onColorSelected(GroupColorSelectView view, int position, int color) {
                        selectedColor = color;
                    }
                });
        // Picks an index from 0 up to the color count minus one; with 8 colors any index from 0 to
        // 7 can come up.
        colorSelectView.setSelectIndex(new Random().nextInt(colorSelectView.getColorTotalCount()));
        nameInput = (EditText) findViewCast(R.id.add_group_name_input_view);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_done_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_menu_done) {
            submitGroup();
            // The notification is posted after submitGroup returns, even when an empty name
            // stopped the request.
            AppNavigator.showNotification(AppNavigator.TabTitles.contactsTab,"新建分组界面","点击完成按钮");
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void submitGroup() {
        groupName = nameInput.getText().toString();
        // An empty name puts an error on the input and sends no request.
        if (StringUtils.isEmpty(groupName)) {
            nameInput.setError(getString(R.string.add_group_name_empty_tips));
        } else {
            long[] memberIds = getSelectedMemberIds();
            createGroup(memberIds);
        }
    }

    private void createGroup(long[] members) {
        showProgress(R.string.add_group_waiting_msg);
        ContactManager.getInstance().createGroup(groupName, selectedColor, members)
                .subscribe(new HttpCallback<Group>() {
                    @Override
                    protected void onSuccess(Group data) {
                        // The group is posted on the bus before finishing, so listeners get it
                        // while this screen is still closing.
                        notifyGroupCreated(data);
                        AddGroupActivity.this.finish();
                    }
                });
    }

    private void notifyGroupCreated(Group group) {
        GroupRef groupRef = new GroupRef();
        groupRef.group = group;
        RxBus.getInstance().post(groupRef);
    }

    /**
     * Returns null, not an empty array, when nothing is selected, and createGroup passes that null
     * on. Two contacts with fids 5 and 9 give [5, 9], in selection-list order.
     */
    private long[]  getSelectedMemberIds() {
        List<ContactsEntity> selectList = memberFragment.getSelectedContacts();
        long[] memberIds = null;
        if ((selectList != null) && (!selectList.isEmpty())) {
            memberIds = new long[selectList.size()];
            for (int i = 0; i < selectList.size(); i++) {
                memberIds[i] = selectList.get(i).getFid();
            }
        }
        return memberIds;
    }
}
