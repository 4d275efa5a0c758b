/*
 * Shows the contacts from ContactManager in a RecyclerView, with an optional alphabet side bar
 * that jumps to a letter's header. onCreate reads the list mode, restores saved state, subscribes
 * to RxBus events and builds the adapter. restoreState later binds the views to that adapter, and
 * onDestroy drops the subscriptions. Two RxBus event types can replace the adapter's source users
 * on the main thread. Hosts configure the fragment through setListMode, disableSidebar,
 * setUserSummaries and setCheckedListener, and subclasses can override onItemClick, openFriendInfo
 * or createAdapter.
 */
package com.draverex.niaoda.app.ui.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.adapter.FriendListAdapter;
import com.draverex.niaoda.app.event.ContactsHolder;
import com.draverex.niaoda.app.event.UserSummaryList;
import com.draverex.niaoda.app.core.contacts.ContactManager;
import com.draverex.niaoda.app.data.model.ContactsEntity;
import com.draverex.niaoda.app.data.model.UserSummary;
import com.draverex.niaoda.app.ui.mine.FriendInfoActivity;
import com.draverex.niaoda.common.ToolbarFragment;
import com.draverex.niaoda.common.adapter.BaseRecyclerAdapter;
import com.draverex.niaoda.common.tools.EventBus.RxBus;
import com.draverex.niaoda.common.view.ListDividerItemDecoration;
import com.draverex.niaoda.common.view.SideBar;
import com.draverex.niaoda.common.widget.slm.LayoutManager;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Fragment that displays the friends in a {@link RecyclerView}, optionally with an alphabet side bar.
 */
public class FriendListFragment extends ToolbarFragment implements SideBar.OnTouchingLetterChangedListener {

    private static final String KEY_MODE = "FriendsListFragment:mode";
    private static final String KEY_USE_SIDEBAR = "FriendsListFragment:mUseSidebar";

    /**
     * Argument key for the list mode passed to FriendListAdapter. It is distinct from KEY_MODE,
     * which only round-trips through saved state.
     */
    private static final String FRIEND_LIST_MODE = "me.everlive.jiayu.ui.contacts.FRIEND_LIST_MODE";

    private RecyclerView recyclerView;
    private FriendListAdapter adapter;
    private OnContactCheckedListener checkedListener;

    private SideBar sideBar;
    private TextView alphabetText;

    /**
     * The mode is handed to createAdapter in onCreate, so later changes through setListMode do not
     * reach an adapter that already exists.
     */
    private int listMode = 0;
    private boolean useSidebar = true;

    private Subscription friendUpdateSubscription;
    private Subscription friendRefreshSubscription;

    /**
     * Preselection for the adapter. It is read only once, in initAdapter, so setUserSummaries must
     * run before onCreate to take effect.
     */
    private List<UserSummary> userSummaries;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters: arguments set the mode first, then saved state overrides both the mode
        // and the sidebar flag. When arguments exist but lack the key, the mode becomes 0 and
        // replaces any value set through setListMode.
        Bundle bundle = getArguments();
        if (bundle != null) {
            listMode = bundle.getInt(FRIEND_LIST_MODE, 0);
        }
        if (savedInstanceState != null) {
            listMode = savedInstanceState.getInt(KEY_MODE, listMode);
            useSidebar = savedInstanceState.getBoolean(KEY_USE_SIDEBAR, useSidebar);
        }

