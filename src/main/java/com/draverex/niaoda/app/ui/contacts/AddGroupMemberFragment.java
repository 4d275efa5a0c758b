/*
 * Builds a two-page tabbed screen for adding members to a group. The first page is a friend list
 * in list mode 2 with its sidebar off, preloaded with the group's current users; the second is an
 * add-friend page that receives the group id. Both child fragments are built once in onCreate from
 * the group parcel in the arguments. restoreState later hands them to a pager adapter and tab
 * strip, so they must exist before the pager asks for pages. Page switches are reported through
 * AppNavigator, and callers read the picked friends through getSelectedContacts.
 */
package com.draverex.niaoda.app.ui.contacts;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.core.AppNavigator;
import com.draverex.niaoda.app.data.model.ContactsEntity;
import com.draverex.niaoda.app.data.model.Group;
import com.draverex.niaoda.common.BaseFragment;

import java.util.List;

public class AddGroupMemberFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private TabLayout tabLayout;

    private TabPagerAdapter tabPagerAdapter;

    private FriendListFragment selectFriendFragment;
    private AddFriendFragment addFriendFragment;
    /**
     * Stays null when no arguments or no parcel were given; both child fragments are then built
     * without group data.
     */
    private Group group;

    /**
     * Indexed by tab position, so it needs at least as many entries as the adapter's count of 2.
     */
    private int[] tabTitles = new int[]{
            R.string.group_add_member_select_friend,
            R.string.group_add_member_add_new_friend
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupFragments();
    }


    private void setupFragments() {
        Bundle args = getArguments();
        if (args != null) {
            // GroupDetailActivity puts the group under this same key when it opens the add-member
            // screen.
            group = args.getParcelable("me.everlive.jiayu.ui.contacts..GROUP_INTENT_KEY");
        }
        selectFriendFragment = new FriendListFragment();
        selectFriendFragment.setListMode(2);
        selectFriendFragment.disableSidebar();
        if (group != null) {
            // Existing members are handed to the friend list before it is shown.
            selectFriendFragment.setUserSummaries(group.getUsers());
        }

        addFriendFragment = new AddFriendFragment();
        if (group != null) {
            Bundle b = new Bundle();
            // The add-friend page gets arguments only when a group is known; otherwise it has
            // none.
            b.putLong("me.everlive.jiayu.ui.contacts.GROUP_ID_INTENT_KEY", group.getId());
            addFriendFragment.setArguments(b);
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.add_member_to_group_fragment;
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        viewPager = (ViewPager) findViewById(R.id.group_add_friend_viewpager);
        tabLayout = (TabLayout) findViewById(R.id.group_add_friend_tabs);
        tabPagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(tabPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        // setupWithViewPager makes one tab per adapter page, and these titles replace them because
        // the adapter defines no page titles.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setText(tabTitles[i]);
        }
        // Removing first keeps a repeated restoreState from registering this listener twice, which
        // would send each page-change notification twice.
        viewPager.removeOnPageChangeListener(this);
        viewPager.addOnPageChangeListener(this);
    }


    /**
     * Delegates to the friend list page, so it is only valid after onCreate has built that page.
     */
    public List<ContactsEntity> getSelectedContacts() {
        return selectFriendFragment.getContacts();
    }


    public class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the friend list; any other position gets the same add-friend instance.
            if (position == 0) {
                return selectFriendFragment;
            }
            return addFriendFragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }


    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageSelected(int position) {
        if (position == 0) {
            AppNavigator.showNotification(AppNavigator.TabTitles.contactsTab, "添加组成员界面", "切换到好友选择标签");
        } else {
            AppNavigator.showNotification(AppNavigator.TabTitles.contactsTab, "添加组成员界面", "切换到添加新好友标签");
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }
}
