/*
 * Shows the contact groups in a four-column grid, keeps the grid in step with group events from
 * RxBus, and opens the group detail or add-group screen when tapped. onCreate settles the mode,
 * builds the adapter, subscribes to five event types and then asks ContactManager to refresh the
 * group list. restoreState runs on the inflated layout and attaches the adapter that onCreate
 * already built, so onCreate must run first. The subscriptions are released in onDestroy. One
 * second after the views are wired, a guide overlay is shown over the first grid cell.
 */
package com.draverex.niaoda.app.ui.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.adapter.GroupAdapter;
import com.draverex.niaoda.app.core.AppNavigator;
import com.draverex.niaoda.app.core.contacts.ContactManager;
import com.draverex.niaoda.app.event.GroupHolder;
import com.draverex.niaoda.app.event.GroupList;
import com.draverex.niaoda.app.event.IdNamePair;
import com.draverex.niaoda.app.event.GroupRef;
import com.draverex.niaoda.app.event.TimestampHolder;
import com.draverex.niaoda.app.data.model.Group;
import com.draverex.niaoda.app.ui.PageKeys;
import com.draverex.niaoda.common.BaseFragment;
import com.draverex.niaoda.common.adapter.BaseRecyclerAdapter;
import com.draverex.niaoda.common.tools.ActivityStack;
import com.draverex.niaoda.common.tools.EventBus.RxBus;
import com.draverex.thridparty.materialshowcaseview.MaterialShowcaseView;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class GroupListFragment extends BaseFragment {

    /**
     * BROWSE is the only mode onGroupClicked handles; with any other value a tap on a group does
     * nothing.
     */
    public static final int BROWSE = 0;

    /**
     * Starts as BROWSE and is overwritten in onCreate, first from the arguments and then from
     * saved state. The adapter receives the value only when it is built, so a later setMode
     * changes click handling but not the adapter.
     */
    private int mode = BROWSE;
    private RecyclerView groupRecyclerView;
    private TextView addGroupIconView;
    private GroupAdapter adapter;
    /**
     * Kept so that a listener set before onCreate can be handed to the adapter once the adapter
     * exists; it may still be null at that point.
     */
    private GroupAdapter.GroupSelectListener selectedListener;
    public static final String MODE_INTENT_KEY = "me.everlive.jiayu.ui.contacts.MODE_INTENT_KEY";
    public static final String MODE_SAVED_KEY = "me.everlive.jiayu.ui.contacts.Mode";

    /**
     * Saved state wins over arguments: arguments holding 0 and saved state holding 3 give mode 3.
     * The adapter starts with null data. Subscriptions are made before the refresh call, so group
     * events published from then on reach the adapter.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mode = args.getInt(MODE_INTENT_KEY, BROWSE);
        }

        if (savedInstanceState != null) {
            mode = savedInstanceState.getInt(MODE_SAVED_KEY, mode);
        }

        adapter = new GroupAdapter(getContext(), null, mode);
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder viewHolder, View view, int position, Object item) {
                // The adapter hands back the clicked item as Object; this cast assumes the adapter
                // holds Group items.
                onGroupClicked((Group) item);
            }
        });
        adapter.setOnGroupSelectListener(selectedListener);
        subscribeEvents();
        ContactManager.getInstance().refreshGroupList();
    }

    /**
     * Storing the mode lets onCreate bring it back after the fragment is recreated.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(MODE_SAVED_KEY, mode);
    }

    /**
     * Drops the bus subscriptions so that later events no longer call into the adapter of a
     * destroyed fragment.
     */
    public void onDestroy() {
        super.onDestroy();
        unsubscribeEvents();
    }


    /**
     * Only updates the field, which onGroupClicked reads; the adapter keeps the mode it was given
     * in onCreate.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return this.mode;
    }

    private Subscription groupsSubscription;
    private Subscription groupChangedSubscription;
    private Subscription membersSubscription;

    /**
     * Maps each event type to one adapter call. Each stream is observed on the main thread because
     * the adapter drives the RecyclerView. Every subscription is stored in a field so that
     * unsubscribeEvents can release it.
     */
    private void subscribeEvents() {
        groupsSubscription = RxBus.getInstance().toObservable(TimestampHolder.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<TimestampHolder>() {
                    @Override
                    public void call(TimestampHolder timestampHolder) {
                        // The event's timestamp is the key the adapter uses to drop a group.
                        adapter.removeGroup(timestampHolder.timestamp);
                    }
                });


        groupChangedSubscription = RxBus.getInstance().toObservable(GroupRef.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<GroupRef>() {
                    @Override
                    public void call(GroupRef groupRef) {
                        // Adds the carried group to the grid.
                        adapter.addGroup(groupRef.group);
                    }
                });

        membersSubscription = RxBus.getInstance().toObservable(IdNamePair.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<IdNamePair>() {
                    @Override
                    public void call(IdNamePair data) {
                        // Relabels the group with this id to the new name.
                        adapter.setGroupLabel(data.id, data.name);
                    }
                });

        groupRemovedSubscription = RxBus.getInstance().toObservable(GroupHolder.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<GroupHolder>() {
                    @Override
                    public void call(GroupHolder groupHolder) {
                        // Replaces the adapter's copy of the carried group.
                        adapter.updateGroup(groupHolder.group);
                    }
                });

        groupSelectedSubscription = RxBus.getInstance().toObservable(GroupList.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<GroupList>() {
                    @Override
                    public void call(GroupList groupList) {
                        // Replaces the whole data set; this is how a full list, such as one
                        // produced by a refresh, fills the grid.
                        adapter.setGroups(groupList.groups);
                    }
                });
    }

    /**
     * Releases all five subscriptions made in subscribeEvents, one call each.
     */
    private void unsubscribeEvents() {
        RxBus.unsubscribeQuietly(groupsSubscription);
        RxBus.unsubscribeQuietly(groupChangedSubscription);
        RxBus.unsubscribeQuietly(membersSubscription);
        RxBus.unsubscribeQuietly(groupRemovedSubscription);
        RxBus.unsubscribeQuietly(groupSelectedSubscription);
    }

    private Subscription groupRemovedSubscription;
    private Subscription groupSelectedSubscription;

    @Override
    protected int getLayoutRes() {
        return R.layout.group_list_frament;
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        groupRecyclerView = (RecyclerView) findViewById(R.id.group_list_view);
        // Four groups per row.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 4);
        groupRecyclerView.setLayoutManager(layoutManager);
        groupRecyclerView.setAdapter(adapter);
        addGroupIconView = (TextView) findViewById(R.id.group_list_add_group_icon);
        // The icon, the label and the intro view all lead to the add-group screen. Each also posts
        // the same contacts-tab notification.
        addGroupIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppNavigator.showNotification(AppNavigator.EventCategory.contactsTab, "好友分组", "点击添加分组按钮");
                openAddGroup();
            }
        });

        findViewById(R.id.group_list_add_group_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppNavigator.showNotification(AppNavigator.EventCategory.contactsTab, "好友分组", "点击添加分组按钮");
                openAddGroup();
            }
        });

        findViewById(R.id.group_list_add_group_intro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddGroup();
                AppNavigator.showNotification(AppNavigator.EventCategory.contactsTab, "好友分组", "点击添加分组按钮");
            }
        });

        // The one-second delay gives the grid time to lay out its children before showGuide looks
        // up the first one. If nothing is laid out by then, the guide is simply skipped.
        ActivityStack.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                showGuide();
            }
        }, 1000);
    }


    /**
     * Can be called before or after onCreate. The listener is always stored, and it is passed on
     * at once only if the adapter already exists.
     */
    public void setOnGroupSelectListener(GroupAdapter.GroupSelectListener listener) {
        this.selectedListener = listener;
        if (adapter != null) {
            adapter.setOnGroupSelectListener(listener);
        }
        AppNavigator.showNotification(AppNavigator.EventCategory.contactsTab, "好友分组", "选中一个分组");
    }

    private void openGroupDetail(Group group) {
        final Intent intent = new Intent(getContext(), GroupDetailActivity.class);
        // GroupDetailActivity must read the group back under this same extra key.
        intent.putExtra("me.everlive.jiayu.ui.contacts.GroupDetailActivity", group);
        startActivity(intent);
    }

    private void onGroupClicked(Group group) {
        switch (mode) {
            case BROWSE: {
                AppNavigator.showNotification(AppNavigator.EventCategory.contactsTab, "好友分组", "点击查看分组按钮");
                openGroupDetail(group);
                break;
            }
        }
    }

    private void openAddGroup() {
        final Intent intent = new Intent(getContext(), AddGroupActivity.class);
        startActivity(intent);
    }

    /**
     * Anchors the overlay on the first visible cell. It returns quietly if the fragment is no
     * longer attached (null activity) or the grid has no children yet. singleUse keyed by
     * PageKeys.GROUP_LIST_GUIDE limits the guide to being shown once.
     */
    private void showGuide() {
        FragmentActivity activity = getActivity();
        View targetView = groupRecyclerView.getChildAt(0);
        if (activity == null || targetView == null) {
            return;
        }
        new MaterialShowcaseView.Builder(activity)
                .setTarget(targetView)
                .withRectangleShape()
                .setDismissOnTouch(true)
                .setDismissOnTargetTouch(true)
                .setGuideImage(R.mipmap.guide_family_tree_group, 1)
                .setShapePadding(2)
                .singleUse(PageKeys.GROUP_LIST_GUIDE)
                .setMaskColour(getResources().getColor(R.color.transparent_background))
                .show();
    }
}
