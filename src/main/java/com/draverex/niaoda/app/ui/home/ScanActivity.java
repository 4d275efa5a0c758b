/*
 * Runs a full-screen scanner with two tabs in one container: a QR capture tab (QrCodeScanFragment
 * from app.ui) and a camera tab (the same-named class in this package). A CheckableGroupLayout
 * picks the tab; switchFragment swaps the fragments behind a ScanTransitionView animation using
 * delayed, state-loss-tolerant transactions. A decoded code's URL goes to Navigator.requestData,
 * and the first product found opens the search page. The foreground tab id is saved across
 * recreation, and both fragments are found again by tag.
 */
package com.draverex.niaoda.app.ui.home;

import android.animation.Animator;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.core.AppNavigator;
import com.draverex.niaoda.app.core.navigation.Navigator;
import com.draverex.niaoda.app.data.model.CollocationMarker;
import com.draverex.niaoda.app.ui.QrCodeScanFragment;
import com.draverex.niaoda.app.ui.view.ScanTransitionView;
import com.draverex.niaoda.common.BaseActivity;
import com.draverex.niaoda.common.BaseFragment;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.tools.qrcodescanner.DisplayInitializer;
import com.draverex.niaoda.common.tools.qrcodescanner.QrDecoder;
import com.draverex.niaoda.common.widget.checkableLayout.CheckableGroupLayout;
import com.draverex.thridparty.scanner.ScreenInfo;

import java.util.List;

public class ScanActivity extends BaseActivity implements CheckableGroupLayout.OnCheckedChangeListener {

    private FragmentManager fragmentManager;
    private CheckableGroupLayout checkableGroup;
    /**
     * Camera-tab fragment; this is the home-package QrCodeScanFragment, a different class from
     * captureFragment's type.
     */
    private com.draverex.niaoda.app.ui.home.QrCodeScanFragment cameraFragment;
    private QrCodeScanFragment captureFragment;
    private ScanTransitionView transitionView;

    /**
     * Tab id whose fragment is in the container; it only changes inside the delayed runnable of
     * switchFragment.
     */
    private int currentForegroundId;
    private int pendingId;

    /**
     * Shared by every capture fragment this activity creates or restores. A failed lookup, an
     * empty product list or a failed decode all show the same toast and call stopDecoding on the
     * capture fragment.
     */
    QrDecoder.DecodeCallback decodeCallback = new QrDecoder.DecodeCallback() {
        @Override
        public void onResult(Bitmap barcode, String url) {
            Navigator.getInstance().requestData(url, new HttpCallback<List<CollocationMarker.ProductSummary>>() {
                @Override
                protected void onFailure(ApiResponse<List<CollocationMarker.ProductSummary>> response) {
                    showToastRes(R.string.product_scan_no_result);
                    captureFragment.stopDecoding();
                }

                @Override
                protected void onSuccess(List<CollocationMarker.ProductSummary> data) {
                    if (data != null && !data.isEmpty()) {
                        CollocationMarker.ProductSummary product = data.get(0);
                        // Only the first product is used; its numeric id is turned into a string
                        // for openSearchPage.
                        Navigator.getInstance().openSearchPage(ScanActivity.this,
                                product.getName(),
                                product.getId() + "", 0, true);
                    } else {
                        showToastRes(R.string.product_scan_no_result);
                        captureFragment.stopDecoding();
                    }
                }
            });
        }

        @Override
        public void onNoResult() {
            showToastRes(R.string.product_scan_no_result);
            captureFragment.stopDecoding();
        }
    };

    @Override
    protected void onCreate(Bundle savedState) {
        // The full-screen flag is set before super.onCreate and setContentView so the window
        // starts without the status bar.
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedState);

        setContentView(R.layout.fragment_scan_layout);

