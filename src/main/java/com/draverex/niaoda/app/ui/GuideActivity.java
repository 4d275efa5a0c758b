/*
 * First-run guide with three full-screen image pages in a ViewPager and three indicator dots taken
 * from the layout. onPageSelected keeps the dot highlight in step with the pager. Only a tap on
 * the last page ends the guide. That tap stores false under the first-in key that BannerActivity
 * checks, then replaces this screen with LoginActivity. The adapter decodes each page's bitmap
 * when the page is set up and recycles it when the view is released.
 */
package com.draverex.niaoda.app.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.ui.login.LoginActivity;
import com.draverex.niaoda.common.BaseActivity;
import com.draverex.niaoda.common.adapter.BasePagerAdapter;
import com.draverex.niaoda.common.util.ImageUtil;
import com.draverex.niaoda.common.util.SharedPrefs;

public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private GuidePagerAdapter adapter;
    private ViewPager viewPager;
    private ImageView[] dots;
    /**
     * Index of the highlighted dot. It changes only through initDots and selectDot.
     */
    private int currentPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.guide_activity);
        applyIntentSettings();
    }

    private void applyIntentSettings() {
        viewPager = (ViewPager) this.findViewById(R.id.guide_viewpager);
        adapter = new GuidePagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);
        initDots();
    }


    private void initDots() {
        LinearLayout dotsLayout = (LinearLayout) findViewById(R.id.guide_dots);

        // Expects the guide_dots layout to have at least three ImageView children, one for each of
        // the adapter's three pages.
        dots = new ImageView[3];
        for (int i = 0; i < dots.length; i++) {
            dots[i] = (ImageView) dotsLayout.getChildAt(i);
            dots[i].setBackgroundResource(R.mipmap.icon_circle_white_xinshou);
        }

        currentPage = 0;
        // The icon_circle_toumin_xinshou background marks the current page, and
        // icon_circle_white_xinshou marks the rest.
        dots[currentPage].setBackgroundResource(R.mipmap.icon_circle_toumin_xinshou);
    }

    private void selectDot(int position) {
        // Out-of-range and repeated positions are ignored. A move from 0 to 2 highlights dot 2,
        // resets dot 0 and sets currentPage to 2.
        if (position < 0 || position > dots.length - 1 || currentPage == position)
            return;

        dots[position].setBackgroundResource(R.mipmap.icon_circle_toumin_xinshou);
        dots[currentPage].setBackgroundResource(R.mipmap.icon_circle_white_xinshou);
        currentPage = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int position) {
        selectDot(position);
    }

    private void goToLogin() {
        this.startActivity(new Intent(this, LoginActivity.class));
        this.finish();
    }

    private void saveGuideShown() {
        // BannerActivity reads this key with a default of true. Once false, later launches skip
        // the guide.
        SharedPrefs.setBoolean(SharedPrefs.getFirstInKey(), false);
    }

    private void finishGuide() {
        // The flag is saved before LoginActivity starts and this activity finishes.
        saveGuideShown();
        goToLogin();
    }

    private class GuidePagerAdapter extends BasePagerAdapter {

        @Override
        protected View createView(int index) {
            ImageView view = new ImageView(GuideActivity.this.getBaseContext());
            view.setScaleType(ImageView.ScaleType.FIT_XY);
            return view;
        }


        @Override
        protected void setupView(View view, int index, boolean isCurrent) {
            ImageView imageView = (ImageView) view;
            Bitmap bitmap = ImageUtil.decodeResource(GuideActivity.this, pageImage(index));
            imageView.setImageBitmap(bitmap);
            // Only page 2, the last one, ends the guide on tap. The null listener on other pages
            // removes one that may be left from when the same view showed page 2.
            if (index == 2) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishGuide();
                    }
                });
            } else {
                imageView.setOnClickListener(null);
            }
        }

        private int pageImage(int index) {
            // Indexes outside 0 to 2 fall back to bg_guide1. Page 1 uses bg_guide3.
            int img = R.mipmap.bg_guide1;
            switch (index) {
                case 0:
                    img = R.mipmap.bg_guide1;
                    break;
                case 1:
                    img = R.mipmap.bg_guide3;
                    break;
                case 2:
                    img = R.mipmap.bg_guide4;
                    break;
            }

            return img;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        protected void onViewRecycled(View view) {
            ImageView imageView = (ImageView) view;
            if (imageView != null && imageView.getDrawable() != null) {
                // The cast holds because setupView fills the view through setImageBitmap. The
                // drawable is cleared before recycle so the view never draws a recycled bitmap.
                Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                imageView.setImageDrawable(null);
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            System.gc();
        }
    }
}
