/*
 * Maps the article's visibility onto a radio group and a multiple-choice list of groups followed
 * by friends. On first creation it restores the prior choice from the intent, and on Done it turns
 * the choice back into a status plus selections. List positions link both phases: row i is
 * groups[i] and row groups.size()+i is friends[i], so both lists must keep the order read in
 * onCreate.
 */
package com.draverex.niaoda.app.ui.family;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.core.contacts.ContactManager;
import com.draverex.niaoda.app.data.database.dao.ContactsDao;
import com.draverex.niaoda.app.data.model.ContactsEntity;
import com.draverex.niaoda.app.data.model.Group;
import com.draverex.niaoda.common.SwipeBackActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses who may see an article: everyone (status 3), friends (2), only the author (1), or the
 * groups and friends checked in the list (1 with a selection). Done returns the status, and for
 * status 1 the checked groups and friends.
 */
public class ArticlePermissionSelectActivity extends SwipeBackActivity {

    private RadioGroup permissionGroup;
    private ListView selectionList;
    /**
     * Loaded once in onCreate; their order fixes the row positions used by setItemChecked and
     * isItemChecked.
     */
    private List<Group> groups;
    private List<ContactsEntity> friends;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.article_permission_select_activity);
        setTitle(R.string.article_permission_select_title);

        groups = ContactManager.getInstance().getGroupList();
        friends = ContactsDao.getInstance().getConfirmedFriends();
        // Groups come first in the list, then friends.
        List<String> names = new ArrayList<>();
        for (Group group : groups) {
            names.add(group.getName());
        }
        for (ContactsEntity friend : friends) {
            names.add(friend.getName());
        }
        selectionList = (ListView) findViewById(R.id.article_permission_list);
        selectionList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));

        permissionGroup = (RadioGroup) findViewById(R.id.article_permission_group);
        permissionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the partial choice shows the list. Other choices hide it but keep its
                // checks, which Done then ignores.
                selectionList.setVisibility(checkedId == R.id.article_permission_partial ? View.VISIBLE : View.GONE);
            }
        });

        // On recreation the intent is not read again, so it cannot overwrite what the user
        // changed.
        if (savedInstanceState == null) {
            // A missing status defaults to 3, everyone.
            int permission = getIntent().getIntExtra("me.everlive.jiayu.ui.family.PERMISSION_INTENT_KEY", 3);
            boolean partial = getIntent().getBooleanExtra("me.everlive.jiayu.ui.family.PERMISSION_IS_PARTIAL_INTENT_KEY", false);
            // Either list may be missing; a null list leaves all of its rows unchecked.
            List<Long> groupIds = (List<Long>) getIntent().getSerializableExtra("me.everlive.jiayu.ui.family.SELECTED_GROUP_IDS");
            List<Long> friendIds = (List<Long>) getIntent().getSerializableExtra("me.everlive.jiayu.ui.family.SELECTED_FRIEND_IDS");
            for (int i = 0; i < groups.size(); i++) {
                // Every row is set explicitly, checked or unchecked, by matching group ids from
                // the intent.
                selectionList.setItemChecked(i, groupIds != null && groupIds.contains(groups.get(i).getId()));
            }
            for (int i = 0; i < friends.size(); i++) {
                // Friends are matched by getFid and sit after all groups; with 3 groups, friend 0
                // is row 3.
                selectionList.setItemChecked(groups.size() + i, friendIds != null && friendIds.contains(friends.get(i).getFid()));
            }
            // Statuses 3 and 2 pick their own buttons. Any other status becomes partial when the
            // flag is set and private otherwise, so status 1 with the flag shows the list.
            permissionGroup.check(permission == 3 ? R.id.article_permission_public
                    : permission == 2 ? R.id.article_permission_friends
                    : partial ? R.id.article_permission_partial : R.id.article_permission_private);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_done_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_menu_done) {
            returnPermission();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void returnPermission() {
        int checkedId = permissionGroup.getCheckedRadioButtonId();
        // Partial, private and no checked button all map to 1; they differ only in the selection
        // extras.
        int permission = checkedId == R.id.article_permission_public ? 3
                : checkedId == R.id.article_permission_friends ? 2 : 1;
        Intent data = new Intent();
        data.putExtra("me.everlive.jiayu.ui.family.PERMISSION_INTENT_KEY", permission);
        // Statuses 2 and 3 carry no selection extras at all.
        if (permission == 1) {
            // Only the partial choice carries a selection; private returns it empty.
            ArrayList<Group> selectedGroups = new ArrayList<>();
            ArrayList<ContactsEntity> selectedFriends = new ArrayList<>();
            if (checkedId == R.id.article_permission_partial) {
                for (int i = 0; i < groups.size(); i++) {
                    if (selectionList.isItemChecked(i)) {
                        selectedGroups.add(groups.get(i));
                    }
                }
                for (int i = 0; i < friends.size(); i++) {
                    if (selectionList.isItemChecked(groups.size() + i)) {
                        selectedFriends.add(friends.get(i));
                    }
                }
            }
            // The result holds full Group and ContactsEntity objects, not the ids that came in.
            data.putParcelableArrayListExtra("me.everlive.jiayu.ui.family.SELECTED_GROUP_RESULT", selectedGroups);
            data.putParcelableArrayListExtra("me.everlive.jiayu.ui.family.SELECTED_USER_RESULT", selectedFriends);
        }
        // The result is set before finish so that it reaches the caller.
        setResult(RESULT_OK, data);
        finish();
    }
}
