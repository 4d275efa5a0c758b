/*
 * Lists the in-app system messages of one category in a recycler view that loads more pages when
 * pulled at the bottom. The category arrives as a parcelable intent extra, and without it the
 * screen closes. The first page is requested from offset 0 and later pages from the number of
 * items already in the adapter. A shared hasMore flag, cleared whenever a page comes back with
 * fewer than 20 items, stops further requests. Tapping a message that has a URL opens it in a web
 * view, and entering the screen, leaving it and opening a message are each reported through
 * AppNavigator.showNotification.
 */
package com.draverex.niaoda.app.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.adapter.SystemMessageAdapter;
import com.draverex.niaoda.app.core.AppNavigator;
import com.draverex.niaoda.app.core.IgnoreErrorSubscriber;
import com.draverex.niaoda.app.core.SystemMessageManager;
import com.draverex.niaoda.app.data.model.SystemMessage;
import com.draverex.niaoda.app.data.model.SystemMessageCategory;
import com.draverex.niaoda.app.ui.family.ArticleDetailFragment;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.common.SwipeBackActivity;
import com.draverex.niaoda.common.WebViewActivity;
import com.draverex.niaoda.common.adapter.BaseRecyclerAdapter;
import com.draverex.niaoda.common.http.HostConfig;
import com.draverex.niaoda.common.view.EmptyRecyclerView;
import com.draverex.niaoda.common.view.ListDividerItemDecoration;
import com.draverex.niaoda.common.widget.pullrefreshlayout.CanRefreshLayout;

import java.util.List;

import rx.Subscriber;

public class SystemMessageListActivity
        extends SwipeBackActivity
        implements BaseRecyclerAdapter.OnItemClickListener, CanRefreshLayout.LoadMoreListener {

    private EmptyRecyclerView messageList;
    private SystemMessageCategory category;
    private SystemMessageManager messageManager;
    private SystemMessageAdapter adapter;
    private CanRefreshLayout refreshLayout;
    /**
     * Set after each page from that page's size; once it is false, onLoadMore stops asking the
     * manager and turns load-more off.
     */
    private boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comment_activity);

        // Views and the adapter are built before the first request so that handleMessages has an
        // adapter to hand the page to.
        initViews();
        category = getIntent().getParcelableExtra("me.everlive.jiayu.ui.mine.MESSAGE");
        if (category == null) {
            // Without a category there is no message type to query, so the activity closes and
            // makes no request.
            finish();
        } else {
            setTitle(category.getTitleRes());

            messageManager = SystemMessageManager.getInstance();
            // IgnoreErrorSubscriber delivers untyped items, which is why onNext casts to a message
            // list.
            messageManager.getMessages(category.getType(), 0).subscribe(new IgnoreErrorSubscriber() {

                @Override
                public void onNext(Object o) {
                    handleMessages((List<SystemMessage>) o);
                }

                public void handleMessages(List<SystemMessage> messages) {
                    // A full page of 20 means more messages may follow
                    if (messages != null && messages.size() >= 20) {
                        hasMore = true;
                    } else {
                        hasMore = false;
                    }

                    // setMessages fills the adapter with the first page; later pages go through
                    // addMessages instead.
                    adapter.setMessages(messages);
                }
            });

            AppNavigator.showNotification(AppNavigator.TabTitles.mineTab,"站内信消息列表界面","进入站内信列表界面");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppNavigator.showNotification(AppNavigator.TabTitles.mineTab,"站内信消息列表界面","退出站内信列表界面");
    }

    private void initViews() {
        View emptyView = findViewCast(R.id.message_empty_view);
        TextView emptyText = (TextView) emptyView.findViewById(R.id.content_empty);

        messageList = (EmptyRecyclerView) findViewById(R.id.can_content_view);
        messageList.setEmptyView(emptyView);
        messageList.setLayoutManager(new LinearLayoutManager(this));

        messageList.addItemDecoration(new ListDividerItemDecoration(this, 1));

        adapter = new SystemMessageAdapter(this);
        adapter.setOnItemClickListener(this);
        messageList.setAdapter(adapter);

        refreshLayout = (CanRefreshLayout) findViewById(R.id.message_refresh_layout);
        refreshLayout.setOnLoadMoreListener(this);
    }

    @Override
    public void onLoadMore() {
        if(hasMore) {
            // The offset is the number of items already shown: with 20 loaded the next request
            // starts at 20, and with 40 loaded it starts at 40.
            messageManager.getMessages(category.getType(), adapter.getItemCount()).subscribe(new MessageLoadSubscriber());
        } else {
            // Turning load-more off and finishing the indicator stops the spinner and any further
            // pull-ups, and the toast tells the user the list has ended.
            refreshLayout.setLoadMoreEnabled(false);
            refreshLayout.finishLoadMore();
            showToastRes(R.string.pull_refresh_no_more_item);
        }
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder vh, View v, int position, Object item) {
        SystemMessage message = (SystemMessage) item;

        // A message with an empty URL does nothing when tapped.
        if (message != null && !message.getUrl().isEmpty()) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("me.everlive.common.FRAGMENT", ArticleDetailFragment.class.getName());
            intent.putExtra("me.everlive.common.TITLE_RESOURCE_ID_KEY", R.string.article_details_title);
            // The URL is the HTML host prefix, then the message's own URL, then the session key
            // added as a token parameter joined with '&'.
            intent.putExtra("me.everlive.common.URL", HostConfig.getHtmlUrl() + message.getUrl() + "&token=" + SessionManager.getInstance().getKey());
            intent.putExtra("me.everlive.jiayu.ui.family.IS_SHARE_CONTROL_BY_WEBVIEW", true);
            startActivity(intent);

            AppNavigator.showNotification(AppNavigator.TabTitles.mineTab,"站内信消息列表界面","查看站内信消息详情");
        }
    }

    /**
     * Handles later pages. Completion is ignored, an error ends the load-more indicator, and each
     * page is appended after the items already shown.
     */
    private class MessageLoadSubscriber extends Subscriber<List<SystemMessage>> {

        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
            refreshLayout.finishLoadMore();
        }

        @Override
        public void onNext(List<SystemMessage> messages) {
            appendMessages(messages);
        }

        public void appendMessages(List<SystemMessage> messages) {
            // A null or short page marks the end: if 7 items come back, hasMore becomes false, so
            // the next pull-up shows the end-of-list toast instead of making a request.
            if (messages == null || messages.size() < 20) {
                hasMore = false;
            }

            // The indicator is finished before the append, whether the page was full or short.
            refreshLayout.finishLoadMore();
            adapter.addMessages(messages);
        }
    }
}
