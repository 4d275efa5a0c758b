/*
 * Shows timeline search results as rows with the author's avatar and display content.
 * updateTimelines either appends a page of results or, with isUpdate, replaces them. The list is
 * created in the constructor and is only cleared or appended to, never replaced, so the caller's
 * lists are copied in rather than kept.
 */
package com.draverex.niaoda.app.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.draverex.niaoda.R;
import com.draverex.niaoda.app.oss.OssService.OssUrlBuilder;
import com.draverex.niaoda.app.data.model.BaseTimeLine;
import com.draverex.niaoda.app.data.model.TimelineRaw;
import com.draverex.niaoda.common.adapter.BaseListAdapter;

import java.util.ArrayList;
import java.util.List;

public class TimelineSearchAdapter extends BaseListAdapter {

    private List<TimelineRaw> timelines;

    public TimelineSearchAdapter(Context context) {
        super(context);
        timelines = new ArrayList<>();
    }

    /**
     * Cases: non-empty with isUpdate replaces the list; non-empty without it appends; null or
     * empty with isUpdate clears it; null or empty without it does nothing.
     */
    public void updateTimelines(List<TimelineRaw> timelines, boolean isUpdate) {
        if (timelines != null && !timelines.isEmpty()) {
            if (isUpdate) {
                this.timelines.clear();
            }
            this.timelines.addAll(timelines);
            notifyDataSetChanged();
        } else if (isUpdate) {
            this.timelines.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return timelines == null ? 0 : timelines.size();
    }

    @Override
    public Object getItem(int position) {
        // No bounds check: a position past the end throws.
        return timelines == null ? null : timelines.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    protected int getLayoutId(int position) {
        return R.layout.layout_jiayu_search_item;
    }

    @Override
    public void convert(int position, ViewHolder holder, Object data) {
        // Rows are read through the BaseTimeLine type for the author avatar and display content.
        BaseTimeLine timeline = (BaseTimeLine) data;
        ImageView avatar = (ImageView) holder.getRootView().findViewById(R.id.item_search_iv_icon);

        Glide.with(getContext()).load(OssUrlBuilder.avatarPath(timeline.getAuthorAvatar())).placeholder(R.drawable.default_avatar)
                .dontAnimate()
                .centerCrop().into(avatar);

        TextView content = (TextView) holder.getRootView().findViewById(R.id.item_search_tv_title);
        content.setText(timeline.getDisplayContent());
    }
}