        fragmentManager = getSupportFragmentManager();
        initViews(savedState);
    }

    private void initViews(Bundle savedState) {
        checkableGroup = (CheckableGroupLayout) findViewCast(R.id.scan_btn_container);

        // After recreation the fragment manager has brought back the tagged fragments; each one
        // found is detached, so only the tab chosen below is attached again.
        if (savedState != null) {
            FragmentTransaction trans = fragmentManager.beginTransaction();

            // Capture
            captureFragment = (QrCodeScanFragment) fragmentManager.findFragmentByTag(CAPTURE_FRAGMENT_TAG);
            if (captureFragment == null) {
                captureFragment = new QrCodeScanFragment();
                DisplayInitializer.initDisplayMetrics(this);
                QrDecoder.putSizeArguments(captureFragment, ScreenInfo.screenWidth, ScreenInfo.screenHeight);
                // A new capture fragment needs the screen size as arguments and the decode
                // callback before it is added.
                captureFragment.setResultCallback(decodeCallback);
            } else {
                // A restored fragment still holds the callback of the destroyed activity instance,
                // so it is set again to this instance's field.
                captureFragment.setResultCallback(decodeCallback);
                trans.detach(captureFragment);
            }

            // Camera
            cameraFragment = (com.draverex.niaoda.app.ui.home.QrCodeScanFragment) fragmentManager.findFragmentByTag(CAMERA_FRAGMENT_TAG);
            if (cameraFragment == null) {
                cameraFragment = new com.draverex.niaoda.app.ui.home.QrCodeScanFragment();
            } else {
                trans.detach(cameraFragment);
            }
            trans.commit();
            // Runs the detaches now, so the check below sees isDetached() as true and re-attaches
            // the foreground fragment instead of adding a second copy.
            fragmentManager.executePendingTransactions();
            currentForegroundId = savedState.getInt(KEY_FOREGROUND_ID);
        } else {
            cameraFragment = new com.draverex.niaoda.app.ui.home.QrCodeScanFragment();
            captureFragment = new QrCodeScanFragment();
            // A fresh start opens on the capture tab.
            currentForegroundId = R.id.tab_capture;
            DisplayInitializer.initDisplayMetrics(this);
            QrDecoder.putSizeArguments(captureFragment, ScreenInfo.screenWidth, ScreenInfo.screenHeight);
            captureFragment.setResultCallback(decodeCallback);
        }

        pendingId = currentForegroundId;

        // The listener is registered before check so that a change notification reaches switchTab;
        // since the ids already match, switchFragment takes its no-transition path and adds or
        // re-attaches the fragment.
        checkableGroup.setOnCheckedChangeListener(this);
        checkableGroup.check(currentForegroundId);

        transitionView = (ScanTransitionView) findViewCast(R.id.sequences_animator_view);
        transitionView.setPauseWhenMeet(true);

        transitionView.addAnimatorListener(new Animator.AnimatorListener() {
            // Set when the animation is cancelled, so the view is hidden only after a run that
            // ends normally.
            private boolean cancelled;

            @Override
            public void onAnimationStart(Animator animator) {
                cancelled = false;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (!cancelled) {
                    transitionView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                cancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }

    /**
     * Bundle key for currentForegroundId; the two tags are how restored fragments are found again.
     */
    private static final String KEY_FOREGROUND_ID = "ScanActivity:mCurrentForegroundId";
    private static final String CAPTURE_FRAGMENT_TAG = "CAPTURE_FRAGMENT";
    private static final String CAMERA_FRAGMENT_TAG = "CAMERA_FRAGMENT";

    @Override
    protected void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        savedState.putInt(KEY_FOREGROUND_ID, currentForegroundId);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (pendingId != currentForegroundId) {
            checkableGroup.check(pendingId);
        }
    }

    @Override
    public void onCheckedChanged(CheckableGroupLayout group, List<Integer> resIds, int checkedResId, boolean isChecked) {
        if (isChecked) {
            switchTab(checkedResId);
        }
    }

    /**
     * tab_camera selects the camera fragment and any other id selects capture; the title is used
     * only in the log event.
     */
    private void switchTab(int checked) {
        String title;
        switch (checked) {
            case R.id.tab_camera:
                switchFragment(cameraFragment, CAMERA_FRAGMENT_TAG, checked);
                title = "拍一拍";
                break;
            default:
                switchFragment(captureFragment, CAPTURE_FRAGMENT_TAG, checked);
                title = "扫码";
                break;
        }
        AppNavigator.showNotification(AppNavigator.TabTitles.matchTab, "拍一拍界面","切换标签至-" + title);

    }

    /**
     * When the tab is already in front, the fragment is added if no fragment with its tag exists,
     * or re-attached if detached, with no animation. Otherwise the transition plays first: about
     * 500 ms later the old fragment is detached and the ids updated, and about 50 ms after that
     * the new one is attached and the animation resume is scheduled. Until the 500 ms runnable
     * runs, currentForegroundId still names the old tab.
     */
    public void switchFragment(
        final BaseFragment fragment, final String tag, final int tabId) {
        final FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (currentForegroundId == tabId) {
            if (fragmentManager.findFragmentByTag(tag) == null) {
                transaction.add(R.id.camera_preview_container, fragment, tag).commit();
            } else {
                // Looks the fragment up through currentForegroundId, which equals tabId here and
                // maps tab_capture to capture and tab_camera to camera, the same pairing switchTab
                // uses.
                final Fragment foreground = fragmentForTab(currentForegroundId);

                if (foreground.isDetached()) {
                    transaction.attach(foreground).commit();
                }
            }
        } else {
            showTransition();

            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Read before currentForegroundId changes below, so it is the fragment being
                    // replaced.
                    final Fragment foreground = fragmentForTab(currentForegroundId);
                    // Queued before the detach but run about 50 ms later, so the old fragment
                    // always leaves the container before the new one enters.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A fragment detached on restore or by an earlier switch is
                            // re-attached; one never added is not detached, so it is added under
                            // its tag.
                            if (fragment.isDetached()) {
                                // commitAllowingStateLoss because these delayed runnables may run
                                // after onSaveInstanceState.
                                ScanActivity.this.fragmentManager.beginTransaction().attach(fragment).commitAllowingStateLoss();
                            } else {
                                ScanActivity.this.fragmentManager.beginTransaction().add(
                                    R.id.camera_preview_container, fragment, tag).commitAllowingStateLoss();
                            }
                            scheduleResume();
                        }
                    }, 50);
                    // Flushes pending transactions before and after the detach, so the detach is
                    // applied at once and does not run in the same batch as the later attach.
                    fragmentManager.executePendingTransactions();
                    transaction.detach(foreground).commitAllowingStateLoss();
                    fragmentManager.executePendingTransactions();

                    currentForegroundId = tabId;
                    pendingId = currentForegroundId;
                }
            }, 500);
        }
    }

    /**
     * Makes the overlay visible before starting it; the listener in initViews hides it again when
     * the animation ends normally.
     */
    private void showTransition() {
        transitionView.setVisibility(View.VISIBLE);
        transitionView.startTransition();
    }

    private void scheduleResume() {
        // Asks the transition view to resume after 600 ms, once the new fragment has had time to
        // attach.
        transitionView.delayResume(600);
    }

    /**
     * tab_capture returns the capture fragment; any other id, including tab_camera, returns the
     * camera fragment.
     */
    public Fragment fragmentForTab(int resourceId) {
        BaseFragment queryFragment;

        switch (resourceId) {
            case R.id.tab_capture:
                queryFragment = captureFragment;
                break;
            default:
                queryFragment = cameraFragment;
                break;
        }

        return queryFragment;
    }
}
