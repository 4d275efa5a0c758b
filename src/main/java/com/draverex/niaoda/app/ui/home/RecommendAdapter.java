/*
 * Pages recommended outfits in a ViewPager. setItems takes the list, drops entries without a
 * social token and redraws. createView inflates a page and attaches a CollocationViewHolder as its
 * tag, and setupView finds that holder and binds the item at the position. Each holder owns three
 * click listeners that store the bound item. The like and favourite buttons update the item
 * locally at once, send the request through ArticlePublisher and rebind. Taps on the image go to
 * the DashboardView host.
 */
package com.draverex.niaoda.app.ui.home;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.draverex.niaoda.R;
import com.draverex.niaoda.app.NDApplication;
import com.draverex.niaoda.app.core.IgnoreErrorSubscriber;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.core.timeline.ArticlePublisher;
import com.draverex.niaoda.app.data.model.ArticleStats;
import com.draverex.niaoda.common.adapter.BasePagerAdapter;
import com.draverex.niaoda.common.http.ApiObjectResponse;
import com.draverex.niaoda.common.util.AppUtil;

import java.util.List;

/**
 * 推荐搭配 - ViewPager 适配器
 */
public class RecommendAdapter extends BasePagerAdapter {


    private Activity activity;
    private DashboardView listener;
    private List<ArticleStats> items;

    public RecommendAdapter(Activity activity, DashboardView listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Keeps the caller's list itself, not a copy, and removes entries from it in place. The list
     * must therefore be mutable, and the caller sees the removals.
     */
    public void setItems(List<ArticleStats> topItems) {
        items = topItems;

        removeEmptyItems(items);

        notifyDataSetChanged();
    }

    /**
     * 移除没有 social token 的条目
     */
    private void removeEmptyItems(List<ArticleStats> topItems) {
        if (!AppUtil.isEmpty(topItems)) {
            // Walking from the end means a removal only shifts indices already visited. For
            // example, with three entries where index 1 has no token, removing it moves index 2 to
            // 1, and the loop then checks index 0.
            for (int i = topItems.size() - 1; i >= 0; --i) {
                ArticleStats stats = topItems.get(i);
                if (TextUtils.isEmpty(stats.getSocialToken())) {
                    topItems.remove(stats);
                }
            }
        }
    }

    public ArticleStats getItem(int pos) {
        // Out-of-range positions or a null list give null, which bind treats as nothing to show.
        return pos >=0 && items != null && pos < items.size() ? items.get(pos) : null;
    }

    @Override
    protected View createView(int position) {
        // Inflated with the application context and no parent, and the holder is stored as the
        // view's tag for setupView to fetch.
        View view = LayoutInflater.from(NDApplication.getAppContext()).inflate(R.layout.recommend_collocation_item_layout, null);
        view.setTag(new CollocationViewHolder(listener, view));
        return view;
    }

    @Override
    protected void setupView(View view, int position, boolean scrolling) {

        // The scrolling flag is ignored; every page is fully bound, including its image load.
        CollocationViewHolder holder = (CollocationViewHolder)view.getTag();
        holder.bind(getItem(position));
    }

    /**
     * 携带当前条目的点击监听
     */
    private abstract static class CollocationClickListener implements View.OnClickListener {

        /**
         * Set on every bind, so one listener instance always acts on whatever item its view
         * currently shows.
         */
        ArticleStats collocation;
    }

    /**
     * View Holder
     */
    private static class CollocationViewHolder {

        CollocationClickListener itemClickListener;

        CollocationClickListener likeListener;
        CollocationClickListener favListener;

        ImageView imageView;
        TextView likeCount;
        TextView favCount;

        private DashboardView host;

        CollocationViewHolder(DashboardView host, View view) {
            this.host = host;
            this.imageView = (ImageView)view.findViewById(R.id.recommend_image_view);
            this.likeCount = (TextView)view.findViewById(R.id.recommend_like_cnt);
            this.favCount = (TextView)view.findViewById(R.id.recommend_fav_cnt);

            // like 事件
            likeListener = new CollocationClickListener() {

                @Override
                public void onClick(View v) {
                    // Only an item not yet liked reacts, so a tap on a liked item does nothing. A
                    // signed-out user is sent to login and no state changes.
                    if (!collocation.isLiked()) {
                        if (!SessionManager.getInstance().hasUser()) {
                            SessionManager.getInstance().openLogin();
                        }
                        else {
                            // like
                            ArticlePublisher.subscribeLike(collocation.getSocialToken(), new IgnoreErrorSubscriber() {
                                @Override
                                public void onNext(Object o) {
                                    onSuccess((ApiObjectResponse) o);
                                }

                                public void onSuccess(ApiObjectResponse response) {
                                }
                            });
                            // The item is marked liked and its count raised without waiting for
                            // the request, and the response handler does nothing. For example, 12
                            // likes shows 13 at once.
                            collocation.setLiked(true);
                            collocation.setLikeCount(collocation.getLikeCount() + 1);
                            bind(collocation);
                        }
                    }
                }
            };

            // fav 事件
            favListener = new CollocationClickListener() {

                @Override
                public void onClick(View v) {

                    // The same flow as like: nothing happens if already favourited, login if
                    // signed out, otherwise the request is sent and the count is raised locally
                    // straight away.
                    if (!collocation.isFavorited()) {
                        if (!SessionManager.getInstance().hasUser()) {
                            // 打开登陆界面
                            SessionManager.getInstance().openLogin();
                        } else {
                            ArticlePublisher.subscribeFavorite(collocation.getSocialToken(), new IgnoreErrorSubscriber() {
                                @Override
                                public void onNext(Object o) {
                                    onSuccess((ApiObjectResponse) o);
                                }

                                public void onSuccess(ApiObjectResponse response) {
                                }
                            });
                            collocation.setFavorited(true);
                            collocation.setFavoriteCount(collocation.getFavoriteCount() + 1);
                            bind(collocation);
                        }
                    }

                }
            };

            // 点击 ImageView的事件
            itemClickListener = new CollocationClickListener() {

                @Override
                public void onClick(View v) {
                    // Image taps are passed to the host with the item bound to this view.
                    CollocationViewHolder.this.host.onCollocationClick(collocation);
                }
            };

            likeCount.setOnClickListener(likeListener);
            favCount.setOnClickListener(favListener);
            view.setOnClickListener(itemClickListener);
        }

        void bind(ArticleStats data) {

            // A null item returns at once, leaving the view's previous image, counts and listener
            // items in place.
            if (data == null) {
                return;
            }

            // 设置监听
            likeListener.collocation = data;
            favListener.collocation = data;
            itemClickListener.collocation = data;

            // 加载图片
            Glide.with(NDApplication.getAppContext()).load(data.getImageUrl())
                    .error(R.drawable.home_header).placeholder(R.drawable.home_header)
                    .centerCrop().dontAnimate()
                    .into(this.imageView);

            // 展示 like count
            this.likeCount.setText("" + data.getLikeCount());
            // The icon on the left of each count shows whether the item is already liked or
            // favourited; the other three sides get no drawable.
            this.likeCount.setCompoundDrawablesWithIntrinsicBounds(data.isLiked() ?
                    R.drawable.ic_recommend_liked : R.drawable.ic_recommend_unliked, 0, 0, 0);

            // 展示 fav count
            this.favCount.setText("" + data.getFavoriteCount());
            this.favCount.setCompoundDrawablesWithIntrinsicBounds(data.isFavorited() ?
                    R.drawable.ic_recommend_faved : R.drawable.ic_recommend_unfaved, 0, 0, 0);

        }
    }
}
