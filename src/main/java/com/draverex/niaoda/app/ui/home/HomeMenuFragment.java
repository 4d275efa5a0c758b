/*
 * Builds the side-menu drawer of the home screen: it binds the header (avatar, name, level, login
 * button) and about twenty menu rows, then sends every click through one onClick switch. Each
 * click either opens an activity or web page, or calls back into the host activity through the
 * DashboardView cast in onActivityCreated. Header and badge state is read from the SessionManager
 * singleton on each restoreView and again each time the host reports the menu opened. Most rows
 * first check SessionManager.hasUser() and open the login flow instead when nobody is signed in.
 * Two rows wait for a contact fetch to finish before their screen starts.
 */
package com.draverex.niaoda.app.ui.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.draverex.niaoda.R;
import com.draverex.niaoda.app.core.AppNavigator;
import com.draverex.niaoda.app.core.IgnoreErrorSubscriber;
import com.draverex.niaoda.app.core.contacts.ContactManager;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.ui.collocation.CollocationSearchFragment;
import com.draverex.niaoda.app.ui.contacts.AddFriendActivity;
import com.draverex.niaoda.app.ui.contacts.FriendListFragment;
import com.draverex.niaoda.app.ui.contacts.GroupListActivity;
import com.draverex.niaoda.app.ui.contacts.NewFriendMessageActivity;
import com.draverex.niaoda.app.ui.family.TimelineSearchActivity;
import com.draverex.niaoda.app.ui.mine.ArticlesFragment;
import com.draverex.niaoda.app.ui.mine.FamilyTreeActivity;
import com.draverex.niaoda.app.ui.mine.MineArticleActivity;
import com.draverex.niaoda.app.ui.mine.MineDraftActivity;
import com.draverex.niaoda.app.ui.mine.MineFavoriteActivity;
import com.draverex.niaoda.app.ui.mine.SystemMessageActivity;
import com.draverex.niaoda.app.ui.setting.SettingListActivity;
import com.draverex.niaoda.common.BaseFragment;
import com.draverex.niaoda.common.ELFragmentActivity;
import com.draverex.niaoda.common.GalleryActivity;
import com.draverex.niaoda.common.WebViewActivity;
import com.draverex.niaoda.common.http.HostConfig;
import com.draverex.niaoda.common.util.StringUtils;
import com.draverex.niaoda.common.widget.dialog.DialogCallback;

import java.util.ArrayList;

import rx.Observable;

