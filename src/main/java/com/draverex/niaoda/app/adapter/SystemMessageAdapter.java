/*
 * Shows system messages as comment_list_item rows, each bound by SystemMessageViewHolder according
 * to the message type. setMessages replaces the list and addMessages appends a page, both
 * refreshing the whole view. "contribute" and "notice" messages show their title beside the app
 * logo. Other types show the sender's name and avatar plus an optional post image. "like" messages
 * show a like icon in place of the text.
 */
package com.draverex.niaoda.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.draverex.niaoda.R;
import com.draverex.niaoda.app.oss.OssService;
import com.draverex.niaoda.app.data.model.SystemMessage;
import com.draverex.niaoda.common.adapter.BaseRecyclerAdapter;
import com.draverex.niaoda.common.util.DateUtils;
import com.draverex.niaoda.common.util.StringUtils;
import com.draverex.niaoda.common.view.CircleImageView;

import java.util.List;

public class SystemMessageAdapter extends BaseRecyclerAdapter<BaseRecyclerAdapter.ItemViewHolder> {

    /**
     * This may be the list passed in itself, so addMessages changes the caller's list, and that
     * list must support addAll.
     */
    private List<SystemMessage> messages;
    private Context context;

    public SystemMessageAdapter(Context context) {
        this.context = context;
    }

    public void setMessages(List<SystemMessage> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    public void addMessages(List<SystemMessage> msgs) {
        // Null or empty pages are ignored without a refresh.
        if (msgs != null && !msgs.isEmpty()) {
            if (messages == null) {
                // The first page is adopted as it is, not copied.
                messages = msgs;
            } else {
                messages.addAll(msgs);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getDataCount() {
        return messages == null ? 0 : messages.size();
    }

    @Override
    public Object getItem(int position) {
        // No bounds check: positions must lie below getDataCount, and messages must be non-null.
        return messages.get(position);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.comment_list_item, parent, false);
        return new SystemMessageViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(BaseRecyclerAdapter.ItemViewHolder holder, int position) {
        holder.bindData(getItem(position), position);
    }

    private class SystemMessageViewHolder extends ItemViewHolder {

        private ImageView detailImage;
        private TextView userName;
        private TextView detailContent;
        private TextView detailTime;
        private CircleImageView userHead;
        private ImageView likeIcon;

        public SystemMessageViewHolder(View itemView) {
            super(itemView);
            detailImage = (ImageView) itemView.findViewById(R.id.message_detail_img);
            userName = (TextView) itemView.findViewById(R.id.message_user_name);
            detailContent = (TextView) itemView.findViewById(R.id.message_detail_content);
            detailTime = (TextView) itemView.findViewById(R.id.message_detail_time);
            userHead = (CircleImageView) itemView.findViewById(R.id.message_user_head);
            likeIcon = (ImageView) itemView.findViewById(R.id.message_like_icon);
        }

        @Override
        public void bindData(Object data, int position) {
            SystemMessage msg = (SystemMessage) data;
            bindMessage(msg);
        }

        /**
         * Each branch sets every view's visibility, because recycled holders keep what the
         * previous row showed.
         */
        private void bindMessage(SystemMessage msg) {
            // getType must be non-null, as equals is called on it.
            if (msg.getType().equals("contribute") || msg.getType().equals("notice")) {
                detailImage.setVisibility(View.GONE);
                userName.setVisibility(View.VISIBLE);
                userName.setText(msg.getTitle());
                userHead.setVisibility(View.VISIBLE);
                // These system-sent types show the bundled app logo in place of a sender avatar.
                Glide.with(context).load(R.mipmap.icon_logo_app)
                        .centerCrop().dontAnimate()
                        .error(R.drawable.default_avatar)
                        .placeholder(R.drawable.default_avatar)
                        .into(userHead);
            } else {
                // Only a null image hides the picture; any other value is turned into a post URL
                // and loaded.
                if (msg.getImg() == null) {
                    detailImage.setVisibility(View.GONE);
                } else {
                    detailImage.setVisibility(View.VISIBLE);
                    Glide.with(context).load(OssService.OssUrlBuilder.postUrl(msg.getImg())).centerCrop()
                            .dontAnimate().error(R.drawable.empty_photo).
                            placeholder(R.drawable.empty_photo).into(detailImage);
                }
                if (msg.getUser() == null || StringUtils.isEmpty(msg.getUser().getName())) {
                    // INVISIBLE rather than GONE keeps the name's space, so the row layout does
                    // not shift.
                    userName.setVisibility(View.INVISIBLE);
                } else {
                    userName.setVisibility(View.VISIBLE);
                    userName.setText(msg.getUser().getName());
                }
                if (msg.getUser() != null && !StringUtils.isEmpty(msg.getUser().getAvatar())) {
                    userHead.setVisibility(View.VISIBLE);
                    Glide.with(context).load(OssService.OssUrlBuilder.avatarPath(msg.getUser().getAvatar()))
                            .centerCrop().dontAnimate()
                            .error(R.drawable.default_avatar)
                            .placeholder(R.drawable.default_avatar)
                            .into(userHead);
                } else {
                    // Without an avatar the head is removed from the layout entirely.
                    userHead.setVisibility(View.GONE);
                }
            }
            if (msg.getType().equals("like")) {
                likeIcon.setVisibility(View.VISIBLE);
                // Likes carry no text; the content view stays invisible so its space is kept.
                detailContent.setVisibility(View.INVISIBLE);
            } else {
                likeIcon.setVisibility(View.GONE);
                if (StringUtils.isEmpty(msg.getContent())) {
                    detailContent.setVisibility(View.INVISIBLE);
                } else {
                    detailContent.setVisibility(View.VISIBLE);
                    detailContent.setText(msg.getContent());
                }
            }
            // Every row shows its formatted creation date, whatever its type.
            detailTime.setText(DateUtils.format(msg.getCreateDate()));
        }
    }
}
