/*
 * Shows one group's details: a five-column member grid, rows for the group name and post count, an
 * exit button and an empty view. The empty view replaces the content for a type 1 group with at
 * most one member. The group arrives as an intent parcel and is refreshed from ContactManager once
 * the views exist. After each refresh, add or removal, group.getUsers() is fed back to
 * MemberAdapter. The field mode is shared by the adapter and the owner-only edit menu item; 1
 * shows the OK title, and the value survives recreation through the saved state. Adding members
 * and renaming return through onActivityResult, while exit and member removal ask for confirmation
 * first.
 */
package com.draverex.niaoda.app.ui.contacts;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.adapter.MemberAdapter;
import com.draverex.niaoda.app.core.AppNavigator;
import com.draverex.niaoda.app.core.contacts.ContactManager;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.data.model.Group;
import com.draverex.niaoda.app.data.model.UserSummary;
import com.draverex.niaoda.app.ui.mine.MineArticleActivity;
import com.draverex.niaoda.common.BaseActivity;
import com.draverex.niaoda.common.ELFragmentActivity;
import com.draverex.niaoda.common.SwipeBackActivity;
import com.draverex.niaoda.common.adapter.BaseRecyclerAdapter;
import com.draverex.niaoda.common.widget.SingleTextEditFragment;
import com.draverex.niaoda.common.widget.dialog.DialogCallback;

import java.util.ArrayList;

public class GroupDetailActivity extends SwipeBackActivity {


    MemberAdapter memberAdapter;
    /**
     * Replaced wholesale when loadGroupDetail succeeds, so later handlers work on the fetched copy
     * rather than the parcel.
     */
    Group group;

    private int mode = 0;

