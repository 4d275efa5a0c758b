/*
 * Backs a list of incoming friend contacts, each row with avatar, name, message text and an action
 * label whose click is reported to the ActionListener together with that row's contact. The list
 * is kept by reference, so removeContact shrinks the caller's own list before refreshing.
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

import java.util.List;

public class NewFriendAdapter extends BaseListAdapter {

    /**
     * getCount and getItem read this without a null check, so it must be non-null.
     */
    private List<ContactsEntity> contacts;
    private ActionListener listener;

    public NewFriendAdapter(Context c, List<ContactsEntity> contacts, ActionListener listener) {
        super(c);
        this.listener = listener;
        this.contacts = contacts;
    }

    /**
     * Removal uses equals on ContactsEntity; if nothing matches, the list is unchanged but a
     * refresh is still sent.
     */
    public void removeContact(ContactsEntity contact) {
        if (contact != null) {
            contacts.remove(contact);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    protected int getLayoutId(int position) {
        return R.layout.contacts_new_friend_list_item;
    }

    @Override
    public void convert(int position, ViewHolder holder, Object data) {
        final ContactsEntity contact = (ContactsEntity) data;
        // Views are looked up from the row root on each bind instead of being cached in the
        // holder.
        CircleImageView headAvatar = (CircleImageView) holder.getRootView().findViewById(R.id.message_user_head);
        Glide.with(getContext()).load(OssUrlBuilder.avatarPath(contact.getAvatar())).dontAnimate().centerCrop()
                .placeholder(R.drawable.default_avatar).into(headAvatar);

        TextView name = (TextView) holder.getRootView().findViewById(R.id.message_user_name);
        name.setText(contact.getName());
        TextView message = (TextView) holder.getRootView().findViewById(R.id.message_detail_content);
        message.setText(contact.getMessage());

        // The message_time view is reused as the action button and made visible on every bind.
        TextView accessBtn = (TextView) holder.getRootView().findViewById(R.id.message_time);
        accessBtn.setVisibility(View.VISIBLE);

        // A new listener is set on every bind, so a recycled row reports the contact it currently
        // shows rather than an earlier one.
        accessBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAction(v, contact);
            }
        });
    }

    public interface ActionListener {
        void onAction(View v, ContactsEntity contact);
    }
}
