/*
 * Hosts GroupListFragment in a single-fragment layout. It reuses the instance found by tag after
 * recreation and otherwise creates one with the intent extras as its arguments. Selection
 * callbacks from the fragment's adapter add or remove groups in selectedGroups. In mode 1 a done
 * action returns that list with RESULT_OK and finishes, while other modes show no done action.
 * Entering and leaving the screen are reported through AppNavigator.
 */
package com.draverex.niaoda.app.ui.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.adapter.GroupAdapter;
import com.draverex.niaoda.app.core.AppNavigator;
import com.draverex.niaoda.app.data.model.Group;
import com.draverex.niaoda.common.SwipeBackActivity;

import java.util.ArrayList;

public class GroupListActivity extends SwipeBackActivity {

    private GroupListFragment groupListFragment;
    /**
     * Starts empty in every onCreate, including after recreation.
     */
    private ArrayList<Group> selectedGroups;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_single_fragment_activity);

        selectedGroups = new ArrayList<>();

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the FragmentManager has already restored the fragment under this tag,
        // so it is reused rather than added twice.
        groupListFragment = (GroupListFragment) fm.findFragmentByTag(getFragmentTag());
        Bundle args = getIntent().getExtras();
        if (groupListFragment == null) {
            groupListFragment = new GroupListFragment();
            groupListFragment.setArguments(args);

            fm.beginTransaction()
                    .add(R.id.common_single_fragment_activity_content, groupListFragment, getFragmentTag())
                    .commit();
            // The fragment reads its mode in its onCreate, which the mode checks below rely on.
            fm.executePendingTransactions();
        }
        // Set for both new and reused fragments, since the selection list belongs to this activity
        // instance.
        groupListFragment.setOnGroupSelectListener(new GroupAdapter.GroupSelectListener() {
            @Override
            public void onSelectionChanged(GroupAdapter adapter, Group group, boolean selected) {
                if (selected) {
                    selectedGroups.add(group);
                } else {
                    // Removes the first entry equal to the group, if there is one.
                    selectedGroups.remove(group);
                }
            }
        });
        setTitle(R.string.group_list_title);

        // Mode 1 is reported as group select mode and any other value as view mode.
        AppNavigator.showNotification(AppNavigator.TabTitles.contactsTab, "好友分组界面", "进入分组列表界面-" + (groupListFragment.getMode() == 1 ? "选组模式" : "查看模式"));
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        AppNavigator.showNotification(AppNavigator.TabTitles.contactsTab, "好友分组界面", "退出分组列表界面");
    }


    /**
     * Protected so a subclass can host its fragment under a different tag.
     */
    protected String getFragmentTag() {
        return "GroupListActivity_fragment";
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // the done action is only offered in group select mode
        if (groupListFragment.getMode() == 1) {
            getMenuInflater().inflate(R.menu.action_done_menu, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == R.id.action_menu_done) {
            // The result is set before finish so that the caller receives it.
            returnSelectedGroups();
            handled = true;
            finish();

            AppNavigator.showNotification(AppNavigator.TabTitles.contactsTab, "好友分组界面", "完成选组操作");
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void returnSelectedGroups() {
        Intent intent = new Intent();
        // The caller reads the chosen groups under this key, possibly as an empty list.
        intent.putParcelableArrayListExtra("me.everlive.jiayu.ui.contacts.SELECTED_GROUPS_INTENT_KEY", selectedGroups);
        setResult(RESULT_OK, intent);
    }
}
