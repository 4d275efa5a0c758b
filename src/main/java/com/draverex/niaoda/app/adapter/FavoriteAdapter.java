/*
 * Shows a RecyclerView list of FavoriteEntity records, one card each with an optional image, title
 * and content, the author's avatar and name, and a formatted creation time. onCreateViewHolder
 * inflates the item layout into a FavoriteViewHolder. onBindViewHolder goes through bindItemView,
 * which looks the record up with getItem and hands it to the holder's bindData, which then calls
 * bindFavorite. The list is kept by reference from the constructor or setFavorites rather than
 * copied, so changes made to it elsewhere show only after a notify call.
 */
package com.draverex.niaoda.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.draverex.niaoda.R;
import com.draverex.niaoda.app.oss.OssService.OssUrlBuilder;
import com.draverex.niaoda.app.data.model.FavoriteEntity;
import com.draverex.niaoda.common.adapter.BaseRecyclerAdapter;
import com.draverex.niaoda.common.log.Logger;
import com.draverex.niaoda.common.util.DateUtils;
import com.draverex.niaoda.common.util.StringUtils;
import com.draverex.niaoda.common.view.CircleImageView;

import java.util.List;

public class FavoriteAdapter extends BaseRecyclerAdapter {

    /**
     * Used both to inflate item layouts and as the Glide context inside the inner holder.
     */
    private Context context;
    /**
     * May be null, so getDataCount and getItem check for null before touching it.
     */
    private List<FavoriteEntity> favorites;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createItemViewHolder always returns a FavoriteViewHolder, which
        // is an ItemViewHolder.
        bindItemView((ItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public FavoriteAdapter(Context context, List<FavoriteEntity> favorites) {
        this.context = context;
        this.favorites = favorites;
    }

    /**
     * A null or empty list is ignored, so the old list stays and no refresh is sent; this method
     * cannot clear the display.
     */
    public void setFavorites(List<FavoriteEntity> favorites) {
        if (favorites != null && !favorites.isEmpty()) {
            this.favorites = favorites;
            notifyDataSetChanged();
        }
    }

    /**
     * Gives null instead of an empty list, so callers must check for null rather than only size.
     */
    public List<FavoriteEntity> getFavorites() {
        return (favorites != null && !favorites.isEmpty()) ? favorites : null;
    }

    @Override
    public int getDataCount() {
        return favorites == null || favorites.isEmpty() ? 0 : favorites.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a null list or a position at or past the end; a negative position is
        // not checked and goes straight to List.get.
        return favorites == null || position >= favorites.size() ? null : favorites.get(position);
    }

    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so the parent supplies layout params while RecyclerView attaches
        // the view itself.
        return new FavoriteViewHolder(LayoutInflater.from(context).inflate(R.layout.mine_favorite_list_item, parent, false));
    }

    public void bindItemView(ItemViewHolder holder, int position) {
        holder.bindData(getItem(position), position);
    }

    private class FavoriteViewHolder extends ItemViewHolder {

        private ImageView imageView;
        private TextView titleView;
        private TextView contentView;
        private TextView timeView;
        private CircleImageView avatarView;
        private TextView userNameView;

        public FavoriteViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.collect_img);
            titleView = (TextView) itemView.findViewById(R.id.collect_title);
            contentView = (TextView) itemView.findViewById(R.id.collect_content);
            timeView = (TextView) itemView.findViewById(R.id.collect_time);
            userNameView = (TextView) itemView.findViewById(R.id.collect_user_name);
            avatarView = (CircleImageView) itemView.findViewById(R.id.collect_user_avatar);
        }

        @Override
        public void bindData(Object data, int position) {
            bindFavorite((FavoriteEntity) data);
        }

        /**
         * Every optional view is set in both branches because holders are recycled, so a view
         * hidden for one record must be made visible again for the next. getUser is read without a
         * null check, so each record must carry a user.
         */
        private void bindFavorite(FavoriteEntity data) {
            if (data.getImg() == null) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.VISIBLE);
                Logger.error(OssUrlBuilder.postUrl(data.getImg()));
                // centerCrop fills the view, and empty_photo is shown while loading and also when
                // the load fails.
                Glide.with(context).load(OssUrlBuilder.postUrl(data.getImg())).centerCrop().dontAnimate()
                        .error(R.drawable.empty_photo).placeholder(R.drawable.empty_photo).into(imageView);
            }

            if (StringUtils.isEmpty(data.getTitle())) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(data.getTitle());
            }

            if (StringUtils.isEmpty(data.getContent())) {
                contentView.setVisibility(View.GONE);
            } else {
                contentView.setVisibility(View.VISIBLE);
                contentView.setText(data.getContent());
            }

            Logger.error(OssUrlBuilder.avatarPath(data.getUser().getAvatar()));
            // default_avatar stands in while loading and on failure, so a missing avatar still
            // shows a picture.
            Glide.with(context).load(OssUrlBuilder.avatarPath(data.getUser().getAvatar())).centerCrop().dontAnimate()
                    .error(R.drawable.default_avatar).placeholder(R.drawable.default_avatar).into(avatarView);

            userNameView.setText(data.getUser().getDisplay_name());

            timeView.setText(DateUtils.format(data.getCreate_date()));
        }
    }
}