    /**
     * Null until onCreateOptionsMenu inflates it, and stays null for users who are not the owner;
     * updateEmptyState checks for that.
     */
    private MenuItem editMenuItem;
    private RecyclerView memberRecyclerView;
    private Button exitGroupButton;
    private View groupNameContainer;
    private TextView groupNameView;
    private View postNumContainer;
    private TextView postNumView;
    private EmptyGroupView emptyView;
    private ViewGroup contentContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_detail_activity);

        // Without a group parcel the screen closes; the return matters because everything below
        // dereferences group.
        group = getIntent().getParcelableExtra("me.everlive.jiayu.ui.contacts.GroupDetailActivity");
        if (group == null) {
            finish();
            return;
        }

        if (savedInstanceState != null) {
            // Restored before initViews because the adapter is constructed with the current mode.
            mode = savedInstanceState.getInt("GroupDetailActivity:Mode", 0);
        }


        initViews();

        // Must follow initViews, since it toggles emptyView and contentContainer, which are
        // assigned there.
        updateEmptyState();

        setTitle(group.getName());

        AppNavigator.showNotification(AppNavigator.TabTitles.contactsTab, "分组详情界面", "进入分组详情页");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        AppNavigator.showNotification(AppNavigator.TabTitles.contactsTab, "分组详情界面", "退出分组详情页");
    }

    private void initViews() {
        memberRecyclerView = (RecyclerView) findViewById(R.id.member_list_gv);
        memberRecyclerView.setHasFixedSize(true);
        // Grid of five columns; the add-member cell is the adapter's last position.
        memberRecyclerView.setLayoutManager(new GridLayoutManager(GroupDetailActivity.this, 5));
        memberAdapter = new MemberAdapter(this, group.getUsers(), mode);
        memberRecyclerView.setAdapter(memberAdapter);
        memberAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder vh, View v, int position, Object data) {
                // the last cell is the "add member" cell
                if (position == memberAdapter.getDataCount() - 1) {
                    // Only that last position reacts; taps on member cells do nothing here.
                    AppNavigator.showNotification(AppNavigator.TabTitles.contactsTab, "分组详情界面", "点击添加组成员按钮");
                    openAddMember();
                }
            }
        });
        memberAdapter.setOnMemberClickListener(new MemberAdapter.MemberClickListener() {
            @Override
            public void onDeleteClick(View v, MemberAdapter adapter, UserSummary user) {
                AppNavigator.showNotification(AppNavigator.TabTitles.contactsTab, "分组详情界面", "点击移除组成员按钮");
                // A delete tap carrying no user is ignored.
                if (user != null) {
                    confirmRemoveMember(user.getId());
                }
            }
        });

        exitGroupButton = (Button) findViewCast(R.id.group_edit_exit_group);
        // The main group hides the exit button and gets no click listener for it.
        if (group.isMain()) {
            exitGroupButton.setVisibility(View.GONE);
        } else {
            exitGroupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppNavigator.showNotification(AppNavigator.TabTitles.contactsTab, "分组详情界面", "点击退出群组按钮");
                    confirmExitGroup();
                }
            });
        }

        groupNameContainer = findViewCast(R.id.group_name_container);
        groupNameContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppNavigator.showNotification(AppNavigator.TabTitles.contactsTab, "分组详情界面", "点击备注组名按钮");
                editGroupName();
            }
        });

        postNumContainer = findViewById(R.id.group_post_num_item_container);
        postNumContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppNavigator.showNotification(AppNavigator.TabTitles.contactsTab, "分组详情界面", "点击查看组文章按钮");
                openGroupPosts();
            }
        });

        groupNameView = (TextView) findViewCast(R.id.group_name_view);
        postNumView = (TextView) findViewCast(R.id.group_post_num_view);

        // Fills the rows from the parcel right away, before the fresh copy is loaded.
        showGroupInfo(group);

        contentContainer = (ViewGroup) findViewCast(R.id.group_detail_container);

        emptyView = (EmptyGroupView) findViewCast(R.id.group_detail_empty_view);
        emptyView.setOnClickAddMemberButtonListener(new EmptyGroupView.OnAddMemberClickListener() {
            @Override
            public void onAddMemberClick() {
                AppNavigator.showNotification(AppNavigator.TabTitles.contactsTab, "分组详情界面", "点击添加组成员按钮-家的树无成员");
                openAddMember();
            }
        });

        // Runs last so that the adapter and every view its success callback touches are already
        // assigned.
        loadGroupDetail();
    }


    /**
     * Example: a type 1 group with 1 member shows the empty view and hides the edit item; the same
     * group with 2 members, or any other type, shows the content.
     */
    final void updateEmptyState() {
        // a type 1 group with at most one member shows the empty view instead of the member list
        if (group.getType() == 1 && group.getNumMember() <= 1) {
            emptyView.setVisibility(View.VISIBLE);
            contentContainer.setVisibility(View.GONE);
            if (editMenuItem != null) {
                editMenuItem.setVisible(false);
            }
        } else {
            emptyView.setVisibility(View.GONE);
            contentContainer.setVisibility(View.VISIBLE);
            if (editMenuItem != null) {
                editMenuItem.setVisible(true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (group.isOwner()) {
            getMenuInflater().inflate(R.menu.action_edit_menu, menu);
            editMenuItem = menu.findItem(R.id.action_menu_edit);
            // Uses the inverse of updateEmptyState's test, so the item starts in the right state
            // even when the menu is created after that method ran.
            editMenuItem.setVisible(group.getType() != 1 || group.getNumMember() > 1);
            // After recreation in mode 1, the OK title is restored to match the adapter.
            if (mode == 1) {
                editMenuItem.setTitle(R.string.btn_ok_text);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == R.id.action_menu_edit) {
            toggleEditMode();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("GroupDetailActivity:Mode", mode);
    }

    /**
     * Flips 1 to 0 and anything else to 1. It is only reached through the edit item, so
     * editMenuItem is set here.
     */
    private void toggleEditMode() {
        if (mode == 1) {
            mode = 0;
            editMenuItem.setTitle(R.string.btn_edit_text);

            AppNavigator.showNotification(AppNavigator.TabTitles.contactsTab, "分组详情", "点击完成群组编辑");
        } else {
            mode = 1;
            editMenuItem.setTitle(R.string.btn_ok_text);

            AppNavigator.showNotification(AppNavigator.TabTitles.contactsTab, "分组详情", "点击编辑群组");
        }
        // The adapter is told after the field changes, so both agree on the new mode.
        memberAdapter.setMode(mode);
    }

    private void openAddMember() {
        Intent i = new Intent(GroupDetailActivity.this, AddGroupMemberActivity.class);
        i.putExtra("me.everlive.jiayu.ui.contacts..GROUP_INTENT_KEY", group);
        // The chosen members come back in onActivityResult under REQUEST_ADD_MEMBER.
        startActivityForResult(i, REQUEST_ADD_MEMBER);
    }

    private void loadGroupDetail() {
        // On success the fetched group replaces the local one; the empty state, grid and info rows
        // are then refreshed from it. Only onSuccess is overridden here.
        ContactManager.getInstance().loadGroup(group.getId())
                .subscribe(new BaseActivity.HttpCallback<Group>() {
                    @Override
                    protected void onSuccess(Group o) {
                        group = o;
                        updateEmptyState();
                        memberAdapter.setMembers(group.getUsers());
                        showGroupInfo(group);
                    }
                });
    }


    private void showGroupInfo(Group o) {
        groupNameView.setText(o.getName());
        // The post count is shown as plain decimal text.
        postNumView.setText(String.valueOf(o.getNumPost()));
    }


    private void confirmExitGroup() {
        showConfirm(
                -1,
                R.string.group_detail_exit_group_confirm,
                new DialogCallback.ButtonListener() {
                    @Override
                    public void onNegativeClick(DialogInterface dialog, Object tag) {
                        AppNavigator.showNotification(AppNavigator.TabTitles.contactsTab, "分组详情", "点击取消退出群组按钮");
                    }

                    @Override
                    public void onPositiveClick(DialogInterface dialog, Object tag) {
                        // The request starts before the notification is sent.
                        exitGroup();

                        AppNavigator.showNotification(AppNavigator.TabTitles.contactsTab, "分组详情", "点击确定退出群组按钮");
                    }

                    @Override
                    public void onNeutralClick(DialogInterface dialog, Object tag) {
                    }
                }
        );
    }

    private void exitGroup() {
        showProgress(R.string.group_detail_exit_group_waiting_mag);
        // A progress indicator is shown before the request, and the screen closes only when it
        // succeeds.
        ContactManager.getInstance().deleteGroup(group)
                .subscribe(new BaseActivity.HttpCallback<Object>() {
                    @Override
                    protected void onSuccess(Object o) {
                        finish();
                    }
                });
    }


    /**
     * The id is final so the anonymous dialog listener can capture it.
     */
    private void confirmRemoveMember(final long userId) {

        showConfirm(-1,
                R.string.group_detail_remove_user_confirm_mag,
                new DialogCallback.ButtonListener() {
                    @Override
                    public void onNegativeClick(DialogInterface dialog, Object tag) {
                        AppNavigator.showNotification(AppNavigator.TabTitles.contactsTab, "分组详情", "点击取消删除组成员按钮");
                    }

                    @Override
                    public void onPositiveClick(DialogInterface dialog, Object tag) {
                        removeMember(userId);

                        AppNavigator.showNotification(AppNavigator.TabTitles.contactsTab, "分组详情", "点击确定删除组成员按钮");
                    }

                    @Override
                    public void onNeutralClick(DialogInterface dialog, Object tag) {

                    }
                });
    }

    private void removeMember(final long userId) {
        showProgress(R.string.group_detail_remove_user_waiting_mag);
        // handleMemberRemoved runs only when the request succeeds.
        ContactManager.getInstance().removeGroupMember(group, userId)
                .subscribe(new BaseActivity.HttpCallback<Object>() {
                    @Override
                    protected void onSuccess(Object o) {
                        handleMemberRemoved(userId);
                    }
                });
    }

    private void handleMemberRemoved(long userId) {
        // leaving the group closes this screen
        if (userId == SessionManager.getInstance().getUserId()) {
            finish();
        } else {
            memberAdapter.setMembers(group.getUsers());
        }
    }

    private void editGroupName() {
        // A generic fragment host is told which fragment class to show, the current name to edit
        // and a maximum length of 20.
        Intent i = new Intent(GroupDetailActivity.this, ELFragmentActivity.class);
        i.putExtra("me.everlive.common.FRAGMENT_CLASS_NAME", SingleTextEditFragment.class.getName());
        i.putExtra("com.perkinelmer.pivot.ui.details.EDIT_CONTENT", group.getName());
        i.putExtra("com.perkinelmer.pivot.ui.details.MAX_LENGTH_LIMIT_KEY", 20);
        // The edited name comes back in onActivityResult under REQUEST_EDIT_GROUP_NAME.
        startActivityForResult(i, REQUEST_EDIT_GROUP_NAME);

    }

    private void openGroupPosts() {
        Intent i = new Intent(GroupDetailActivity.this, MineArticleActivity.class);
        // Opens the article list with the group id so that it lists this group's posts.
        i.putExtra("where", 4);
        i.putExtra("groupId", group.getId());
        startActivity(i);
    }


    /**
     * Request code 0 is not used here; onActivityResult drops it early.
     */
    private static final int REQUEST_ADD_MEMBER = 2;
    private static final int REQUEST_EDIT_GROUP_NAME = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for request code 0 are dropped without reaching the superclass.
        if (requestCode == 0) {
            return;
        }
        // resultCode is not checked; a result counts only when it carries data.
        switch (requestCode) {
            case REQUEST_ADD_MEMBER:
                // A result without data returns here, without calling the superclass.
                if (data == null) {
                    return;
                }
                ArrayList<UserSummary> users = data.getParcelableArrayListExtra("me.everlive.jiayu.ui.contacts.MEMBER_SELECT_RESULT");
                if (users != null) {
                    // New members go into the local group first, then the grid and empty state are
                    // rebuilt. For example, adding to a type 1 group that had one member swaps the
                    // empty view for the content.
                    group.addMembers(users);
                    memberAdapter.setMembers(group.getUsers());
                    updateEmptyState();
                }
                break;
            case REQUEST_EDIT_GROUP_NAME:
                if (data == null) {
                    return;
                }
                String name = data.getStringExtra("com.perkinelmer.pivot.ui.details:SINGLE_TEXT_EDIT_RESULT_KEY");
                // The name is passed to ContactManager with the group id. The name row and the
                // title are updated right after the call, not in a callback.
                ContactManager.getInstance().updateMemberNickname(group.getId(), name);
                groupNameView.setText(name);
                setTitle(name);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

}
