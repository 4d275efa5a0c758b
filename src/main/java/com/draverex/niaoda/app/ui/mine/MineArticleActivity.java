/*
 * Lists posts either by the signed-in user (where 5) or by the group id in the intent. From that
 * list the user can open a post, delete one by long press (not when where is 4) and page further.
 * onCreate builds the list first, then loads the first page and subscribes to an event-bus stream
 * that removes entries by id until onDestroy. The "where" extra is read again on each long press
 * and load-more, so one mode picks the source for every page. Paging stops once a page has fewer
 * than 20 items.
 */
package com.draverex.niaoda.app.ui.mine;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.adapter.ProfileFeedAdapter;
import com.draverex.niaoda.app.core.AppNavigator;
import com.draverex.niaoda.app.core.IgnoreErrorSubscriber;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.core.timeline.ArticlePublisher;
import com.draverex.niaoda.app.core.timeline.TimelineRepository;
import com.draverex.niaoda.app.event.IdHolder;
import com.draverex.niaoda.app.data.model.Timeline;
import com.draverex.niaoda.common.SwipeBackActivity;
import com.draverex.niaoda.common.adapter.BaseRecyclerAdapter;
import com.draverex.niaoda.common.tools.EventBus.RxBus;
import com.draverex.niaoda.common.view.EmptyRecyclerView;
import com.draverex.niaoda.common.view.ListDividerItemDecoration;
import com.draverex.niaoda.common.widget.dialog.DialogCallback;
import com.draverex.niaoda.common.widget.dialog.ListSelectorDialog;
import com.draverex.niaoda.common.widget.pullrefreshlayout.CanRefreshLayout;

