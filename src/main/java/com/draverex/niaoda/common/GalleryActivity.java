/*
 * Image viewer that reads an image list, start index and placeholder from intent extras and pages
 * through them in a ViewPager. A "current/total" counter replaces the toolbar's custom view. Page
 * changes update currentIndex and currentImage, then call onImageSelectionChanged, the hook
 * subclasses use. Tapping a photo toggles the toolbar, and switching fullscreen moves the pager's
 * top padding by the status bar height.
 */
package com.draverex.niaoda.common;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.common.widget.photoview.PhotoPagerAdapter;

import java.io.Serializable;
import java.util.ArrayList;

public class GalleryActivity extends ToolbarActivity {

    private PhotoPagerAdapter galleryAdapter;

    protected ViewPager          viewPager;

    protected ArrayList<? extends Serializable> images;

    /**
     * Index shown first. currentIndex and currentImage follow the selected page; currentImage
     * stays null if the start index is outside the list.
     */
    protected int                defaultIndex;
    protected int                currentIndex;
    protected Serializable       currentImage;
    private int                  placeholderRes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //设置弹出显示
        overridePendingTransition(R.anim.activity_show_up_from_center_anim, R.anim.abc_popup_exit);
        setStatusBarColorRes(R.color.black);
        super.onCreate(savedInstanceState);
        // initViews needs the inflated layout, so it follows setContentView.
        setContentView(getLayoutResId());
        initViews();
    }

    protected int getLayoutResId() {
        return R.layout.layout_gallery_view;
    }

    private boolean barsVisible = true;

    protected void initViews() {
        // The placeholder defaults to empty_photo when the extra is missing.
        placeholderRes = getIntent().getIntExtra("me.everlive.common.PLACEHOLDER_INTENT_KEY", R.drawable.empty_photo);
        appBarLayout.setBackgroundColor(this.getResources().getColor(R.color.black));
        toolbar.setBackgroundColor(this.getResources().getColor(R.color.black));

        defaultIndex = getIntent().getIntExtra("me.everlive.common.DEFAULT_INDEX_INTENT_KEY", 0);
        // Unchecked cast: the extra must hold an ArrayList of Serializable items, and it may be
        // null.
        images = (ArrayList<Serializable>) getIntent().getSerializableExtra("me.everlive.common.IMAGES_INTENT_KEY");
        currentIndex = defaultIndex;
        if (images != null && defaultIndex >= 0 && defaultIndex < images.size()) {
            currentImage = images.get(defaultIndex);
        }

        // setupPager moves to defaultIndex before its listener is attached, so currentImage and
        // the counter are set here directly.
        setupPager();

        if (images != null && defaultIndex >= 0 && defaultIndex < images.size()) {
            updateCounter(defaultIndex);
        }
        // The pager starts below the status bar; enableFullscreen later removes this padding.
        setTopPadding(true);
        setTitle("");
    }

    /**
     * Adds the status bar height to the top padding when value is true and subtracts it otherwise,
     * so calls must alternate. Example: padding 0 and a 24 px bar give 24 after initViews, 0 after
     * enableFullscreen and 24 again after disableFullscreen.
     */
    private void setTopPadding(boolean value) {
        View imageView = findViewCast(R.id.gallery_image_view_main);
        if (imageView != null) {
            int left = imageView.getPaddingLeft();
            int top = imageView.getPaddingTop();
            int right = imageView.getPaddingRight();
            int bottom = imageView.getPaddingBottom();
            int h = getStatusBarHeight();
            top += value ? h : -h;
            imageView.setPadding(left, top, right, bottom);
        }
    }

    private TextView pageCounter;

    @Override
    protected View inflateCustomView() {
        // The counter fills the toolbar's custom view area with centred white text on a
        // transparent background.
        pageCounter = new TextView(this);
        pageCounter.setTextColor(getResources().getColor(R.color.white));
        pageCounter.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.screen_title_size));
        pageCounter.setGravity(Gravity.CENTER);
        pageCounter.setBackgroundColor(getResources().getColor(R.color.transparent));
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        pageCounter.setLayoutParams(lp);
        return pageCounter;
    }

    @Override
    protected void disableFullscreen() {
        super.disableFullscreen();
        setTopPadding(true);
    }

    @Override
    protected void enableFullscreen() {
        super.enableFullscreen();
        setTopPadding(false);
    }

    /**
     * Sets the adapter
     */
    private void setupPager() {
        galleryAdapter = new PhotoPagerAdapter(this, images);

        galleryAdapter.setPhotoClickListener(new PhotoPagerAdapter.PhotoClickListener() {
            @Override
            public void onPhotoClick(View view, int index) {
                // Each tap flips the toolbar between shown and hidden.
                barsVisible = !barsVisible;

                if (barsVisible) {
                    showToolbar();
                } else {
                    hideToolbar();
                }
            }
        });

        viewPager = (ViewPager) findViewById(R.id.gallery_image_view_main);
        viewPager.setAdapter(galleryAdapter);
        // Set before the listener is added, so this initial move does not call onPageChanged.
        viewPager.setCurrentItem(defaultIndex);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                onPageChanged(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
        galleryAdapter.setPlaceHolder(placeholderRes);
    }

    /**
     * Hands the images list to the adapter and returns to currentIndex; subclasses call it after
     * changing images or currentIndex.
     */
    protected void refreshGallery(boolean smoothScroll) {
        updateCounter(currentIndex);
        getGalleryAdapter().setItems(images);
        viewPager.setCurrentItem(currentIndex, smoothScroll);
    }

    protected void onPageChanged(int index) {
        // Out-of-range positions leave the current state unchanged, but the subclass hook is still
        // called.
        if (images != null && index >= 0 && index < images.size()) {
            currentIndex = index;
            currentImage = images.get(index);
            updateCounter(index);
        }

        onImageSelectionChanged(index);
    }

    protected void updateCounter(int pos) {
        // Example: position 2 in a list of five shows "3/5". images must not be null.
        pageCounter.setText((pos + 1) + "/" + images.size());
    }

    protected PhotoPagerAdapter getGalleryAdapter() {
        return galleryAdapter;
    }

    protected void onImageSelectionChanged(int index) {
        // will be Override by subclass
    }

    @Override
    public void onBackPressed() {
        // Finishes through the shared-element transition path so a return animation can run.
        supportFinishAfterTransition();
    }
}