public class HomeMenuFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Host activity seen through its DashboardView side; several onClick cases call it, so a click
     * must not arrive before onActivityCreated has run.
     */
    private DashboardView dashboard;
    private DrawerLayout drawerLayout;
    private ImageView avatarView;
    private TextView nameView;
    private TextView levelView;
    private View favContainer;
    private TextView loginButton;
    private TextView favButton;
    private TextView likeButton;
    private TextView imgButton;
    /**
     * Unread-message badge; it is only ever hidden here, after the message screen is opened, and
     * never shown again by this class.
     */
    private TextView messageFlag;
    /**
     * Coupon badge whose text is the session's total coupon amount; updateUserInfo decides if it
     * shows.
     */
    private TextView couponFlag;
    private TextView logoutView;
    private View dividerView;

    @Override
    protected int getLayoutRes() {
        return R.layout.home_menu_layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast throws ClassCastException unless the hosting activity implements DashboardView.
        dashboard = (DashboardView)getActivity();
    }

    @Override
    protected void restoreView(Bundle savedState, boolean restoredFromBackStack) {
        // Every view must be bound before updateUserInfo at the end of this method, which touches
        // most of them.
        avatarView = (ImageView) findViewById(R.id.member_avatar);
        nameView = (TextView) findViewById(R.id.member_name_view);
        levelView = (TextView) findViewById(R.id.member_level_view);
        favContainer = findViewById(R.id.fav_container);
        loginButton = (TextView) findViewById(R.id.member_login_in_btn);
        favButton = (TextView) findViewById(R.id.home_fav_btn);
        likeButton = (TextView) findViewById(R.id.home_like_btn);
        imgButton = (TextView) findViewById(R.id.home_img_btn);
        messageFlag = (TextView) findViewById(R.id.home_left_menu_message_flag);
        couponFlag = (TextView) findViewById(R.id.home_left_menu_coupon_flag);
        logoutView = (TextView) findViewById(R.id.home_left_menu_logout);
        dividerView = findViewById(R.id.divider3);

        avatarView.setOnClickListener(this);
        nameView.setOnClickListener(this);
        // These rows are looked up again instead of reusing the fields; either way, the same
        // listener handles them all through the id switch in onClick.
        findViewById(R.id.home_fav_btn).setOnClickListener(this);
        findViewById(R.id.home_like_btn).setOnClickListener(this);
        findViewById(R.id.home_img_btn).setOnClickListener(this);
        findViewById(R.id.home_left_menu_message).setOnClickListener(this);
        findViewById(R.id.home_left_menu_coupon).setOnClickListener(this);
        findViewById(R.id.home_left_menu_single_like).setOnClickListener(this);
        findViewById(R.id.home_left_menu_single_fav).setOnClickListener(this);
        findViewById(R.id.home_left_menu_shopping_record).setOnClickListener(this);
        findViewById(R.id.home_left_menu_collocation_search).setOnClickListener(this);
        findViewById(R.id.home_left_menu_draft).setOnClickListener(this);
        findViewById(R.id.home_left_menu_articles).setOnClickListener(this);
        findViewById(R.id.home_left_menu_favorites).setOnClickListener(this);
        findViewById(R.id.home_left_menu_search).setOnClickListener(this);
        findViewById(R.id.home_left_menu_friends).setOnClickListener(this);
        findViewById(R.id.home_left_menu_add_friend).setOnClickListener(this);
        findViewById(R.id.home_left_menu_new_friends).setOnClickListener(this);
        findViewById(R.id.home_left_menu_groups).setOnClickListener(this);
        findViewById(R.id.home_left_menu_family_tree).setOnClickListener(this);
        findViewById(R.id.home_left_menu_settings).setOnClickListener(this);
        findViewById(R.id.home_left_menu_logout).setOnClickListener(this);
        loginButton.setOnClickListener(this);

        // Fill the header now; onMenuOpened repeats this later so a login or logout done elsewhere
        // shows the next time the drawer opens.
        updateUserInfo();
    }

    /**
     * Toggles the header between two states: signed in shows avatar, name, level, favourites
     * strip, logout row and divider; signed out shows only the login button and hides the coupon
     * badge.
     */
    private void updateUserInfo() {
        SessionManager sessionManager = SessionManager.getInstance();
        if (sessionManager.hasUser()) {
            // The placeholder and error images are the same default avatar, so a missing or failed
            // URL looks the same as loading.
            Glide.with(this).load(sessionManager.getAvatarUrl()).dontAnimate()
                    .centerCrop()
                    .placeholder(R.drawable.default_avatar)
                    .error(R.drawable.default_avatar)
                    .into(avatarView);
            nameView.setText(sessionManager.getDisplayName());
            levelView.setText(sessionManager.getLevelName());

            favContainer.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.GONE);
            nameView.setVisibility(View.VISIBLE);
            levelView.setVisibility(View.VISIBLE);
            logoutView.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.VISIBLE);
            // The badge shows the amount only when it is positive: an amount of 3 shows "3", while
            // 0 sets the text to "0" but hides the badge.
            couponFlag.setText("" + sessionManager.getTotalCouponAmount());
            couponFlag.setVisibility(sessionManager.getTotalCouponAmount() > 0 ? View.VISIBLE : View.GONE);
        } else {
            loginButton.setVisibility(View.VISIBLE);
            favContainer.setVisibility(View.GONE);
            nameView.setVisibility(View.GONE);
            levelView.setVisibility(View.GONE);
            logoutView.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
            couponFlag.setVisibility(View.GONE);
        }
    }

    public void setDrawerLayout(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

    /**
     * Opens GalleryActivity with a one-item list holding the session thumbnail URL, passed under
     * the string extra keys GalleryActivity reads, plus the default avatar as its placeholder.
     */
    private void openAvatarGallery() {
        ArrayList<String> images = new ArrayList<>();
        images.add(SessionManager.getInstance().getThumbnailUrl());

        Intent intent = new Intent(getContext(), GalleryActivity.class);
        intent.putExtra("me.everlive.common.IMAGES_INTENT_KEY", images);
        intent.putExtra("me.everlive.common.PLACEHOLDER_INTENT_KEY", R.drawable.default_avatar);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Rows that show the user's own data check hasUser() first, either inline or through
        // openContacts or openAfterFetch; collocation search, draft, settings, coupon and
        // shopping-record rows open without that check.
        switch (v.getId()) {
            case R.id.member_avatar:
                // A signed-out user tapping the avatar gets the login screen instead of an empty
                // gallery.
                if (SessionManager.getInstance().hasUser()) {
                    openAvatarGallery();
                } else {
                    SessionManager.getInstance().openLogin();
                }
                break;
            case R.id.member_name_view:
                dashboard.openProfile();
                break;
            // 点击后登录
            case R.id.member_login_in_btn:
                SessionManager.getInstance().openLogin();
                break;
            // The three header buttons open the same ArticlesFragment inside a web view and differ
            // only by the API page and title.
            case R.id.home_fav_btn:
                openFragmentPage(ArticlesFragment.class.getName(), "mine-fav.php", R.string.mine_fav_collocation);
                break;
            case R.id.home_like_btn:
                openFragmentPage(ArticlesFragment.class.getName(), "mine-like.php", R.string.mine_like_collocation);
                break;
            case R.id.home_img_btn:
                openFragmentPage(ArticlesFragment.class.getName(), "mine-post.php", R.string.mine_collocation);
                break;
            case R.id.home_left_menu_message:
                openMessages();
                break;
            case R.id.home_left_menu_coupon:
                // Hidden at once on tap; the next updateUserInfo shows it again if the amount is
                // still above zero.
                couponFlag.setVisibility(View.GONE);
                dashboard.onCouponClick();
                break;
            case R.id.home_left_menu_shopping_record:
                dashboard.onShoppingHistoryClick();
                break;
            case R.id.home_left_menu_single_fav:
                if (SessionManager.getInstance().hasUser()) {
                    openFragmentPage(ArticlesFragment.class.getName(), "mine-fav-product.php", R.string.mine_fav_product);
                } else {
                    SessionManager.getInstance().openLogin();
                }
                break;
            case R.id.home_left_menu_single_like:
                if (SessionManager.getInstance().hasUser()) {
                    openFragmentPage(ArticlesFragment.class.getName(), "mine-like-product.php", R.string.mine_like_product);
                } else {
                    SessionManager.getInstance().openLogin();
                }
                break;
            case R.id.home_left_menu_collocation_search:
                startActivity(new Intent(getActivity(), ELFragmentActivity.class)
                        .putExtra("me.everlive.common.FRAGMENT_CLASS_NAME", CollocationSearchFragment.class.getName()));
                break;
            case R.id.home_left_menu_draft:
                startActivity(new Intent(getActivity(), MineDraftActivity.class));
                break;
            case R.id.home_left_menu_articles:
                // The "where" extra is passed through to MineArticleActivity unchanged.
                openContacts(new Intent(getActivity(), MineArticleActivity.class).putExtra("where", 5));
                break;
            case R.id.home_left_menu_favorites:
                openContacts(new Intent(getActivity(), MineFavoriteActivity.class));
                break;
            case R.id.home_left_menu_search:
                openContacts(new Intent(getActivity(), TimelineSearchActivity.class));
                break;
            case R.id.home_left_menu_friends:
                openContacts(new Intent(getActivity(), ELFragmentActivity.class)
                        .putExtra("me.everlive.common.FRAGMENT_CLASS_NAME", FriendListFragment.class.getName())
                        .putExtra("me.everlive.common.TITLE_RESOURCE_ID_KEY", R.string.mine_friends));
                break;
            case R.id.home_left_menu_add_friend:
                openContacts(new Intent(getActivity(), AddFriendActivity.class));
                break;
            case R.id.home_left_menu_new_friends:
                // New-friend requests and the family tree need contact data cached first, so they
                // go through openAfterFetch instead of openContacts.
                openAfterFetch(v.getId(), new Intent(getActivity(), NewFriendMessageActivity.class));
                break;
            case R.id.home_left_menu_groups:
                openContacts(new Intent(getActivity(), GroupListActivity.class));
                break;
            case R.id.home_left_menu_family_tree:
                openAfterFetch(v.getId(), new Intent(getActivity(), FamilyTreeActivity.class));
                break;
            case R.id.home_left_menu_settings:
                openSettings();
                break;
            case R.id.home_left_menu_logout:
                confirmLogout();
                break;
        }
    }

    private void openMessages() {
        // Logs the tap through AppNavigator.showNotification before the login check, so it is
        // reported whether or not a user is signed in.
        AppNavigator.showNotification(AppNavigator.TabTitles.mineTab, "侧边栏","点击站内信按钮");
        if (!SessionManager.getInstance().hasUser()) {
            SessionManager.getInstance().openLogin();
        } else {
            startActivity(new Intent(getActivity(), SystemMessageActivity.class));
            // The badge is cleared only when the message screen actually opens, not when the tap
            // is redirected to login.
            messageFlag.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the given intent for a signed-in user, otherwise opens login and drops the intent.
     */
    private void openContacts(Intent intent) {
        if (SessionManager.getInstance().hasUser()) {
            startActivity(intent);
        } else {
            SessionManager.getInstance().openLogin();
        }
    }

    /**
     * Opens the screen once the list it reads has been fetched, or could not be, unless the menu
     * has left its activity meanwhile.
     */
    private void openAfterFetch(int row, final Intent intent) {
        if (!SessionManager.getInstance().hasUser()) {
            SessionManager.getInstance().openLogin();
            return;
        }
        // The family tree's tree_id is the owned group, which the group list request stores; the
        // new friend requests are stored by the friend list's fetch.
        Observable<?> fetch = row == R.id.home_left_menu_family_tree
                ? ContactManager.getInstance().requestGroupList()
                : ContactManager.getInstance().fetchContactsFromServer();
        // Errors are handled the same as completion: after IgnoreErrorSubscriber's own error
        // handling, onCompleted runs and the screen opens with whatever data is already cached.
        fetch.subscribe(new IgnoreErrorSubscriber<Object>() {
            @Override
            public void onCompleted() {
                // The fetch can finish after the fragment has been detached; calling startActivity
                // then would throw, so the launch is skipped.
                if (isAdded()) {
                    startActivity(intent);
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                onCompleted();
            }
        });
    }

    private void openSettings() {
        // Logs the tap before starting the settings list, which opens even for a signed-out user.
        AppNavigator.showNotification(AppNavigator.TabTitles.matchTab, "侧边栏","点击设置按钮");
        startActivity(new Intent(getActivity(), SettingListActivity.class));
    }

    private void confirmLogout() {
        AppNavigator.showNotification(AppNavigator.TabTitles.matchTab, "侧边栏","点击退出按钮");
        showLogoutDialog();
    }

    /**
     * Shows a confirm dialog with -1 in place of a title resource; only the positive button acts,
     * and the other two just let the dialog close.
     */
    public void showLogoutDialog() {
        showConfirm(-1, R.string.setting_logout_confirn_msg,
                new DialogCallback.ButtonListener() {

                    @Override
                    public void onPositiveClick(DialogInterface dialog, Object value) {
                        logout();
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog, Object value) {
                    }

                    @Override
                    public void onNeutralClick(DialogInterface dialog, Object value) {
                    }
                });
    }

    /**
     * The progress dialog is shown first because logoutAndRedirect receives the activity and takes
     * over navigation from there.
     */
    private void logout() {
        showProgress(R.string.logout_waiting_msg);
        SessionManager.getInstance().logoutAndRedirect(getActivity());
    }

    /**
     * Builds a WebViewActivity intent naming the fragment to host. A non-empty url gets the
     * session key added as a token parameter by HostConfig.buildApiUrl, so "mine-fav.php" becomes
     * an API URL carrying the current token. A title resource is attached only if it is above
     * zero.
     */
    protected void openFragmentPage(String fragmentName, String url, int titleResId) {
        Intent intent = new Intent(getContext(), WebViewActivity.class);
        intent.putExtra("me.everlive.common.FRAGMENT", fragmentName);

        if (!StringUtils.isEmpty(url)) {
            intent.putExtra("me.everlive.common.URL", HostConfig.buildApiUrl(url,
                    new String[]{"token", SessionManager.getInstance().getKey()}));
        }

        if (titleResId > 0) {
            intent.putExtra("me.everlive.common.TITLE_RESOURCE_ID_KEY", titleResId);
        }

        startActivity(intent);
    }

    public void onMenuClosed() {
    }

    /**
     * Called by the host when the drawer opens; it refreshes the header and coupon badge from the
     * current session.
     */
    public void onMenuOpened() {
        updateUserInfo();
    }
}
