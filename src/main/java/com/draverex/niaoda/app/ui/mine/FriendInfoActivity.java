/*
 * Shows one person's profile as a list whose header is filled from their contact record and whose
 * rows are their posts. From that screen the user can add the person, set a remark, open a post or
 * page further. onCreate reads the intent, builds the list and refresh layout, and then starts an
 * asynchronous contact lookup. The lookup's result fills the adapter, loads the first page of
 * posts and toggles the remark menu item. Paging stops once a page has fewer than 20 posts, an
 * event-bus subscription removes list entries by id until onDestroy, and scrolling fades the app
 * bar from transparent to opaque.
 */
package com.draverex.niaoda.app.ui.mine;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.adapter.ProfileFeedAdapter;
import com.draverex.niaoda.app.core.AppNavigator;
import com.draverex.niaoda.app.core.IgnoreErrorSubscriber;
import com.draverex.niaoda.app.core.contacts.ContactManager;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.core.timeline.ArticlePublisher;
import com.draverex.niaoda.app.core.timeline.TimelineRepository;
import com.draverex.niaoda.app.event.IdHolder;
import com.draverex.niaoda.app.data.http.HttpErrorMessages;
import com.draverex.niaoda.app.data.model.BaseTimeLine;
import com.draverex.niaoda.app.data.model.ContactsEntity;
import com.draverex.niaoda.app.data.model.Timeline;
import com.draverex.niaoda.common.SwipeBackActivity;
import com.draverex.niaoda.common.adapter.BaseRecyclerAdapter;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.log.Logger;
import com.draverex.niaoda.common.tools.EventBus.RxBus;
import com.draverex.niaoda.common.tools.statusbar.StatusBarUtils;
import com.draverex.niaoda.common.util.StringUtils;
import com.draverex.niaoda.common.view.EmptyRecyclerView;
import com.draverex.niaoda.common.view.ListDividerItemDecoration;
import com.draverex.niaoda.common.widget.dialog.DialogCallback;
import com.draverex.niaoda.common.widget.pullrefreshlayout.CanRefreshLayout;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class FriendInfoActivity extends SwipeBackActivity
    implements ProfileFeedAdapter.AddFriendListener, BaseRecyclerAdapter.OnItemClickListener, CanRefreshLayout.LoadMoreListener {

    /**
     * Holds the "where" extra. The values 1 and 3 mean the intent carries only a user id, and any
     * other value means it carries a serialized ContactsEntity. The same value is handed to the
     * adapter and to the remark update.
     */
    private int sourceType;

    /**
     * Null until readIntent or a lookup fills it, so the menu, remark and title paths check it
     * before use.
     */
    ContactsEntity contact;
    private MenuItem remarkMenuItem;

    ProfileFeedAdapter friendAdapter;
    private CanRefreshLayout refreshLayout;
    private EmptyRecyclerView contentView;
    private LinearLayoutManager layoutManager;
    private Subscription subscription;
    /**
     * App bar color with its alpha byte cleared, so OR-ing an alpha into the top byte gives the
     * faded color.
     */
    private int baseBarColor;
    /**
     * Last color applied to the app bar; updateTitleBar reads its alpha byte to skip redoing the
     * opaque state on every scroll.
     */
    private int currentBarColor;
    long userId;

    private TimelineRepository timelineManager = TimelineRepository.getInstance();
    /**
     * Cleared once a page comes back null or with fewer than 20 items, after which onLoadMore
     * stops requesting and shows the no-more toast.
     */
    private boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_details_activity);
        initPage();
        AppNavigator.showNotification(AppNavigator.TabTitles.mineTab, "\u597d\u53cb\u8be6\u60c5\u9875", "\u8fdb\u5165\u597d\u53cb\u8be6\u60c5\u9875");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unsubscribeEvents();
        AppNavigator.showNotification(AppNavigator.TabTitles.mineTab, "\u597d\u53cb\u8be6\u60c5\u9875", "\u9000\u51fa\u597d\u53cb\u8be6\u60c5\u9875");
    }

    /**
     * readIntent comes first so setupViews sees the contact and the mode; the loaded contact
     * reaches friendAdapter and refreshLayout later, on the main thread.
     */
    private void initPage() {
        readIntent();
        setupViews();
        subscribeEvents();
        setTitle(StringUtils.EMPTY);
    }

    private void subscribeEvents() {
        // Kept in a field so onDestroy can release it; events are moved to the main thread because
        // the handler edits the adapter.
        subscription = RxBus.getInstance().toObservable(IdHolder.class)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new IgnoreErrorSubscriber() {
                @Override
                public void onNext(Object o) {
                    onIdHolder((IdHolder) o);
                }

                public void onIdHolder(IdHolder idHolder) {
                    FriendInfoActivity.this.onUserChanged(idHolder.id);
                }
            });
    }

    private void unsubscribeEvents() {
        RxBus.unsubscribeQuietly(subscription);
    }

    private void onUserChanged(long userId) {
        friendAdapter.removeTimeline(userId);
    }

    /**
     * For where 1 or 3 only the id is known here and the contact stays null until loaded. A
     * missing contact extra finishes the activity and skips loadUserInfo, although initPage still
     * goes on to setupViews and subscribeEvents.
     */
    private void readIntent() {
        sourceType = getIntent().getExtras().getInt("where");
        if (sourceType == 1 || sourceType == 3) {
            userId = getIntent().getExtras().getLong("me.everlive.jiayu.ui.mine.USER_ID_INTENT_KEY");
        } else {
            contact = (ContactsEntity) getIntent().getSerializableExtra("me.everlive.jiayu.ui.mine.USER_INFO_INTENT_KEY");
            if (contact == null) {
                finish();
                return;
            }
            userId = contact.getId();
        }
        loadUserInfo();
    }

    /**
     * The cached contact passes the filter only when it is non-null, and then onUserInfoLoaded
     * handles it. When it is null, the filter starts a server lookup whose result goes to
     * userInfoCallback, and it drops the null from this chain.
     */
    private void loadUserInfo() {
        showProgress(R.string.progress_loading);
        ContactManager.getInstance().getContact(userId)
            .filter(new Func1<ContactsEntity, Boolean>() {
                @Override
                public Boolean call(ContactsEntity entity) {
                    if (entity == null) {
                        ContactManager.getInstance().findContact("" + userId)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(userInfoCallback);
                        return false;

                    }
                    return true;
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new IgnoreErrorSubscriber() {
                @Override
                public void onNext(Object o) {
                    onContactsEntity((ContactsEntity) o);
                }

                public void onContactsEntity(ContactsEntity entity) {
                    onUserInfoLoaded(entity);
                }
            });
    }

    /**
     * Reached only on the cached path. It closes the progress dialog opened by loadUserInfo, hands
     * the contact to the adapter and then requests the first page.
     */
    private void onUserInfoLoaded(ContactsEntity entity) {
        dismissProgress();
        contact = entity;
        friendAdapter.setContacts(contact);
        loadTimelines();
        setRemarkVisible(updateFriendState());
    }

    private void loadTimelines() {
        // The first page is requested with -1, while later pages pass the adapter's item count.
        timelineManager.loadByAuthor(userId, -1)
            .subscribe(new IgnoreErrorSubscriber() {
                @Override
                public void onNext(Object o) {
                    onTimelines((List<Timeline>) o);
                }

                public void onTimelines(List<Timeline> timelines) {
                    onTimelinesLoaded(timelines);
                }
            });
    }

    private void onTimelinesLoaded(List<Timeline> timelines) {
        // For example, a full page of 20 keeps paging on, while 19 items or a null list turn it
        // off.
        if (timelines == null || timelines.size() < 20) {
            hasMore = false;
        }

        friendAdapter.setTimelines(timelines);
    }

    /**
     * Returns true only for a loaded contact marked as a friend, and it returns false while the
     * contact is still null. For a non-friend who is not the signed-in user it also disables
     * load-more, so it needs refreshLayout from setupViews.
     */
    final boolean updateFriendState() {
        boolean checkFriend = false;
        if (contact != null) {
            if (contact.isFriend()) {
                checkFriend = true;
            } else {
                if (userId != SessionManager.getInstance().getUserId()) {
                    refreshLayout.setLoadMoreEnabled(false);
                }
            }
        }
        return checkFriend;
    }

    /**
     * The menu may not exist yet when the contact arrives, so onCreateOptionsMenu applies the
     * state again once the item is found.
     */
    final void setRemarkVisible(boolean show) {
        if (remarkMenuItem != null) {
            remarkMenuItem.setVisible(show);
        }
    }

    private void setupViews() {
        layoutManager = new LinearLayoutManager(this);
        contentView = (EmptyRecyclerView) findViewById(R.id.can_content_view);
        contentView.setLayoutManager(layoutManager);
        // Dividers are added when the contact is still unknown at this point (where 1 or 3) or is
        // a friend, and are left out for a known non-friend.
        if (contact == null || contact.isFriend()) {
            contentView.addItemDecoration(new ListDividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        }
        friendAdapter = new ProfileFeedAdapter(FriendInfoActivity.this, sourceType);
        friendAdapter.setOnItemClickListener(this);
        friendAdapter.setAddFriendListener(this);
        contentView.setAdapter(friendAdapter);

        refreshLayout = (CanRefreshLayout) findViewById(R.id.other_info_refresh_layout);
        refreshLayout.setOnLoadMoreListener(this);

        contentView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                updateTitleBar();
            }
        });

        setStatusBarColorRes(R.color.black);
        // Masking with 0xffffff drops the alpha byte, so for example 0xFF3A8FD0 becomes 0x003A8FD0
        // and the bar starts fully transparent.
        baseBarColor = getResources().getColor(R.color.jiayuColor);
        int toAdd = 0xffffff;
        baseBarColor &= toAdd;
        appBarLayout.setBackgroundColor(baseBarColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.personal_mark_menu, menu);
        remarkMenuItem = menu.findItem(R.id.action_personal_remark);
        // Covers a contact that loaded before the menu was created.
        setRemarkVisible(updateFriendState());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_personal_remark) {
            AppNavigator.showNotification(AppNavigator.TabTitles.mineTab, "\u597d\u53cb\u8be6\u60c5\u9875", "\u70b9\u51fb\u5907\u6ce8\u6309\u94ae");
            // Before the contact loads, the remark button is consumed but does nothing.
            if (contact != null) {
                showRemarkDialog(contact);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showRemarkDialog(final ContactsEntity entity) {
        showInputDialog(R.string.friend_info_add_remark_dialog_title, -1, entity.getName(), new DialogCallback.ButtonListener() {
            @Override
            public void onPositiveClick(DialogInterface dialog, Object data) {
                final String remark = data.toString();
                // On success only the local contact's label is changed, and the adapter is given
                // the contact again so the header redraws with the new remark.
                ContactManager.getInstance().updateContactRemark(entity.getFid(), remark, sourceType)
                    .subscribe(new HttpCallback<Object>() {
                        @Override
                        protected void onSuccess(Object o) {
                            contact.setLabel(remark);
                            friendAdapter.setContacts(contact);
                            showToastRes(R.string.alert_friend_name_successful);
                        }
                    });
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, Object data) {
            }

            @Override
            public void onNeutralClick(DialogInterface dialog, Object data) {

            }
        });
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder vh, View v, int position, Object data) {
        // Rows at position 0 or below are ignored, so the first row never opens a post.
        if (position <= 0) return;
        AppNavigator.showNotification(AppNavigator.TabTitles.mineTab, "\u597d\u53cb\u8be6\u60c5\u9875", "\u70b9\u51fb\u6587\u7ae0\u6761\u76ee");
        ArticlePublisher.getInstance().openTimelinePost(FriendInfoActivity.this, (BaseTimeLine) data, 1);
    }

    @Override
    public void onLoadMore() {
        if (hasMore) {
            // The adapter's current item count serves as the offset of the next page.
            timelineManager.loadByAuthor(userId, friendAdapter.getItemCount())
                .subscribe(new FriendTimelineSubscriber());
        } else {
            // Disabling load-more stops further pulls, and finishLoadMore ends the spinner that
            // this pull started.
            refreshLayout.setLoadMoreEnabled(false);
            refreshLayout.finishLoadMore();
            showToastRes(R.string.pull_refresh_no_more_item);
        }
    }

    @Override
    public void onAddFriendClick(View v, final ContactsEntity contact) {
        AppNavigator.showNotification(AppNavigator.TabTitles.mineTab, "\u597d\u53cb\u8be6\u60c5\u9875", "\u70b9\u51fb\u6dfb\u52a0\u597d\u53cb");
        showInputDialog(R.string.add_new_friend, -1,
            getString(R.string.add_friend_default_message, SessionManager.getInstance().getDisplayName()),
            new DialogCallback.ButtonListener() {
                @Override
                public void onNegativeClick(DialogInterface dialog, Object data) {
                }

                @Override
                public void onPositiveClick(DialogInterface dialog, Object data) {
                    // 发送加好友的请求消息
                    ContactManager.getInstance()
                        .requestAddContact(contact.getUsrId(), data.toString()).subscribe(
                        new HttpCallback<ContactsEntity>() {
                            @Override
                            protected void onSuccess(ContactsEntity contactsEntity) {
                                showToastRes(R.string.add_friend_request_ok);
                                finish();
                            }
                        });
                }

                @Override
                public void onNeutralClick(DialogInterface dialog, Object data) {

                }
            });
    }

    /**
     * Handles the server lookup used when the cache has no contact. A null result is logged and
     * leaves contact null. Otherwise the header is shown for the signed-in user's own profile and,
     * for anyone else, only when updateFriendState reports a friend. Offline finishes the
     * activity, and a failure shows an alert whose neutral button finishes it.
     */
    private HttpCallback<ContactsEntity> userInfoCallback = new HttpCallback<ContactsEntity>() {
        @Override
        protected void onSuccess(ContactsEntity contactsEntity) {
            contact = contactsEntity;
            if (contact == null) {
                Logger.warn("The user info returned from server is null, id if the user is:" + userId);
                return;
            }
            friendAdapter.setContacts(contact);
            if (contact.getUsrId() == SessionManager.getInstance().getUserId()) {
                friendAdapter.setShowHeader(true);
            } else {
                friendAdapter.setShowHeader(updateFriendState());
            }
            setRemarkVisible(updateFriendState());

        }

        @Override
        protected void onOffline() {
            super.onOffline();
            finish();
        }

        @Override
        protected void onFailure(ApiResponse<ContactsEntity> response) {
            final String title = getString(R.string.common_warning);
            String message = null;
            DialogCallback.ButtonListener finishAction = new DialogCallback.ButtonListener() {
                @Override
                public void onNegativeClick(DialogInterface dialog, Object data) {
                }

                @Override
                public void onPositiveClick(DialogInterface dialog, Object data) {
                }

                @Override
                public void onNeutralClick(DialogInterface dialog, Object data) {
                    finish();
                }
            };
            // With no response at all, the unknown-error text is formatted with -1 as its code.
            if (response == null) {
                message = getString(R.string.http_error_unknown, -1);
                showAlert(title, message, finishAction);
                return;
            }
            int resid = HttpErrorMessages.getErrorMessageRes(response.getErrorCode());
            // Only the unknown-error string takes the error code as a format argument, and the
            // other mapped strings are used as they are.
            if (resid == R.string.http_error_unknown) {
                message = getString(resid, response.getErrorCode());
            } else {
                message = getString(resid);
            }
            showAlert(title, message, finishAction);
        }
    };

    /**
     * While the first row is at the top, the alpha from computeTitleAlpha is OR-ed into the top
     * byte, so 128 on 0x003A8FD0 gives 0x803A8FD0. Any nonzero alpha shows the name and tints the
     * status bar, while zero clears the title and turns the status bar black. Once the first row
     * has scrolled away, the bar is forced opaque, and the alpha check makes that happen once
     * rather than on every scroll.
     */
    private void updateTitleBar() {

        if (layoutManager.findFirstVisibleItemPosition() == 0) {
            currentBarColor = baseBarColor | (computeTitleAlpha() << 24);
            appBarLayout.setBackgroundColor(currentBarColor);
            if ((currentBarColor & 0xff000000) != 0) {
                if (contact != null) {
                    setTitle(contact.getName());
                }
                StatusBarUtils.setStatusBarColor(this, currentBarColor);
            } else {
                setTitle(StringUtils.EMPTY);
                StatusBarUtils.setStatusBarColor(this, 0xff000000);
            }

        } else {
            if ((currentBarColor & 0xff000000) != 0xff000000) {
                currentBarColor = baseBarColor | 0xff000000;
                appBarLayout.setBackgroundColor(currentBarColor);
                StatusBarUtils.setStatusBarColor(this, currentBarColor);
                setTitle(contact.getName());
            }
        }
    }

    // 16进制透明度，选值范围0~255
    private int computeTitleAlpha() {
        int alpha = 0;
        View topView = contentView.getChildAt(0);
        float itemTop = topView.getTop();
        float imageHeight = itemTop + topView.getMeasuredHeight();
        if (imageHeight <= 0) {
            alpha = 255;
        } else if (imageHeight < getAppBarHeight()) {
            alpha = (int) (255 * (1 - imageHeight / getAppBarHeight()));
        }
        return alpha;
    }

    /**
     * Handles load-more pages by appending rather than replacing. On an error it only ends the
     * spinner and leaves hasMore unchanged, so the next pull retries.
     */
    private class FriendTimelineSubscriber extends IgnoreErrorSubscriber {
        @Override
        public void onError(Throwable e) {
            refreshLayout.finishLoadMore();
        }

        @Override
        public void onNext(Object o) {
            onTimelinesLoaded((List<Timeline>) o);
        }

        public void onTimelinesLoaded(List<Timeline> timelines) {
            if (timelines == null || timelines.size() < 20) {
                hasMore = false;
            }
            refreshLayout.finishLoadMore();
            friendAdapter.appendTimelines(timelines);
        }
    }
}
