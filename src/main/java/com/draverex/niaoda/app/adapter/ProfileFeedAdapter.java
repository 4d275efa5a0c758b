/*
 * Feeds a profile screen: a header with a contact's avatar, name and intro, then that contact's
 * timeline entries, laid out through GridSLM layout params. getViewType and getDataCount choose
 * the row kinds from mode and showHeader, and createItemViewHolder inflates a layout for each
 * kind. bindViewHolder sets the layout params, and then ProfileViewHolder.bindData picks the
 * header, add-friend or timeline binding by position. In modes 0, 1 and 3, position 0 is the
 * header and timeline rows are shifted by one. With showHeader false the adapter reports exactly
 * two rows, and position 1 holds the add-friend view.
 */
package com.draverex.niaoda.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.draverex.niaoda.R;
import com.draverex.niaoda.app.oss.OssService;
import com.draverex.niaoda.app.data.model.ContactsEntity;
import com.draverex.niaoda.app.data.model.Timeline;
import com.draverex.niaoda.common.adapter.BaseRecyclerAdapter;
import com.draverex.niaoda.common.util.StringUtils;
import com.draverex.niaoda.common.view.CircleImageView;
import com.draverex.niaoda.common.widget.slm.GridSLM;

import java.util.List;

public class ProfileFeedAdapter extends BaseRecyclerAdapter{


    /**
     * Held by reference; setTimelines, appendTimelines and getTimelines all share the caller's
     * list rather than copying it.
     */
    private List<Timeline> timelines;
    private ContactsEntity contacts;
    private Context context;
    private int mode;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * The mode stays fixed after construction and decides whether position 0 is the header.
     */
    public ProfileFeedAdapter(Context context, int mode) {
        super();
        this.context = context;
        this.mode = mode;
    }

    private boolean showHeader = true;

    /**
     * Only stores the flag; the rows change at the next notify, such as one from setTimelines or
     * setContacts.
     */
    public void setShowHeader(boolean showHeader){
        this.showHeader = showHeader;
    }

    public void setTimelines(List<Timeline> timelines) {
        this.timelines = timelines;
        notifyDataSetChanged();
    }

    /**
     * Null is ignored, so the existing header data is kept.
     */
    public void setContacts(ContactsEntity contacts) {
        if (contacts != null) {
            this.contacts = contacts;
            notifyDataSetChanged();
        }
    }

    /**
     * Breaking right after remove stops the for-each from going on over the modified list, which
     * would throw ConcurrentModificationException.
     */
    public void removeTimeline(long timelineId) {
        for (Timeline timeline : timelines) {
            if (timeline.getId() == timelineId) {
                timelines.remove(timeline);
                break;
            }
        }
        notifyDataSetChanged();
    }

    // 0: profile header, 2: not-a-friend view, 1: timeline item
    @Override
    public int getViewType(int position) {
        // The header check runs first, so in modes 0, 1 and 3 position 0 is the header even when
        // showHeader is false; position 1 then becomes the add-friend row.
        if((mode == 0 || mode == 1 || mode == 3) && position == 0) {
            return 0;
        }
        if(!showHeader && position == 1){
            return 2;
        }
        return 1;
    }

    /**
     * Ignores null or empty pages. The first page is adopted as the list itself, and later pages
     * are added into it.
     */
    public void appendTimelines(List<Timeline> timelines) {
        if (timelines != null && !timelines.isEmpty()) {
            if (this.timelines == null) {
                this.timelines = timelines;
            } else {
                this.timelines.addAll(timelines);
            }
            notifyDataSetChanged();
        }
    }

    public List<Timeline> getTimelines() {
        return timelines;
    }

    @Override
    public int getDataCount() {
        // With showHeader off the count is fixed at 2, whatever the timelines hold.
        if(!showHeader)return 2;
        // Example: mode 0 with 5 timelines gives 6 rows (header plus 5), and mode 2 gives 5. With
        // no timelines yet, one row appears, and only once contacts are set.
        return timelines == null ? (contacts == null ? 0 : 1) : (mode == 0 || mode == 1 ||mode == 3 ?timelines.size() + 1 : timelines.size());
    }



