/*
 * Shows groups in a RecyclerView and, in mode 1, lets row clicks toggle a selection, reporting
 * each change to an optional GroupSelectListener. The base class creates holders through
 * onCreateViewHolder and binds them through bindViewHolder, which hands the group at that position
 * to GroupViewHolder.bindData. The mutators setGroups, addGroup, removeGroup, updateGroup and
 * setGroupLabel edit the list in place and keep selectedGroups in step before notifying the view.
 * The mode is fixed at construction.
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
import com.draverex.niaoda.app.data.model.Group;
import com.draverex.niaoda.common.adapter.BaseRecyclerAdapter;
import com.draverex.niaoda.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class GroupAdapter extends BaseRecyclerAdapter {

    /**
     * Called after each click in mode 1 with the group and whether it is now selected.
     */
    public static interface GroupSelectListener {
        void onSelectionChanged(GroupAdapter adapter, Group group, boolean selected);
    }

    /**
     * Declared as an inner class so it can read the adapter's mode, selection and listener during
     * binding and on clicks.
     */
    class GroupViewHolder extends ItemViewHolder {
        private ImageView avatar;
        private TextView nameText;
        private TextView selectedMark;
        private Context context;

        public GroupViewHolder(View view ,Context context) {
            super(view);
            avatar = (ImageView) view.findViewById(R.id.group_avatar);
            nameText = (TextView) view.findViewById(R.id.group_name_text_view);
            selectedMark = (TextView) view.findViewById(R.id.group_selected);
            this.context = context;
        }

        @Override
        public void bindData(Object o, int pos) {
            Group group = (Group)o;
            if(group != null) {
                // Type 1 groups get a fixed icon, with a red name when isOwner is true. Other
                // types load an avatar using the Group object itself as the Glide model and always
                // use the normal title color.
                if (group.getType() == 1) {
                    avatar.setBackgroundResource(R.mipmap.ic_main_tree);
                    if (group.isOwner()) {
                        nameText.setTextColor(context.getResources().getColor(R.color.red));
                    } else {
                        nameText.setTextColor(context.getResources().getColor(R.color.title_text_color));
                    }
                } else {
                    Glide.with(context).load(group)
                            .centerCrop()
                            .dontAnimate()
                            .into(avatar);
                    nameText.setTextColor(context.getResources().getColor(R.color.title_text_color));
                }
                nameText.setText(group.getName());

                // The selected mark is only changed in mode 1; in other modes it keeps whatever
                // visibility it already had.
                if (mode == 1) {
                    if (selectedGroups.contains(group)) {
                        selectedMark.setVisibility(View.VISIBLE);
                    } else {
                        selectedMark.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        protected void dispatchItemClick(View itemView, int pos, Object data) {
            Group group = (Group)data;
            if (mode == 1) {
                boolean selected = true;
                if (selectedGroups.contains(group)) {
                    selectedGroups.remove(group);
                    selected = false;
                } else {
                    selectedGroups.add(group);
                }
                if (selectListener != null) {
                    selectListener.onSelectionChanged(GroupAdapter.this, group, selected);
                }
                notifyItemChanged(pos);
            }
            super.dispatchItemClick(itemView, pos, data);
        }
    }

    private List<Group> groups;
    /**
     * Membership is checked with contains, so it relies on Group equality; removal and replacement
     * by id go through removeSelectedGroup and updateSelectedGroup.
     */
    private List<Group> selectedGroups;
    private Context context;
    private LayoutInflater inflater;
    private int mode;
    private GroupSelectListener selectListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGroupViewHolder(parent, viewType);
    }

    @Override
    public int getDataCount() {
        return groups == null ? 0 : groups.size();
    }

    @Override
    public int getViewType(int position) {
        Group group = getGroup(position);
        if (group != null) {
            return group.getType() == 1 ? 0 : 1;
        }
        return 1;
    }

    /**
     * The list is held by reference, so add, remove and update also change the caller's list.
     */
    public GroupAdapter(Context context, List<Group> groups, int mode) {
        super();
        this.groups = groups;
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.selectedGroups = new ArrayList<>();
        this.mode = mode;
    }

    public GroupViewHolder createGroupViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.group_list_item_layout, parent, false);
        return new GroupViewHolder(view, context);
    }

    public void bindViewHolder(ItemViewHolder viewHolder,  int position) {
        viewHolder.bindData(groups.get(position), position);
    }

    public void setOnGroupSelectListener(GroupSelectListener listener) {
        this.selectListener = listener;
    }

    /**
     * The selection is cleared because its entries may not be in the new list.
     */
    public void setGroups(List<Group> groups) {
        this.groups = groups;
        selectedGroups.clear();
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return getGroup(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Removes only the first group with the id and drops it from the selection too. All rows are
     * redrawn because later positions shift.
     */
    public void removeGroup(long groupId) {
        if (groups != null) {
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).getId() == groupId) {
                    groups.remove(i);
                    removeSelectedGroup(groupId);
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    private void removeSelectedGroup(long groupId) {
        if (selectedGroups != null && !selectedGroups.isEmpty()) {
            for (int i = 0; i < selectedGroups.size(); i++) {
                if (selectedGroups.get(i).getId() == groupId) {
                    selectedGroups.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Puts the new object at the same index, so positions stay put and only that row is redrawn.
     * The selected entry is swapped too, so later contains checks see the same instance as the
     * list.
     */
    public void updateGroup(Group group) {
        if (groups != null && group != null) {
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).getId() == group.getId()) {
                    groups.remove(i);
                    groups.add(i, group);
                    updateSelectedGroup(group);
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    public void updateSelectedGroup(Group group) {
        if (selectedGroups != null && group != null) {
            for (int i = 0; i < selectedGroups.size(); i++) {
                if (selectedGroups.get(i).getId() == group.getId()) {
                    selectedGroups.remove(i);
                    selectedGroups.add(i, group);
                    break;
                }
            }
        }
    }

    /**
     * An empty list takes the group directly because the loop below would not run.
     */
    public void addGroup(Group group) {
        if (group != null) {
            if (groups == null) {
                groups = new ArrayList<>();
            }
            if (groups.isEmpty()) {
                groups.add(group);
            } else {
                // insert before the first group of type 2, otherwise append
                for (int i = 0; i < groups.size(); i++) {
                    if (groups.get(i).getType() == 2) {
                        groups.add(i, group);
                        break;
                    }
                    // Reached only when no type 2 group appears up to the last element. For
                    // example, types [1, 1] append at index 2, while [1, 2, 2] insert at index 1.
                    // Breaking right after each add stops the loop from going on over the list it
                    // just grew.
                    if (i == groups.size() - 1) {
                        groups.add(group);
                        break;
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Bounds-checked lookup that returns null for a null list or for a position outside 0 to size
     * minus 1.
     */
    public Group getGroup(int position) {
        if (groups != null && position >= 0 && position < groups.size()) {
            return groups.get(position);
        }
        return null;
    }

    /**
     * Empty labels are ignored; otherwise the first group with the id gets the label and only its
     * row is redrawn.
     */
    public void setGroupLabel(long groupId, String label) {
        if(StringUtils.isEmpty(label))
            return;
        if (groups != null) {
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).getId() == groupId) {
                    groups.get(i).setLabel(label);
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }
}
