/*
 * Feeds a ViewPager with one PhotoViewWrapper per list element, passing each element to the
 * wrapper as the image source to load. The base adapter's createView hook builds a bare wrapper
 * and setupView fills it with the current placeholder, the element at that position and a click
 * handler. Photo taps and primary-page changes go to optional listeners, which stay silent while
 * null. Because getItemPosition always reports POSITION_NONE, a call to setItems makes the pager
 * drop and rebuild every page.
 */
package com.draverex.niaoda.common.widget.photoview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.draverex.niaoda.R;
import com.draverex.niaoda.common.adapter.BasePagerAdapter;

import java.util.List;

/**
 * A PagerAdapter sub to display images, each item shown in a {@link PhotoViewWrapper}.
 */
public class PhotoPagerAdapter extends BasePagerAdapter {
    public interface PhotoClickListener {
        void onPhotoClick(View clickedView, int position);
    }

    public interface PageSelectedListener {
        void onPageSelected(int position);
    }

    protected final Context context;
    private List<?> items;
    /**
     * Called from setPrimaryItem when not null.
     */
    protected PageSelectedListener state;
    protected int placeHolder;
    protected PhotoClickListener clickListener;

    public PhotoPagerAdapter(Context context, List<?> items) {
        this.context = context;
        this.items = items;
        // Default placeholder, which setPlaceHolder can replace; the change only reaches pages set
        // up afterwards.
        this.placeHolder = R.drawable.empty_photo;
    }

    public void setItems(List<?> items) {
        this.items = items;
        // Together with POSITION_NONE from getItemPosition, this makes ViewPager destroy and
        // recreate all pages, so no page keeps an old element.
        notifyDataSetChanged();
    }

    public void setPlaceHolder(int idRes) {
        this.placeHolder = idRes;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, giving zero pages.
        return items == null ? 0 : items.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // ViewPager can call setPrimaryItem many times for the same page, so the listener may
        // receive the same position repeatedly.
        if (state != null) {
            state.onPageSelected(position);
        }
    }

    @Override
    protected View createView(int position) {
        return new PhotoViewWrapper(context);
    }

    @Override
    protected void setupView(View view, final int position, boolean firstInit) {
        PhotoViewWrapper photoView = (PhotoViewWrapper) view;
        photoView.setLayoutParams(new ViewPager.LayoutParams());
        photoView.setPlaceHolder(placeHolder);
        // The element goes to Glide unchanged, so the list may hold any model type Glide accepts.
        photoView.setImageRes(this.items.get(position));
        // The click handler keeps the position it was set up with; pages are rebuilt on data
        // change, so that index stays matched to the list.
        photoView.getImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onPhotoClick(v, position);
                }
            }
        });
    }



    public void setPhotoClickListener(PhotoClickListener l) {
        clickListener = l;
    }

    @Override
    public int getItemPosition(Object object) {
        // Tells ViewPager that no existing page keeps its place after notifyDataSetChanged.
        return POSITION_NONE;
    }
}
