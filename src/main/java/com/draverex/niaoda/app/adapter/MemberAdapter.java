/*
 * Lists group members in a RecyclerView, followed by one extra row for adding a member.
 * getDataCount reports one more than the member count and getItem returns null past the members,
 * so bindData recognises the trailing add row by its position. In mode 1, each member row shows a
 * delete button that reports its member to the MemberClickListener.
 */
package com.draverex.niaoda.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.draverex.niaoda.R;
import com.draverex.niaoda.app.oss.OssService;
import com.draverex.niaoda.app.data.model.UserSummary;
import com.draverex.niaoda.common.adapter.BaseRecyclerAdapter;
import com.draverex.niaoda.common.view.CircleImageView;

import java.util.List;

public class MemberAdapter extends BaseRecyclerAdapter {

    public static interface MemberClickListener {
        void onDeleteClick(View view, MemberAdapter adapter, UserSummary user);
    }

    class MemberViewHolder extends ItemViewHolder {
        private TextView nameText;
        private CircleImageView avatar;
        private TextView deleteButton;

        public MemberViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.group_member_name);
            avatar = (CircleImageView) itemView.findViewById(R.id.group_member_avatar);
            deleteButton = (TextView) itemView.findViewById(R.id.group_member_delete_btn);
            // The holder itself is registered as the row's click listener.
            itemView.setOnClickListener(this);
        }

        @Override
        public void bindData(Object o, int pos) {
            // The add row is the one whose index equals the member count, e.g. index 3 with 3
            // members. Its data is null, so this check must come before anything reads user.
            boolean isAddItem = (pos == getMemberCount());
            final UserSummary user = (UserSummary)o;
            if (isAddItem) {
                avatar.setImageResource(R.mipmap.btn_add_group_member);
                nameText.setText(R.string.group_detail_add_new_member);
                deleteButton.setVisibility(View.GONE);
            } else {
                deleteButton.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
                if (mode == 1) {
                    // A new handler is created on each bind and captures this row's user, so a
                    // recycled view reports the member it now shows.
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                listener.onDeleteClick(view, MemberAdapter.this, user);
                            }
                        }
                    });
                }
                nameText.setText(user.getName());
                // Placeholder and error share the default avatar, so a recycled row does not keep
                // another member's picture while loading.
                Glide.with(context)
                        .load(OssService.OssUrlBuilder.avatarPath(user.getAvatar()))
                        .centerCrop()
                        .placeholder(R.drawable.default_avatar)
                        .error(R.drawable.default_avatar)
                        .dontAnimate()
                        .into(avatar);
            }
        }
    }

    private List<UserSummary> members;
    private LayoutInflater inflater;
    private int mode;
    private Context context;
    private MemberClickListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMemberViewHolder(parent, viewType);
    }

    @Override
    public int getDataCount() {
        // Always one more than the number of members, for the add row; a null list still yields
        // that single row.
        return members == null ? 1 : members.size() + 1;
    }

    /**
     * Returns null for the add row and for any other position outside the list.
     */
    @Override
    public Object getItem(int position) {
        if (members != null && position >= 0 && position < members.size()) {
            return members.get(position);
        }
        return null;
    }

    public MemberAdapter(Context context, List<UserSummary> members, int mode) {
        this.context = context;
        this.members = members;
        this.inflater = LayoutInflater.from(context);
        this.mode = mode;
    }

    public void setOnMemberClickListener(MemberClickListener listener) {
        this.listener = listener;
    }

    public MemberViewHolder createMemberViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.group_member_layout, parent, false);
        return new MemberViewHolder(view);
    }

    public void bindViewHolder(ItemViewHolder viewHolder, int position) {
        viewHolder.bindData(getItem(position), position);
    }

    /**
     * Redraws every row so the delete buttons appear or disappear.
     */
    public void setMode(int mode) {
        this.mode = mode;
        notifyDataSetChanged();
    }

    public void setMembers(List<UserSummary> members) {
        this.members = members;
        notifyDataSetChanged();
    }

    private int getMemberCount() {
        return members == null ? 0 : members.size();
    }

}