    @Override
    public Object getItem(int position) {
        // Header modes shift by one, e.g. position 3 maps to timelines.get(2). Returns null
        // whenever timelines is null, so the header row then gets no data object.
        if (timelines != null && position <= timelines.size()) {
            if(mode == 0 || mode == 1 ||mode == 3) {
                if (position == 0) {
                    return contacts;
                }else if(!showHeader && position == 1){
                    return contacts;
                } else {
                    return timelines.get(position - 1);
                }
            }else{
                return timelines.get(position);
            }
        }
        return null;
    }

    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // All three kinds share ProfileViewHolder. findViewById leaves views that are missing from
        // the inflated layout null, and bindData picks its fields by the same position rules that
        // chose the layout.
        if(viewType == 0){
            View view = LayoutInflater.from(context).inflate(R.layout.other_info_header, parent, false);
            return new ProfileViewHolder(view);
        }else if(viewType == 2){
            View view = LayoutInflater.from(context).inflate(R.layout.not_my_friend_view, parent, false);
            return new ProfileViewHolder(view);
        }else {
            View view = LayoutInflater.from(context).inflate(R.layout.mine_draft_list_item, parent, false);
            return new ProfileViewHolder(view);
        }
    }

    public void bindViewHolder(ItemViewHolder viewHolder, int position) {
        View itemView = viewHolder.itemView;
        // Converts the existing params into GridSLM params; they are changed and set back only in
        // the header modes.
        GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(itemView.getLayoutParams());
        if(mode == 0 || mode == 1 || mode == 3) {
            // The header spans the full width and is centered, with both automatic header margins
            // turned off.
            if (position == 0) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.headerDisplay = Gravity.CENTER;
                lp.headerEndMarginAuto = false;
                lp.headerStartMarginAuto = false;
            }
            // Every row in the header modes gets the span count from GridSpanType.ID and a span
            // size of 0.
            lp.setSpanCount(com.draverex.niaoda.common.widget.slm.GridSpanType.ID);
            lp.setSpanSize(0);
            itemView.setLayoutParams(lp);
        }
        viewHolder.bindData(getItem(position), position);
    }

    /**
     * Read when the button is clicked, not when the row is bound, so a listener set after binding
     * still receives clicks.
     */
    private AddFriendListener listener;

    public void setAddFriendListener(AddFriendListener listener) {
        this.listener = listener;
    }

      private class ProfileViewHolder extends ItemViewHolder {

        private ImageView image;
        private TextView title;
        private TextView content;
        private TextView time;
        private TextView groupLabel;
        private TextView moreLabel;

        private CircleImageView head;
        private TextView name;
        private TextView intro;
        private ImageView headerImage;
        private Button addFriendButton;

        public ProfileViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.message_detail_img);
            title = (TextView) itemView.findViewById(R.id.draft_title);
            content = (TextView) itemView.findViewById(R.id.draft_content);
            time = (TextView) itemView.findViewById(R.id.draft_time);
            groupLabel = (TextView) itemView.findViewById(R.id.draft_group);
            moreLabel = (TextView) itemView.findViewById(R.id.draft_more);

            head = (CircleImageView) itemView.findViewById(R.id.other_info_head);
            name = (TextView) itemView.findViewById(R.id.other_info_name);
            intro = (TextView) itemView.findViewById(R.id.other_info_intro);
            headerImage = (ImageView) itemView.findViewById(R.id.other_info_header_img);
            addFriendButton = (Button) itemView.findViewById(R.id.other_info_add_friend_btn);
        }

        @Override
        public void bindData(Object o, int pos) {
            // Position decides the binding rather than the data object, so the header is filled
            // from the contacts field even when getItem returned null.
            if((mode == 0 || mode == 1 ||mode == 3) && pos == 0)
                bindContacts(contacts);
            else if(!showHeader && pos == 1){
                setAddFriendListener(contacts);
            }else{
                bindTimeline((Timeline) o);
            }
        }

        private void bindTimeline(Timeline timeline) {
            // The image view is hidden for entries with no images and otherwise loads the first
            // image URL.
            if (timeline.getImageSize() == 0) {
                image.setVisibility(View.GONE);
            } else {
                image.setVisibility(View.VISIBLE);
                Glide.with(context)
                        .load(timeline.getFirstImageUrl())
                        .centerCrop()
                        .dontAnimate()
                        .error(R.drawable.empty_photo)
                        .placeholder(R.drawable.empty_photo)
                        .into(image);
            }

            if (StringUtils.isEmpty(timeline.getTitle())) {
                title.setVisibility(View.GONE);
            } else {
                title.setVisibility(View.VISIBLE);
                title.setText(timeline.getTitle());
            }
            if (StringUtils.isEmpty(timeline.getContent())) {
                content.setVisibility(View.GONE);
            } else {
                content.setVisibility(View.VISIBLE);
                content.setText(timeline.getContent());
            }

            // One group shows only its name; more than one also shows the more label. The label
            // background always takes the first group's color.
            if (timeline.getGroups() == null || timeline.getGroups().isEmpty()) {
                groupLabel.setVisibility(View.GONE);
                moreLabel.setVisibility(View.GONE);
            } else {
                groupLabel.setVisibility(View.VISIBLE);
                if (timeline.getGroups().size() == 1) {
                    groupLabel.setText(timeline.getGroups().get(0).getName());
                    moreLabel.setVisibility(View.GONE);
                } else {
                    groupLabel.setText(timeline.getGroups().get(0).getName());
                    moreLabel.setVisibility(View.VISIBLE);
                }
                groupLabel.setBackgroundColor(timeline.getGroups().get(0).getIntColor());
            }
            time.setText(timeline.getTimelineTime());
        }

        public void bindContacts(ContactsEntity contacts){
            if (contacts != null) {
                Glide.with(context)
                        .load(OssService.OssUrlBuilder.avatarPath(contacts.getAvatar()))
                        .centerCrop()
                        .dontAnimate()
                        .error(R.drawable.default_avatar)
                        .placeholder(R.drawable.default_avatar)
                        .into(head);
                name.setText(contacts.getName());
                intro.setText(contacts.getIntro());
                Glide.with(context).load(OssService.OssUrlBuilder.userBlurAvatarUrl(contacts.getAvatar()))
                        .dontAnimate()
                        .into(headerImage);
            }
        }

        /**
         * Installs a new click handler on each bind with the current contacts, so the callback
         * reports the contact shown now.
         */
        public void setAddFriendListener(final ContactsEntity contacts){
            addFriendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null){
                        listener.onAddFriendClick(view, contacts);
                    }
                }
            });
        }
    }

    public  static interface AddFriendListener{
        public void onAddFriendClick(View view, ContactsEntity entity);
    }
}
