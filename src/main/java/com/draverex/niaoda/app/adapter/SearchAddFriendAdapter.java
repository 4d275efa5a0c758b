/*
 * Displays one searched contact, picking one of two row layouts by the contact's status. Status 1
 * uses the new-friend row with avatar, name and intro. Any other status uses the add-friend row
 * with avatar and an add button whose click goes to the AddClickListener. getItemViewType,
 * getLayoutId and bindContact all branch on the same status test, so a recycled view always
 * matches the ids looked up in it.
 */
package com.draverex.niaoda.app.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.draverex.niaoda.R;
import com.draverex.niaoda.app.oss.OssService.OssUrlBuilder;
import com.draverex.niaoda.app.data.model.ContactsEntity;
import com.draverex.niaoda.common.adapter.BaseListAdapter;
import com.draverex.niaoda.common.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class SearchAddFriendAdapter extends BaseListAdapter {

    private List<ContactsEntity> contacts;
    private AddClickListener listener;

    public SearchAddFriendAdapter(Context context, AddClickListener listener) {
        super(context);
        this.listener = listener;
        // Starts empty and is never null, so getCount needs no guard.
        contacts = new ArrayList<>();
    }

    /**
     * A null contact is ignored and the previous result stays; otherwise the list always holds
     * exactly one entry.
     */
    public void setContact(ContactsEntity contact) {
        if (contact != null) {
            contacts.clear();
            contacts.add(contact);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return getContact(position);
    }

    public ContactsEntity getContact(int position) {
        // No bounds check: a position past the end throws.
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Two types, one for each branch of getItemViewType.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Status 1 gives type 1; any other value, such as 0 or 2, gives type 0.
        return getContact(position).getStatus() != 1 ? 0 : 1;
    }

    @Override
    protected int getLayoutId(int position) {
        return contacts.get(position).getStatus() == 1 ? R.layout.contacts_new_friend_list_item : R.layout.search_add_friend_layout;
    }

    @Override
    public void convert(int position, ViewHolder holder, Object data) {
        bindContact(position, holder, (ContactsEntity) data);
    }

    public void bindContact(int position, ViewHolder holder, final ContactsEntity contact) {
        View view = holder.getRootView();
        // Must use the same status test as getLayoutId, since the ids looked up below exist only
        // in the matching layout.
        if (contacts.get(position).getStatus() == 1) {
            CircleImageView headAvatar = (CircleImageView) view.findViewById(R.id.message_user_head);
            Glide.with(getContext()).load(OssUrlBuilder.avatarPath(contact.getAvatar())).dontAnimate().centerCrop()
                    .placeholder(R.drawable.default_avatar).error(R.drawable.default_avatar).into(headAvatar);

            TextView name = (TextView) holder.findView(R.id.message_user_name);
            name.setText(contact.getName());

            TextView message = (TextView) holder.findView(R.id.message_detail_content);
            message.setText(contact.getIntro());
        } else {
            // The add-friend layout uses its own avatar id, not message_user_head.
            CircleImageView headAvatar = (CircleImageView) view.findViewById(R.id.friend_list_item_avatar);
            Glide.with(getContext()).load(OssUrlBuilder.avatarPath(contact.getAvatar())).dontAnimate().centerCrop()
                    .placeholder(R.drawable.default_avatar).error(R.drawable.default_avatar).into(headAvatar);

            TextView addButton = (TextView) holder.findView(R.id.add_friend);

            // Set on each bind so the click reports the contact now shown in the row.
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAddClick(v, contact);
                }
            });
        }
    }

    public interface AddClickListener {
        public void onAddClick(View v, ContactsEntity contact);
    }

}
