/*
 * Launch screen. On a version's first run it goes straight to the guide; otherwise it shows the
 * slider images from the application's system config in a Banner. It moves on to the dashboard in
 * five cases: the skip button is tapped, the banner wraps back to page 0, there is no config,
 * there are no images, or a web page opened from a banner item returns. Leaving clears the task
 * and refreshes the session. Before the images reach the banner, their srcs are rewritten to a
 * variant that suits the screen's aspect ratio.
 */
package com.draverex.niaoda.app.ui;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.NDApplication;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.data.model.Greetings;
import com.draverex.niaoda.app.ui.dashboard.DashboardActivity;
import com.draverex.niaoda.common.BaseActivity;
import com.draverex.niaoda.common.WebViewActivity;
import com.draverex.niaoda.common.WebViewFragment;
import com.draverex.niaoda.common.util.SharedPrefs;
import com.draverex.niaoda.common.util.StringUtils;
import com.draverex.niaoda.common.view.Banner;
import com.draverex.niaoda.common.view.CircleTextView;

import java.util.List;

public class BannerActivity extends BaseActivity {

    private Banner bannerView;
    private CircleTextView skipButton;
    /**
     * Set once a banner link opens. The onSwitch listener then stops leaving on wrap-around, and
     * the screen waits for the web page's result instead.
     */
    private boolean webOpened;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launcher: a version's first run shows the guide instead.
        if (SharedPrefs.getBoolean(SharedPrefs.getFirstInKey(), true)) {
            startActivity(new Intent(this, GuideActivity.class));
            finish();
            // The return keeps the rest of onCreate from inflating the layout and wiring views on
            // an activity that is already finishing.
            return;
        }
        setContentView(R.layout.banner_activity);
        //skip button
        skipButton = (CircleTextView) this.findViewById(R.id.banner_skip_btn);
        skipButton.setSolidColor(getResources().getColor(R.color.black_transparent));
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyIntentSettings();
            }
        });
        bannerView = (Banner) findViewCast(R.id.banner_view);
        Greetings systemConfig = ((NDApplication) NDApplication.getAppContext()).getSystemConfig();
        if (systemConfig != null) {
            // Must run before setData. The images list is read from the same config objects
            // afterwards, so the banner receives the rewritten srcs.
            applyImageScale(systemConfig);
            final List<Greetings.Slider.SliderImage> bannerUrl = systemConfig.getSlider().getImages();
            if (bannerUrl != null && !bannerUrl.isEmpty()) {
                bannerView.setData(bannerUrl);
                bannerView.setOnSwitchListener(new Banner.OnSwitchListener() {
                    @Override
                    public boolean onSwitch(Banner v, int pos, boolean postion0) {
                        // Leaves only when the switch lands on page 0, postion0 is false and no
                        // link has been opened. The listener returns true in that case and false
                        // for every other switch.
                        if (!postion0 && pos == 0 && !webOpened) {
                            applyIntentSettings();
                            return true;
                        }
                        return false;
                    }
                });
                bannerView.setOnClickBannerItemListener(new Banner.OnItemClickListener() {
                    @Override
                    public void onItemClick(Banner v, Banner.BannerItem bannerItem, int pos) {
                        openBannerLink((Greetings.Slider.SliderImage) bannerItem);
                    }
                });
            } else {
                //banner set failed
                applyIntentSettings();
            }
        } else {
            //banner set failed
            applyIntentSettings();
        }
    }

    private void applyImageScale(Greetings systemConfig) {
        Display display = this.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Height over width. A 1080x1920 screen gives about 1.78 and picks "@X1.77". A 720x1080
        // screen gives 1.5 and picks "@X1.5". A 1080x2160 screen gives 2.0, which is not below
        // 2.0, so it picks "@X2.16".
        float imgRatio = (float) size.y / (float) size.x;
        // Rewrites the srcs held by the application-wide config in place; srcs that already carry
        // a variant suffix are left as they are.
        if (systemConfig.getSlider().getImages() != null && !systemConfig.getSlider().getImages().isEmpty()) {
            for (Greetings.Slider.SliderImage sliderImage : systemConfig.getSlider().getImages()) {
                // The images belong to the application-wide config, which outlives this activity.
                // Skipping srcs that already carry "@X<number>.png" keeps a later launch from
                // adding a second suffix.
                if (sliderImage.getSrc().matches(".*@X[0-9.]+\\.png.*")) {
                    continue;
                }
                if (imgRatio < 1.6) {
                    sliderImage.setSrc(sliderImage.getSrc().replaceAll(".png", "@X1.5.png"));
                } else if (imgRatio < 2.0f) {
                    sliderImage.setSrc(sliderImage.getSrc().replaceAll(".png", "@X1.77.png"));
                } else {
                    sliderImage.setSrc(sliderImage.getSrc().replaceAll(".png", "@X2.16.png"));
                }
            }
        }
    }


    private void applyIntentSettings() {
        // Every exit path arrives here. The banner's timer is stopped before the dashboard starts.
        bannerView.stopTimer();
        finishBanner();
    }

    private void finishBanner() {
        openDashboard();
        // Runs after the dashboard start request has been made.
        SessionManager.getInstance().refreshSession();
    }

    private void openDashboard() {
        Intent intent = new Intent(this, DashboardActivity.class);
        // CLEAR_TASK together with NEW_TASK clears the existing task, so this activity is gone
        // without a finish() call and Back from the dashboard cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(intent);
    }

    private void openBannerLink(Greetings.Slider.SliderImage url) {
        if (url != null && !StringUtils.isEmpty(url.getUrl())) {
            // Set before the web page starts, so a wrap-around while it is open does not jump to
            // the dashboard.
            webOpened = true;
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("me.everlive.common.FRAGMENT", WebViewFragment.class.getName());
            intent.putExtra("me.everlive.common.URL", url.getUrl());
            intent.putExtra("me.everlive.common.IS_CLOSEABLE", true);
            // Request code 100 is the one onActivityResult waits for.
            startActivityForResult(intent, 100);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result for request 100, including a cancel, continues to the dashboard.
        if (requestCode == 100) {
            applyIntentSettings();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