        // Subscriptions are made before the adapter exists. The handlers dereference adapter,
        // which initAdapter assigns on the next line.
        subscribeEvents();
        initAdapter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unsubscribeEvents();
    }

    private void subscribeEvents() {
        friendUpdateSubscription = RxBus.getInstance()
                .toObservable(ContactsHolder.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ContactsHolder>() {
                    @Override
                    public void call(ContactsHolder holder) {
                        onFriendListChanged(holder);
                    }

                    public void onFriendListChanged(ContactsHolder holder) {
                        // Contacts from this event are applied only when holder.refreshed is set.
                        // Other updates are ignored.
                        if (holder.refreshed) {
                            adapter.setSourceUsers(holder.contacts);
                        }
                    }
                });

        // A UserSummaryList event always replaces the adapter's source users, unlike the
        // ContactsHolder event above.
        friendRefreshSubscription = RxBus.getInstance()
                .toObservable(UserSummaryList.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<UserSummaryList>() {
                    @Override
                    public void call(UserSummaryList list) {
                        onFriendsRefreshed(list);
                    }

                    public void onFriendsRefreshed(UserSummaryList friends) {
                        adapter.setSourceUsers(friends.users);
                    }
                });
    }

    private void unsubscribeEvents() {
        // Both subscriptions are released here, matching their creation in onCreate.
        RxBus.unsubscribeQuietly(friendUpdateSubscription);
        RxBus.unsubscribeQuietly(friendRefreshSubscription);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_MODE, listMode);
        outState.putBoolean(KEY_USE_SIDEBAR, useSidebar);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.friend_list_fragment;
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // Runs after onCreate, so adapter is already built. useSidebar decides whether the side
        // bar is shown and wired to the letter callback.
        sideBar = (SideBar) findViewById(R.id.friend_list_sidebar);
        alphabetText = (TextView) findViewById(R.id.friend_list_alphabet);

        if (useSidebar) {
            sideBar.setVisibility(View.VISIBLE);
            sideBar.setTextView(alphabetText);
            sideBar.setOnTouchingLetterChangedListener(this);
        } else {
            sideBar.setVisibility(View.GONE);
        }

        recyclerView = (RecyclerView) findViewById(R.id.friend_list_view);
        recyclerView.setLayoutManager(new LayoutManager(getActivity()));
        recyclerView.addItemDecoration(new ListDividerItemDecoration(getContext(), 1));

        sideBar.setTextView(alphabetText);
        sideBar.setOnTouchingLetterChangedListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Takes effect only if called before restoreState reads the flag. The value is kept across
     * recreation through onSaveInstanceState.
     */
    public void disableSidebar() {
        useSidebar = false;
    }

    @Override
    protected boolean shouldUseToolbar() {
        return false;
    }

    protected FriendListAdapter createAdapter(List<ContactsEntity> friends, int mode) {
        FriendListAdapter adapter = new FriendListAdapter(getContext(), friends, mode);
        // A long press goes to the onItemClick hook, a plain tap goes to openFriendInfo, and check
        // changes go to checkedListener when one is set.
        adapter.setOnItemLongClickListener(new BaseRecyclerAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(RecyclerView.ViewHolder holder, View view, int position, Object item) {
                onItemClick(position, (ContactsEntity)item);
            }
        });
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View view, int position, Object item) {
                openFriendInfo(position, (ContactsEntity)item);
            }
        });
        adapter.setOnItemCheckedListener(new FriendListAdapter.OnItemCheckedListener() {
            @Override
            public void onItemChecked(FriendListAdapter listAdapter, ContactsEntity friend, boolean checked) {
                if (checkedListener != null) {
                    checkedListener.onContactChecked(friend, checked);
                }
            }
        });
        return adapter;
    }

    /**
     * Returns null before the adapter is built, and otherwise the contacts the adapter reports as
     * checked.
     */
    public List<ContactsEntity> getContacts() {
        return adapter != null ? adapter.getCheckedContacts() : null;
    }


    private void initAdapter() {
        this.adapter = createAdapter(ContactManager.getInstance().getContacts(), listMode);
        adapter.setSelectedUsers(userSummaries);
    }

    public void setListMode(int listMode) {
        this.listMode = listMode;
    }

    @Override
    public void onTouchingLetterChanged(String s) {
        // Starting at 0 means a missing adapter scrolls to the top. A header lookup result of -1
        // leaves the list where it is.
        int index = 0;
        if (adapter != null) {
            index = adapter.findHeaderPosition(s);
        }
        if (index != -1) {
            recyclerView.scrollToPosition(index);
        }
    }

    protected void onItemClick(int position, ContactsEntity friend) {
        // default nothing to do.
    }

    /**
     * Only positions above 0 open FriendInfoActivity, so a tap on the first row does nothing here.
     * The contact travels as a Serializable extra together with where set to 0.
     */
    protected void openFriendInfo(int position, ContactsEntity friend) {
        if (position > 0) {
            Intent intent = new Intent(getActivity(), FriendInfoActivity.class);
            Bundle data = new Bundle();
            data.putSerializable("me.everlive.jiayu.ui.mine.USER_INFO_INTENT_KEY", friend);
            data.putInt("where", 0);
            intent.putExtras(data);
            startActivity(intent);
        }
    }

    public void setCheckedListener(OnContactCheckedListener l) {
        checkedListener = l;
    }

    public void setUserSummaries(List<UserSummary> users) {
        userSummaries = users;
    }

    /**
     * Callback for check-state changes, forwarded from FriendListAdapter by createAdapter.
     */
    public interface OnContactCheckedListener {
        void onContactChecked(ContactsEntity contact, boolean checked);
    }
}
