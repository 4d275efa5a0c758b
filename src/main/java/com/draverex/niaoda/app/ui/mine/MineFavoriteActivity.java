/*
 * Lists the user's favorites in an EmptyRecyclerView, first from ArticlePublisher's cached copy
 * and then from fetchFavorites once that request succeeds. Tapping an item opens WebViewActivity
 * hosting ArticleDetailFragment on a page chosen by the favorite's type, together with a
 * ShareContent built from the same item. Long-pressing offers delete, which calls removeFavorite
 * and drops the row from the adapter's own list only when the response error code is 0. The
 * activity is its own click and long-click listener, registered on the adapter in
 * initRecyclerView.
 */
package com.draverex.niaoda.app.ui.mine;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.adapter.FavoriteAdapter;
import com.draverex.niaoda.app.core.AppNavigator;
import com.draverex.niaoda.app.core.timeline.ArticlePublisher;
import com.draverex.niaoda.app.data.model.FavoriteEntity;
import com.draverex.niaoda.app.data.model.ShareContent;
import com.draverex.niaoda.app.oss.OssService;
import com.draverex.niaoda.app.ui.family.ArticleDetailFragment;
import com.draverex.niaoda.common.ToolbarActivity;
import com.draverex.niaoda.common.WebViewActivity;
import com.draverex.niaoda.common.adapter.BaseRecyclerAdapter;
import com.draverex.niaoda.common.http.ApiObjectResponse;
import com.draverex.niaoda.common.http.HostConfig;
import com.draverex.niaoda.common.view.EmptyRecyclerView;
import com.draverex.niaoda.common.view.ListDividerItemDecoration;
import com.draverex.niaoda.common.widget.dialog.DialogCallback;
import com.draverex.niaoda.common.widget.dialog.ListSelectorDialog;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class MineFavoriteActivity extends ToolbarActivity
        implements BaseRecyclerAdapter.OnItemClickListener,
        BaseRecyclerAdapter.OnItemLongClickListener
{
    private EmptyRecyclerView recyclerView;
    FavoriteAdapter adapter;

    /**
     * Holds the latest fetched list; it is assigned only in the success callback below.
     */
    List<FavoriteEntity> favorites;

    private ArticlePublisher repository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mine_collection);
        setTitle(R.string.mine_collect);

        // Must be set before initRecyclerView, which reads the cached favorites from it to seed
        // the adapter.
        repository = ArticlePublisher.getInstance();

        initRecyclerView();

        // The adapter's list is replaced only in onSuccess; until then it shows the cached
        // favorites passed in initRecyclerView.
        repository.fetchFavorites().subscribe(new HttpCallback<List<FavoriteEntity>>() {
            @Override
            protected void onSuccess(List<FavoriteEntity> feeds) {
                favorites = feeds;
                adapter.setFavorites(favorites);
            }
        });
        AppNavigator.showNotification(AppNavigator.TabTitles.mineTab, "收藏界面", "进入收藏界面");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        AppNavigator.showNotification(AppNavigator.TabTitles.mineTab, "收藏界面", "退出收藏界面");
    }
    private void initRecyclerView() {
        View emptyView = findViewCast(R.id.mine_favorite_empty_view);

        recyclerView = (EmptyRecyclerView)findViewById(R.id.can_content_view);
        recyclerView.setEmptyView(emptyView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new ListDividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        // Seeds the list with whatever favorites the repository already holds, so the screen is
        // not empty while the fetch runs.
        adapter = new FavoriteAdapter(this, repository.getCachedFavorites());
        adapter.setOnItemClickListener(this);
        adapter.setOnItemLongClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder holder, View itemView, int position, Object data) {
        FavoriteEntity favorite = (FavoriteEntity)data;
        AppNavigator.showNotification(AppNavigator.TabTitles.mineTab, "家谱界面", "查看收藏文章详情");
        // type 1: article, otherwise: post
        if (favorite.getType() == 1) {
            // The viewing URL adds the pair "na","1" after the token, which the share URL built in
            // buildShareContent leaves out.
            openDetails(HostConfig.buildApiUrl("article-social.php", new String[]{"k", "" + favorite.getToken(), "na", "1"}), favorite);
        } else {
            openDetails(HostConfig.buildApiUrl("post-social.php", new String[]{"k", "" + favorite.getToken(), "na", "1"}), favorite);
        }
    }

    private void openDetails(String url, FavoriteEntity favorite) {
        Intent intent = new Intent(this, WebViewActivity.class);
        // The extras name the fragment class to host, the page URL, a title string resource and
        // the share payload.
        intent.putExtra("me.everlive.common.FRAGMENT", ArticleDetailFragment.class.getName());
        intent.putExtra("me.everlive.common.URL", url);
        intent.putExtra("me.everlive.common.TITLE_RESOURCE_ID_KEY", R.string.favorite_details_title);
        intent.putExtra("me.everlive.jiayu.ui.family.SHARE_CONTENT", buildShareContent(favorite));
        startActivity(intent);
    }

    private ShareContent buildShareContent(FavoriteEntity shareItem) {
        ShareContent content = new ShareContent();
        // Uses the same type rule as onItemClick: type 1 links to the article page, any other type
        // to the post page.
        if (shareItem.getType() == 1){
             content.setUrl(HostConfig.buildApiUrl("article-social.php", new String[]{"k", shareItem.getToken()}));
        } else {
            content.setUrl(HostConfig.buildApiUrl("post-social.php", new String[]{"k", shareItem.getToken()}));
        }
        content.setTitle(shareItem.getTitle());
        content.setContent(shareItem.getContent());
        // The stored image value goes through OssService.OssUrlBuilder.postUrl before being put in
        // the share payload.
        content.setImg(OssService.OssUrlBuilder.postUrl(shareItem.getImg()));
        return content;
    }

    @Override
    public void onItemLongClick(RecyclerView.ViewHolder holder, View itemView, final int position, final Object data) {
        showListDialog(-1, ListSelectorDialog.OptionItemData.createList(new int[]{R.string.friends_delete}), new DialogCallback.ItemSelectListener() {
            @Override
            public void onItemSelected(DialogInterface dialog, Object item, int index) {
                // The dialog has one option, so index 0 is the delete choice.
                if (index == 0)
                {
                    AppNavigator.showNotification(AppNavigator.TabTitles.mineTab, "家谱界面", "删除收藏文章");
                    final FavoriteEntity favorite = (FavoriteEntity)data;
                    repository.removeFavorite(favorite.getFavoriteId())
                            .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<ApiObjectResponse>() {

                                @Override
                                public void call(ApiObjectResponse response) {
                                    // Only an error code of 0 removes the row; the entry is
                                    // removed from the adapter's own list by object, not by
                                    // position.
                                    if (response.getErrorCode() == 0
                                            && adapter.getFavorites() != null && favorite != null) {
                                        adapter.getFavorites().remove(favorite);
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }, new Action1<Throwable>() {

                                @Override
                                public void call(Throwable throwable) {
                                    // The item stays in the list when the request fails.
                                }
                            });
                }
            }
        });
    }
}
