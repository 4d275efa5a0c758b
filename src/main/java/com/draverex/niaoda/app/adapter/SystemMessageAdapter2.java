/*
 * Lists system message categories, each row showing an icon resource, an optional title resource,
 * display text, the time of the latest message and an unread badge. setCategories swaps the list
 * reference and refreshes. getCount and getCategory allow a null list, and bindCategory skips a
 * null category, so an empty adapter is safe to show.
 */
package com.draverex.niaoda.app.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.draverex.niaoda.R;
import com.draverex.niaoda.app.data.model.SystemMessageCategory;
import com.draverex.niaoda.common.adapter.BaseListAdapter;
import com.draverex.niaoda.common.util.DateUtils;
import com.draverex.niaoda.common.view.CircleImageView;

import java.util.List;

public class SystemMessageAdapter2 extends BaseListAdapter {

    private List<SystemMessageCategory> categories;
    private Context context;

    public SystemMessageAdapter2(Context context) {
        super(context);
        this.context = context;
    }

    public void setCategories(List<SystemMessageCategory> categories) {
        this.categories = categories;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return categories == null ? 0 : categories.size();
    }

    @Override
    public Object getItem(int position) {
        return getCategory(position);
    }

    public SystemMessageCategory getCategory(int position) {
        // Returns null for a null list or a position at or past the end.
        return categories == null ? null : (categories.size() > position ? categories.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    protected int getLayoutId(int position) {
        return R.layout.message_list_item;
    }

    @Override
    public void convert(int position, ViewHolder holder, Object data) {
        bindCategory(position, holder, (SystemMessageCategory) data);
    }

    public void bindCategory(int position, ViewHolder holder, SystemMessageCategory category) {
        if (category != null) {
            CircleImageView iconView = (CircleImageView) holder.findView(R.id.message_icon);
            // The resource id is boxed as an Integer so Glide loads it as a resource.
            Glide.with(context).load(Integer.valueOf(category.getIconRes())).dontAnimate().into(iconView);

            TextView titleView = (TextView) holder.findView(R.id.message_title);
            // -1 means the category has no title; passing it to setText(int) would have it looked
            // up as a resource id.
            if (category.getTitleRes() == -1) {
                titleView.setText(null);
            } else {
                titleView.setText(category.getTitleRes());
            }

            TextView contentView = (TextView) holder.findView(R.id.message_content);
            contentView.setText(category.getDisplayText());

            TextView timeView = (TextView) holder.findView(R.id.message_time);
            // The time is cleared when there is no latest message, because a recycled row may
            // still show an old time.
            if (category.getLatestMsg() != null) {
                timeView.setText(DateUtils.format(category.getLatestMsg().getCreateDate()));
            } else {
                timeView.setText(null);
            }

            TextView countView = (TextView) holder.findView(R.id.message_count);
            // A count of zero or less hides the badge.
            if (category.getUnreadCount() <= 0) {
                countView.setVisibility(View.GONE);
            } else {
                countView.setVisibility(View.VISIBLE);
                // Counts of 100 and up show "99+" at 8dip; for example 150 shows "99+", while 42
                // shows "42" at 11dip. The size is set in both branches because rows are recycled.
                if (category.getUnreadCount() >= 100) {
                    countView.setText("99+");
                    countView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
                } else {
                    countView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                    countView.setText(category.getUnreadCount() + "");
                }
            }
        }
    }
}
