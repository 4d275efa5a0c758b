/*
 * Full-screen host activity that puts one barcode-scanning fragment into a single container and
 * hands the scan outcome back to its caller through setResult. On each resume it does one of two
 * things. If the container is empty, it builds a fragment, either the default or a subclass named
 * by an intent extra, stores the screen pixel size as its arguments and attaches the result
 * listener. If the fragment manager already holds a fragment, it only attaches the listener again.
 * The listener always reports RESULT_OK and finishes the activity, so callers must read
 * result_type to tell success from failure.
 */
package com.draverex.niaoda.common.tools.qrcodescanner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.draverex.niaoda.R;
import com.draverex.niaoda.common.BaseActivity;
import com.draverex.niaoda.common.log.Logger;
import com.draverex.niaoda.common.util.StringUtils;
import com.draverex.thridparty.scanner.ScreenInfo;

/**
 * 调用QR校验库，使用该类启动Activity开启扫码界面.
 *
 */
public class CaptureActivity extends BaseActivity {

    /**
     * Result listener shared by new and restored fragments. A decoded text gives result_type 1
     * with that text, and no result gives result_type 2 with an empty string.
     */
    QrDecoder.DecodeCallback resultListener = new QrDecoder.DecodeCallback() {

        @Override
        public void onResult(Bitmap bitmap, String result) {
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("result_type", 1);
            bundle.putString("result_string", result);
            resultIntent.putExtras(bundle);
            setResult(RESULT_OK, resultIntent);
            CaptureActivity.this.finish();
        }

        @Override
        public void onNoResult() {
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("result_type", 2);
            bundle.putString("result_string", "");
            resultIntent.putExtras(bundle);
            setResult(RESULT_OK, resultIntent);
            CaptureActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar before the layout is set, so the camera preview can use the whole
        // screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.common_single_fragment_activity);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The check runs in onResume rather than onCreate so that a fragment restored after
        // recreation is reused and not added a second time.
        if (getSupportFragmentManager().findFragmentById(R.id.common_single_fragment_activity_content) == null) {
            Fragment fragment = applyIntentSettings();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.common_single_fragment_activity_content, fragment);
            ft.commit();
        } else {
            // A restored scanner fragment has lost its callback.
            ((CaptureFragment) getSupportFragmentManager().findFragmentById(R.id.common_single_fragment_activity_content)).setResultCallback(resultListener);
        }
    }

    /**
     * 设置捕捉的Fragment和相关回调
     */
    protected Fragment applyIntentSettings() {
        CaptureFragment fragment;
        // An optional intent extra can name a CaptureFragment subclass to use instead of the
        // default. An empty or missing value falls back to the default.
        String captureFragmentClassName = getIntent().getStringExtra("me.everlive.common.tools.qrcodescanner.CAPTURE_FRAGMENT_CLASS_NAME");
        if (StringUtils.isEmpty(captureFragmentClassName)) {
            fragment = new CaptureFragment();
        } else {
            try {
                Class<?> captureFragmentClazz = Class.forName(captureFragmentClassName);
                // A class that is not a CaptureFragment is not silently replaced: the
                // IllegalStateException goes to the caller, unlike the lookup and instantiation
                // failures below, which fall back to the default.
                if (!CaptureFragment.class.isAssignableFrom(captureFragmentClazz)) {
                    throw new IllegalStateException("The custom capture Fragment must be inherit from " + CaptureFragment.class.getName());
                }
                // Class.newInstance needs an accessible no-argument constructor. Without one, the
                // catch blocks below fall back to the default fragment.
                fragment = (CaptureFragment) captureFragmentClazz.newInstance();
            } catch (ClassNotFoundException e) {
                Logger.info(captureFragmentClassName + " can not be found. Use default capture fragment");
                e.printStackTrace();
                fragment = new CaptureFragment();
            } catch (InstantiationException e) {
                e.printStackTrace();
                Logger.info("Can not instance class " + captureFragmentClassName + "  Use default capture fragment");
                fragment = new CaptureFragment();
            } catch (IllegalAccessException e) {
                Logger.info("Can not instance class " + captureFragmentClassName + "  Use default capture fragment");
                e.printStackTrace();
                fragment = new CaptureFragment();
            }
        }

        // The display metrics must be filled in before ScreenInfo.screenWidth and screenHeight are
        // read on the next line.
        DisplayInitializer.initDisplayMetrics(this);
        // Replaces the fragment's arguments with the screen size, which CaptureFragment.onCreate
        // reads, so this must happen before the fragment is added.
        QrDecoder.putSizeArguments(fragment, ScreenInfo.screenWidth, ScreenInfo.screenHeight);

        fragment.setResultCallback(resultListener);
        return fragment;
    }

}