import java.util.List;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class MineArticleActivity extends SwipeBackActivity
    implements BaseRecyclerAdapter.OnItemClickListener, BaseRecyclerAdapter.OnItemLongClickListener, CanRefreshLayout.LoadMoreListener {

    private EmptyRecyclerView contentView;
    ProfileFeedAdapter articleAdapter;
    private CanRefreshLayout refreshLayout;
    private Subscription eventSubscription;

    /**
     * Set by loadArticles only in group mode and reused by onLoadMore as the paging source; in
     * author mode it stays 0 and is not read.
     */
    private long groupId;

    private TimelineRepository timelineManager = TimelineRepository.getInstance();
    /**
     * Turned off by the first page, from either subscriber, that is null or has fewer than 20
     * items.
     */
    private boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mine_family_activity);

        // setupViews has to run before loadArticles because both result handlers write into
        // articleAdapter.
        setupViews();
        loadArticles();
        subscribeEvents();
        AppNavigator.showNotification(AppNavigator.TabTitles.mineTab, "\u6211\u7684\u5bb6\u8bed\u754c\u9762", "\u8fdb\u5165\u6211\u7684\u5bb6\u8bed\u754c\u9762");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unsubscribeEvents();
        AppNavigator.showNotification(AppNavigator.TabTitles.mineTab, "\u6211\u7684\u5bb6\u8bed\u754c\u9762", "\u9000\u51fa\u6211\u7684\u5bb6\u8bed\u754c\u9762");
    }

    private void loadArticles() {
        int where = getIntent().getExtras().getInt("where");
        // The value 5 selects the signed-in user's own posts, and any other value selects the
        // group named by the "groupId" extra. The first page in both cases is requested with -1.
        if (where == 5) {
            timelineManager.loadByAuthor(SessionManager.getInstance().getUserId(), -1)
                .subscribe(new IgnoreErrorSubscriber() {
                    @Override
                    public void onNext(Object o) {
                        onTimelines((List<Timeline>) o);
                    }

                    public void onTimelines(List<Timeline> timelines) {
                        MineArticleActivity.this.onTimelinesLoaded(timelines);
                    }
                });
        } else {
            groupId = getIntent().getExtras().getLong("groupId");
            timelineManager.loadByGroup(groupId, -1).subscribe(new IgnoreErrorSubscriber() {
                @Override
                public void onNext(Object o) {
                    onTimelines((List<Timeline>) o);
                }

                public void onTimelines(List<Timeline> timelines) {
                    onTimelinesLoaded(timelines);
                }
            });
        }
    }

    private void onTimelinesLoaded(List<Timeline> timelines) {
        // For example, 20 items keep paging on, while 19 items or a null list turn it off.
        if (timelines == null || timelines.size() < 20) {
            hasMore = false;
        }

        articleAdapter.setTimelines(timelines);
    }

    private void subscribeEvents() {
        // Kept so onDestroy can release it; delivery moves to the main thread because the handler
        // edits the adapter.
        eventSubscription = RxBus.getInstance().toObservable(IdHolder.class)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new IgnoreErrorSubscriber() {
                @Override
                public void onNext(Object o) {
                    onIdHolder((IdHolder) o);
                }

                public void onIdHolder(IdHolder idHolder) {
                    MineArticleActivity.this.onUserChanged(idHolder.id);
                }
            });
    }

    private void onUserChanged(long userId) {
        articleAdapter.removeTimeline(userId);
    }

    private void unsubscribeEvents() {
        RxBus.unsubscribeQuietly(eventSubscription);
    }

    private void setupViews() {
        View emptyView = findViewCast(R.id.mine_article_empty_view);
        contentView = (EmptyRecyclerView) findViewById(R.id.can_content_view);
        contentView.setEmptyView(emptyView);
        contentView.setLayoutManager(new LinearLayoutManager(this));
        contentView.addItemDecoration(new ListDividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        articleAdapter = new ProfileFeedAdapter(MineArticleActivity.this, 2);
        articleAdapter.setOnItemClickListener(this);
        articleAdapter.setOnItemLongClickListener(this);
        contentView.setAdapter(articleAdapter);

        refreshLayout = (CanRefreshLayout) findViewById(R.id.mine_family_refresh_layout);
        refreshLayout.setOnLoadMoreListener(this);
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder vh, View v, int position, Object data) {
        AppNavigator.showNotification(AppNavigator.TabTitles.mineTab, "\u6211\u7684\u5bb6\u8bed\u754c\u9762", "\u70b9\u51fb\u6587\u7ae0\u6761\u76ee");
        // Null items are ignored, and unlike the profile screen no position is skipped.
        if (data != null) {
            ArticlePublisher.getInstance().openTimelinePost(MineArticleActivity.this, (Timeline) data, 1);
        }
    }

    @Override
    public void onItemLongClick(RecyclerView.ViewHolder vh, View v, int position, final Object item) {
        int where = getIntent().getExtras().getInt("where");

        // With where 4, long press offers nothing.
        if (where == 4) {
            return;
        }

        showListDialog(-1, ListSelectorDialog.OptionItemData.createList(new int[]{R.string.friends_delete}), new DialogCallback.ItemSelectListener() {
            @Override
            public void onItemSelected(DialogInterface dialog, Object selector, int position) {
                // The dialog has a single option, so index 0 is the delete entry.
                if (position == 0) {
                    Timeline timeline = (Timeline) item;
                    deleteArticle(timeline);
                }
            }
        });
    }

    /**
     * The post is removed from the adapter's list only after the server confirms the deletion, and
     * the whole list is then redrawn.
     */
    private void deleteArticle(final Timeline timeline) {
        showProgress(R.string.article_delete_waiting_msg);
        ArticlePublisher.getInstance().deleteRemoteArticle(timeline.getId())
            .subscribe(new HttpCallback<Object>() {
                @Override
                protected void onSuccess(Object o) {
                    articleAdapter.getTimelines().remove(timeline);
                    articleAdapter.notifyDataSetChanged();
                    showToastRes(R.string.article_delete_successfully_msg);
                }
            });
    }

    @Override
    public void onLoadMore() {
        // In both modes the adapter's item count is the offset of the next page, and both share
        // the same no-more handling: load-more is disabled, the spinner ends and a toast is shown.
        int where = getIntent().getExtras().getInt("where");
        if (where == 5) {
            if (hasMore) {
                timelineManager.loadByAuthor(SessionManager.getInstance().getUserId(), articleAdapter.getItemCount())
                    .subscribe(new MineTimelineSubscriber());
            } else {
                refreshLayout.setLoadMoreEnabled(false);
                refreshLayout.finishLoadMore();
                showToastRes(R.string.pull_refresh_no_more_item);
            }
        } else {
            if (hasMore) {
                timelineManager.loadByGroup(groupId, articleAdapter.getItemCount()).subscribe(new MineTimelineSubscriber());
            } else {
                refreshLayout.setLoadMoreEnabled(false);
                refreshLayout.finishLoadMore();
                showToastRes(R.string.pull_refresh_no_more_item);
            }
        }
    }

    /**
     * Extends Subscriber directly, so it must supply an empty onCompleted. On an error it only
     * ends the spinner and leaves hasMore as it was, so another pull retries, and successful pages
     * are appended.
     */
    private class MineTimelineSubscriber extends Subscriber {
        @Override
        public void onCompleted() {

        }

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
            articleAdapter.appendTimelines(timelines);
        }
    }
}
