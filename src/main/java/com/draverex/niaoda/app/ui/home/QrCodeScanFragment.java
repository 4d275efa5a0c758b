/*
 * Camera screen that turns a photo into a product search. A shot from the camera (savePicture,
 * then onPictureSaved) and a photo picked from the gallery (onActivityResult with request code 1)
 * both end in uploadImage. That method uploads the file off the main thread and receives a storage
 * key. With a key it opens a web view on the product search URL built from that key; without one
 * it shows an alert. Progress dialogs and notifications bracket the upload, and the camera preview
 * is restarted after each result.
 */
package com.draverex.niaoda.app.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.core.AppNavigator;
import com.draverex.niaoda.app.core.IgnoreErrorSubscriber;
import com.draverex.niaoda.app.oss.OssService;
import com.draverex.niaoda.app.ui.PostDetailFragment;
import com.draverex.niaoda.common.MediaPickerActivity;
import com.draverex.niaoda.common.WebViewActivity;
import com.draverex.niaoda.common.http.HostConfig;
import com.draverex.niaoda.common.log.Logger;
import com.draverex.niaoda.common.tools.PhotoCaptureFragment;
import com.draverex.niaoda.common.util.StringUtils;
import com.draverex.niaoda.common.widget.mediapicker.entity.Photo;

import java.io.File;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 二维码及Ai扫描界面
 */
public class QrCodeScanFragment extends PhotoCaptureFragment implements View.OnClickListener {
    private TextView fromImageButton;
    private TextView backButton;
    private TextView flashButton;

    @Override
    protected int getLayoutRes() {
        return R.layout.ai_scan_fragment;
    }

    @Override
    protected void restoreView(Bundle savedInstanceState, boolean canCreateNew) {
        super.restoreView(savedInstanceState, canCreateNew);

        // The buttons are looked up after super.restoreView, and all three share this fragment as
        // their listener, so onClick dispatches by view id.
        fromImageButton = (TextView) findViewById(R.id.qr_code_scan_from_image);
        fromImageButton.setOnClickListener(this);
        backButton = (TextView) findViewById(R.id.qr_code_scan_back);
        backButton.setOnClickListener(this);
        flashButton = (TextView) findViewById(R.id.qr_code_scan_flash);
        flashButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.qr_code_scan_from_image:
                hasCamera();
                break;
            case R.id.qr_code_scan_flash:
                // The icon is chosen by reading the flash state back after toggling, so it shows
                // the camera's actual state rather than an assumed one.
                getCameraManager().toggleFlash();
                int resources = R.mipmap.ic_scan_flash;
                if (getCameraManager().isFlashOn()) {
                    resources = R.mipmap.ic_scan_flash_open;
                }
                flashButton.setCompoundDrawablesWithIntrinsicBounds(0, resources, 0, 0);
                break;
            case R.id.qr_code_scan_back:
                goBack();
                break;
        }
    }

    /**
     * 选取图库
     */
    private void hasCamera() {
        // Starts the media picker; its result comes back through onActivityResult with request
        // code 1.
        Intent intent = new Intent(getContext(), MediaPickerActivity.class);
        intent.putExtra("me.everlive.common.widget.mediapicker.PICKER_MEDIA_CHOICE_MODE", 0);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 0 is RESULT_CANCELED; cancelled results, missing data and request codes
        // other than 1 all go to the superclass.
        if (resultCode == 0 || data == null) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 1) {
            Photo photo = data.getParcelableExtra("me.everlive.common.widget.mediapicker.PICKER_MEDIA_RESULT_KEY");
            if (photo != null) {
                // A picked photo joins the camera path, so gallery and camera images are uploaded
                // the same way.
                this.onPictureSaved(new File(photo.getPath()));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void savePicture(byte[] data) {
        // Progress is shown before the superclass writes the shot, so the wait covers saving as
        // well as uploading.
        showProgress(R.string.upload_ai_image_2_oss);
        super.savePicture(data);
    }

    @Override
    protected void onPictureSaved(final File file) {
        // Every saved file, whether from the camera or the picker, is uploaded by its path.
        uploadImage(file.getPath());
    }

    /**
     * 上传图片
     *
     * @param path 图片路径
     */
    private void uploadImage(String path) {
        AppNavigator.showNotification(AppNavigator.TabTitles.matchTab2, "拍一拍", "拍一拍的图片上传");
        Observable.just(path).map(new Func1<Object, String>() {
            @Override
            public String call(Object s) {
                return uploadAndGetKey((String) s);
            }

            public String uploadAndGetKey(String path) {
                String cacheImageKey = null;
                try {
                    // Any upload exception is logged and turned into a null key, so failures reach
                    // onNext as an empty result instead of onError.
                    cacheImageKey = OssService.getInstance().uploadCompressedImage(path, true);
                } catch (Exception exception) {
                    Logger.debug("无法上传拍一拍照片到oss");
                }
                return cacheImageKey;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new IgnoreErrorSubscriber<String>() {
            @Override
            public void onStart() {
                showProgress(R.string.upload_ai_image_2_oss);
            }

            @Override
            public void onNext(String cacheImageKey) {
                handleUploadResult(cacheImageKey);
            }

            public void handleUploadResult(String cacheImageKey) {
                dismissProgress();
                // A null or empty key means the upload failed, so the user gets an alert and a
                // failure notification and no search is started.
                if (StringUtils.isEmpty(cacheImageKey)) {
                    showAlert(R.string.common_warning, R.string.upload_ai_image_2_oss_error);
                    AppNavigator.showNotification(AppNavigator.TabTitles.matchTab2, "上传失败", "拍一拍的图片上传");
                } else {
                    // 搜寻产品
                    Intent searchIntent = new Intent(getContext(), WebViewActivity.class);
                    searchIntent.putExtra("me.everlive.common.FRAGMENT", PostDetailFragment.class.getName());
                    // The key is sent as the img parameter of the product search API, which the
                    // web view loads in PostDetailFragment.
                    searchIntent.putExtra("me.everlive.common.URL", HostConfig.buildApiUrl("post-productai.php", new String[]{"img", cacheImageKey}));
                    QrCodeScanFragment.this.startActivity(searchIntent);
                    AppNavigator.showNotification(AppNavigator.TabTitles.matchTab2, "上传成功", "拍一拍的图片上传");
                }
                // The preview restarts in both branches so scanning can continue.
                getCameraManager().restartPreview();
            }

            @Override
            public void onError(Throwable e) {
                // Errors that reach onError get the superclass handling plus a failure
                // notification.
                super.onError(e);
                AppNavigator.showNotification(AppNavigator.TabTitles.matchTab2, "上传失败", "拍一拍的图片上传");
            }
        });
    }
}
