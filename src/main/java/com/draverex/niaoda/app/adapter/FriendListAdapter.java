/*
 * Backs a contacts list where users are grouped under letter headers taken from the first
 * character of each user's pinyin, with optional single or multiple selection. rebuildItems
 * flattens sourceUsers into SectionItem rows: header rows are marked fullWidth and hold the
 * letter, user rows hold the user. View types, binding and header lookup all read that list. Row
 * taps go through FriendViewHolder, which flips the checkbox, keeps checkedItems and each item's
 * selected flag in step, then tells the listener. Users in selectedUsers show as checked and
 * cannot be toggled.
 */
package com.draverex.niaoda.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.draverex.niaoda.R;
import com.draverex.niaoda.app.oss.OssService;
import com.draverex.niaoda.app.data.model.ContactsEntity;
import com.draverex.niaoda.app.data.model.UserSummary;
import com.draverex.niaoda.common.adapter.BaseRecyclerAdapter;
import com.draverex.niaoda.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class FriendListAdapter extends SectionAdapter<BaseRecyclerAdapter.ItemViewHolder> {

    /**
     * Held by reference, since the cast does not copy; changes to the caller's list appear only
     * after the rows are rebuilt.
     */
    protected List<UserSummary> sourceUsers;
    /**
     * Users shown checked and locked, matched by id; they are never put into checkedItems.
     */
    protected List<UserSummary> selectedUsers;
    private List<SectionItem> items;

    // 0: view only, 1: single choice, other values: multiple choice
    private int mode;

    private OnItemCheckedListener listener;

    /**
     * Rows ticked in this adapter, each with selected set to true; getCheckedContacts reads them
     * in this order.
     */
    private List<SectionItem> checkedItems;

    public FriendListAdapter(Context ctx, List<? extends UserSummary> data, int mode) {
        super(ctx);
        this.mode = mode;
        sourceUsers = (List<UserSummary>) data;
        // Runs before checkedItems exists, which works because rebuildItems reads only sourceUsers
        // and items.
        rebuildItems();
        context = ctx;
        checkedItems = new ArrayList<>();
    }

    public void setOnItemCheckedListener(OnItemCheckedListener l) {
        listener = l;
    }

    public void setSourceUsers(List<? extends UserSummary> users) {
        sourceUsers = (List<UserSummary>) users;
        // Checks carry over to the rebuilt rows of the same users.
        List<SectionItem> previous = new ArrayList<>(checkedItems);
        checkedItems.clear();
        rebuildItems();
        for (SectionItem item : items) {
            for (SectionItem old : previous) {
                // Header rows are skipped. A user who is no longer in the list loses its check
                // without a listener call.
                if (!item.fullWidth && ((UserSummary) item.data).getId() == ((UserSummary) old.data).getId()) {
                    item.selected = true;
                    checkedItems.add(item);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Rows are not rebuilt; only rebinding changes, since bindData and dispatchItemClick consult
     * isSelected.
     */
    public void setSelectedUsers(List<UserSummary> users) {
        selectedUsers = users;
        notifyDataSetChanged();
    }

    @Override
    public int getDataCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        return items != null && position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public int getViewType(int position) {
        SectionItem item = (SectionItem) getItem(position);
        // 0 marks a letter header, 1 a user row; onCreateViewHolder picks the layout from this
        // value.
        return item.fullWidth ? 0 : 1;
    }

    @Override
    public BaseRecyclerAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FriendViewHolder holder;
        // Both layouts use FriendViewHolder; any id a layout lacks leaves that field null, which
        // is why checkBox is null-checked.
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.friend_list_group_header_layout, parent, false);
            holder = new FriendViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.friend_list_item_layout, parent, false);
            holder = new FriendViewHolder(view);
        }
        return holder;
    }

    @Override
    protected void bindItem(BaseRecyclerAdapter.ItemViewHolder holder, SectionItem item, int position) {
        holder.bindData(item, position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever rows shift.
        return position;
    }

    /**
     * Each checked row's data is cast to ContactsEntity, so checkable rows must hold
     * ContactsEntity users.
     */
    public List<ContactsEntity> getCheckedContacts() {
        List<ContactsEntity> users = new ArrayList<>();
        for (SectionItem item : checkedItems) {
            users.add((ContactsEntity) item.data);
        }
        return users;
    }

    /**
     * Returns the index of the first header whose letter equals prefix exactly, or -1 for an empty
     * prefix or no match. Headers hold upper-case letters, so "a" finds nothing.
     */
    public int findHeaderPosition(final String prefix) {
        if (StringUtils.isEmpty(prefix))
            return -1;

        int i;
        for (i = 0; i < items.size(); i++) {
            SectionItem item = items.get(i);
            if (item.fullWidth && prefix.equals(item.data)) {
                break;
            }
        }

        // A full loop leaves i equal to items.size(), which means no match.
        return i < items.size() ? i : -1;
    }

    private void rebuildItems() {
        items = new ArrayList<>();
        // buildHeaders lets subclasses put leading rows first; its return value seeds start, the
        // offset added to user indexes.
        int start = buildHeaders(items);
        if (sourceUsers != null) {
            // groupCount starts at the number of rows already present, so users before any letter
            // header point there.
            int groupCount = items.size(), childCount = 0;
            String pingyin;
            String currentSection = StringUtils.EMPTY;
            for (int i = 0; i < sourceUsers.size(); i++) {
                UserSummary user = sourceUsers.get(i);
                pingyin = user.getPingyin();

                if (!StringUtils.isEmpty(pingyin)) {
                    pingyin = pingyin.substring(0, 1).toUpperCase();

                    // Sections follow runs of equal initials, so users sharing a letter group
                    // under one header only when they are adjacent in sourceUsers.
                    if (!TextUtils.equals(currentSection, pingyin)) {
                        // The header's index is the user index plus headers so far. For pinyin
                        // "an", "ao", "bo": "A" goes at 0 and start becomes 1, the users go at 1
                        // and 2, then "B" goes at 2+1 = 3.
                        groupCount = i + start;
                        start = start + 1;
                        items.add(new SectionItem(groupCount, true, -1, pingyin));
                        childCount = 0;
                        currentSection = pingyin;
                    }
                }
                // A user with an empty pinyin opens no header and joins the current section;
                // childCount counts from 1 within a section.
                childCount = childCount + 1;
                items.add(new SectionItem(groupCount, false, childCount, sourceUsers.get(i)));
            }
        }
    }

    protected int buildHeaders(List<SectionItem> items) {
        // By default no leading rows are added.
        return 0;
    }

    /**
     * Linear scan by id; false when selectedUsers is null.
     */
    private boolean isSelected(UserSummary target) {
        if (selectedUsers != null) {
            for (UserSummary user : selectedUsers) {
                if (user.getId() == target.getId()) {
                    return true;
                }
            }
        }
        return false;
    }

    public interface OnItemCheckedListener {
        void onItemChecked(FriendListAdapter adapter, ContactsEntity entity, boolean isChecked);
    }


    public class FriendViewHolder extends BaseRecyclerAdapter.ItemViewHolder {

        ImageView avatarView;
        TextView nameView;
        TextView introView;
        CheckBox checkBox;
        TextView headerView;

        FriendViewHolder(View itemView) {
            super(itemView);
            avatarView = (ImageView) itemView.findViewById(R.id.friend_list_item_avatar);
            nameView = (TextView) itemView.findViewById(R.id.friend_list_item_name);
            introView = (TextView) itemView.findViewById(R.id.friend_list_item_intro);
            checkBox = (CheckBox) itemView.findViewById(R.id.friend_list_item_checkbox);
            headerView = (TextView) itemView.findViewById(R.id.friend_list_group_header);
            if (checkBox != null) {
                // Row taps drive checking through dispatchItemClick, so the box itself ignores
                // touches.
                checkBox.setClickable(false);
            }
        }

        @Override
        public void bindData(Object data, int position) {
            SectionItem sectionItem = (SectionItem) data;
            if (sectionItem != null) {
                if (sectionItem.fullWidth) {
                    headerView.setText((String) sectionItem.data);
                } else {
                    ContactsEntity contact = (ContactsEntity) sectionItem.data;
                    nameView.setText(contact.getName());
                    introView.setText(contact.getIntro());
                    Glide.with(context).load(OssService.OssUrlBuilder.avatarPath(contact.getAvatar()))
                            .dontAnimate().centerCrop()
                            .placeholder(R.drawable.default_avatar)
                            .into(avatarView);

                    // Checked state is set both ways below because recycled holders keep the state
                    // of the last row they showed.
                    if (mode == 0) {
                        checkBox.setVisibility(View.GONE);
                    } else {
                        checkBox.setVisibility(View.VISIBLE);
                        // Checked if ticked here or locked by selectedUsers.
                        if (sectionItem.selected || isSelected((ContactsEntity) sectionItem.data)) {
                            checkBox.setChecked(true);
                        } else {
                            checkBox.setChecked(false);
                        }
                    }
                }
            }
        }

        @Override
        protected void dispatchItemClick(View v, int position, Object dataObject) {
            if (dataObject != null) {
                SectionItem item = (SectionItem) dataObject;
                if (!item.fullWidth) {
                    // In view-only mode, or for a row that cannot be checked, the tap goes to the
                    // base handler with the user object rather than the SectionItem.
                    if (mode == 0 || checkBox == null || !(item.data instanceof ContactsEntity)) {
                        super.dispatchItemClick(v, position, item.data);
                    } else {
                        // Locked users ignore taps; any other user row flips its box and records
                        // the new state.
                        if (!isSelected((ContactsEntity) item.data)) {
                            boolean checked = checkBox.isChecked() ? false : true;
                            checkBox.setChecked(checked);
                            setItemChecked(item, checked);
                        }
                    }
                }
            }
        }

        @Override
        protected boolean dispatchItemLongClick(View v, int position, Object dataObject) {
            // Long clicks count only in view-only mode and on user rows; returning true consumes
            // the event.
            if (mode == 0) {
                SectionItem item = (SectionItem) dataObject;
                if (onItemLongClickListener != null && !item.fullWidth) {
                    onItemLongClickListener.onItemLongClick(this, v, position, item.data);
                    return true;
                }
            }
            return false;
        }

        public void setItemChecked(SectionItem item, boolean checked) {
            if (checked) {
                // Single-choice mode clears earlier checks first, so at most one row stays in
                // checkedItems.
                if (mode == 1 && checkedItems.size() > 0) {
                    uncheckAll();
                }
                item.selected = true;
                checkedItems.add(item);
            } else {
                item.selected = false;
                checkedItems.remove(item);
            }
            // The listener hears of each change after checkedItems and selected are updated.
            if (listener != null) {
                listener.onItemChecked(FriendListAdapter.this, (ContactsEntity) item.data, checked);
            }
        }


        private void uncheckAll() {
            SectionItem tmp;
            // Walks backwards so removing by index skips no entries; a change notification is sent
            // for each cleared row.
            for (int i = checkedItems.size() - 1; i >= 0; i--) {
                tmp = checkedItems.remove(i);
                tmp.selected = false;
                notifyItemChanged(tmp.viewType + tmp.spanSize);
            }
        }

    }
}
