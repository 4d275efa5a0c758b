/*
 * Shows phone contacts with an add-friend button, narrowed by a text query through an android
 * Filter. setContacts puts the full list into the filter, and setQuery stores the query; both
 * rerun the filter. Filter runs performFiltering on a worker thread and then publishResults, which
 * replaces the displayed list and refreshes. getCount and getItem read only that filtered list, so
 * new data appears after results are published, not when the setter returns.
 */
package com.draverex.niaoda.app.adapter;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.Filter;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.data.model.ContactsEntity;
import com.draverex.niaoda.common.ELApplication;
import com.draverex.niaoda.common.adapter.BaseListAdapter;
import com.draverex.niaoda.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ReadContactsAdapter extends BaseListAdapter {

    /**
     * The filtered list shown on screen, written only by publishResults; it is null until the
     * first publish, and getCount then returns 0.
     */
    private List<ContactsEntity> contacts;
    private AddFriendListener listener;
    /**
     * Kept so that setContacts can reapply the last query to new data.
     */
    private String query;

    private ContactsFilter filter;

    public ReadContactsAdapter(Context context, AddFriendListener listener) {
        super(context);
        this.listener = listener;
        filter = new ContactsFilter(null);
    }

    public void setContacts(List<ContactsEntity> contacts) {
        this.filter.sourceContacts = contacts;
        // A query typed before the data arrives still applies to the new list.
        this.filter.filter(query);
    }

    public void setQuery(String query) {
        this.query = query;
        filter.filter(this.query);
    }

    @Override
    public int getCount() {
        return contacts != null ? contacts.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return contacts != null && (contacts.size() > position) ? contacts.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    protected int getLayoutId(int position) {
        return R.layout.read_contacts_list_item;
    }

    @Override
    public void convert(int position, ViewHolder holder, Object data) {
        final ContactsEntity contact = (ContactsEntity) data;
        // Both branches set text, clickability, background and colour because rows are recycled
        // and may have shown the other state before.
        Button addBtn = (Button) holder.findView(R.id.read_contacts_add_btn);
        // status 1: already a friend
        if (contact.getStatus() == 1) {
            addBtn.setText(R.string.contacts_add_friend_already);
            addBtn.setClickable(false);
            addBtn.setBackgroundDrawable(null);
            addBtn.setTextColor(ELApplication.getAppContext().getResources().getColor(R.color.title_text_color));
        } else {
            addBtn.setText(R.string.contacts_add_friend);
            addBtn.setClickable(true);
            addBtn.setBackgroundResource(R.drawable.bg_login_btn);
            addBtn.setTextColor(ELApplication.getAppContext().getResources().getColor(R.color.white));
            // The listener captures this row's contact, so the click reports the contact that is
            // currently bound.
            addBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAddFriend(contact);
                }
            });
        }
        TextView nameView = (TextView) holder.findView(R.id.contacts_name);
        // The label is shown as the name and is also one of the two fields that filtering matches
        // on.
        nameView.setText(((ContactsEntity) data).getLabel());
    }

    private class ContactsFilter extends Filter {

        private List<ContactsEntity> sourceContacts;

        public ContactsFilter(List<ContactsEntity> sourceContacts) {
            this.sourceContacts = sourceContacts;
        }

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults results = new FilterResults();
            // With no query, or no source yet, the source list itself is published, or null with a
            // count of 0.
            if (charSequence == null || charSequence.length() == 0 || sourceContacts == null) {
                results.values = sourceContacts;
                results.count = sourceContacts == null ? 0 : sourceContacts.size();
            } else {
                List<ContactsEntity> matches = new ArrayList<>();
                for (ContactsEntity contact : sourceContacts) {
                    // Matching is a case-insensitive substring test on mobile or label, with nulls
                    // read as empty. For example, query "Li" matches label "Alice" because "alice"
                    // contains "li".
                    if (StringUtils.nullToEmpty(contact.getMobile()).toLowerCase().contains(charSequence.toString().toLowerCase()) ||
                            StringUtils.nullToEmpty(contact.getLabel()).toLowerCase().contains(charSequence.toString().toLowerCase())) {
                        matches.add(contact);
                    }
                }
                results.values = matches;
                results.count = matches.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // values is always the source list, a match list or null, as set in performFiltering.
            contacts = (List<ContactsEntity>) filterResults.values;
            notifyDataSetChanged();
        }
    }

    public interface AddFriendListener {
        public void onAddFriend(ContactsEntity contact);
    }

}
