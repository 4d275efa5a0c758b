/*
 * Shows a family tree web page in a WebView and lets the page's file inputs take an image from the
 * camera or the gallery. The page URL carries the owned group id, the user id and the session key
 * as query parameters. The chrome client stores the page's file callback and sets
 * isArrayCallbackMode, which picks the storage permission request and how onActivityResult
 * answers. The source dialog leads through permission requests to takePhoto, showImageChooser or
 * pickFile, which use request code 1 for the camera and 2 for the gallery. Load errors swap the
 * WebView for an error prompt, and Back walks the page history first.
 */
package com.draverex.niaoda.app.ui.mine;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.core.AppNavigator;
import com.draverex.niaoda.app.core.contacts.ContactManager;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.common.SwipeBackActivity;
import com.draverex.niaoda.common.http.HostConfig;
import com.draverex.niaoda.common.log.Logger;
import com.draverex.niaoda.common.tools.NOProguard;
import com.draverex.niaoda.common.util.FileUtils;

import java.io.File;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class FamilyTreeActivity extends SwipeBackActivity {

    private WebView webView;
    /**
     * Shown in place of the WebView after a load error; onPageStarted hides it again, so a new
     * load brings the page back.
     */
    private View errorPromptView;
    private SessionManager userSession;

    /**
     * Pending callback from the older openFileChooser path; each use answers it and then sets it
     * to null, so it is called at most once.
     */
    public ValueCallback<Uri> uriCallback;
    /**
     * Pending callback from onShowFileChooser; it takes an array, which is empty when nothing was
     * chosen.
     */
    public ValueCallback<Uri[]> uriArrayCallback;
    /**
     * True when the pending request came from onShowFileChooser; it decides which read-storage
     * request runs and whether onActivityResult answers with an array or a single Uri.
     */
    private boolean isArrayCallbackMode = false;

    /**
     * File the camera is told to write to; it is set before the camera starts and read back when
     * request code 1 returns.
     */
    private Uri photoUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_jiapu);
        userSession = SessionManager.getInstance();

        setTitle(R.string.menu_familybook);

        initWebView();

        uriCallback = null;
        uriArrayCallback = null;
        // Paired with the exit notification that onDestroy posts.
        AppNavigator.showNotification(AppNavigator.TabTitles.mineTab, "家谱界面", "进入家谱页面");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppNavigator.showNotification(AppNavigator.TabTitles.mineTab, "家谱界面", "退出家谱页面");
    }

    /**
     * 去掉URL中的查询参数，避免把token写进日志
     */
    private static String withoutQuery(String url) {
        // A null URL passes through unchanged; for "family.php?tree_id=5&token=k" the result is
        // "family.php", so the token never reaches the log.
        if (url == null) {
            return null;
        }
        int index = url.indexOf('?');
        return index < 0 ? url : url.substring(0, index);
    }

    private void initWebView(){
        webView = (WebView) findViewById(R.id.jiapu_webview);
        errorPromptView = findViewCast(R.id.error_prompt_view);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new FamilyTreeChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                Logger.debug("On page started:" + withoutQuery(url));
                super.onPageStarted(view, url, favicon);
                // Clears any earlier error state, so a retried load shows the page again.
                errorPromptView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Logger.debug("onPageFinished: " + withoutQuery(url));
            }

            /**
             * 加载页面时遇见错误的处理
             */
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Logger.error("oad html error(" + error.getErrorCode() + ") " + error.getDescription());
                // Hides the page when the failing request is the main page URL, or on connect,
                // host lookup or timeout errors, even from subresources.
                if (request.getUrl().toString().equals(webView.getUrl())
                        || error.getErrorCode() == ERROR_CONNECT
                        || error.getErrorCode() == ERROR_HOST_LOOKUP
                        || error.getErrorCode() == ERROR_HOST_LOOKUP
                        || error.getErrorCode() == ERROR_TIMEOUT) {
                    errorPromptView.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                }
            }

            /**
             * 加载页面时遇见错误的处理
             */
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger.info("load html error(" + errorCode + ") " + description);
                // The same rule for the callback without a request object, comparing failingUrl
                // with the current URL.
                if (failingUrl.equals(webView.getUrl())
                        || errorCode == ERROR_CONNECT
                        || errorCode == ERROR_HOST_LOOKUP
                        || errorCode == ERROR_HOST_LOOKUP
                        || errorCode == ERROR_TIMEOUT) {
                    errorPromptView.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                }
            }

            /**
             * 加载页面时遇见错误的处理
             */
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // HTTP error statuses are only logged; the page stays visible.
                Logger.error("Error load " + withoutQuery(String.valueOf(request.getUrl())) + "\n Code:" + errorResponse.getStatusCode());
            }

        });
        // With group id 12 and user id 34 the query becomes ?tree_id=12&user_id=34&token= followed
        // by the session key.
        webView.loadUrl(HostConfig.getHtmlUrl() + "family.php?tree_id=" + ContactManager.getInstance().getOwnedGroupId() + "&user_id=" + userSession.getUserIdString() + "&token=" + userSession.getKey());
    }

    /**
     * Callers set isArrayCallbackMode before this, because the dialog's gallery branch reads it.
     */
    public void setUriCallback(ValueCallback<Uri> uriCallback) {
        this.uriCallback = uriCallback;

        showImageSourceDialog();
    }

    public void setUriArrayCallback(ValueCallback<Uri[]> uriArrayCallback) {
        this.uriArrayCallback = uriArrayCallback;

        showImageSourceDialog();
    }

    /**
     * Cancelling the dialog answers the pending callback with null through CancelCallbackListener,
     * so the page's file input is not left waiting.
     */
    private void showImageSourceDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(FamilyTreeActivity.this);
        adb.setOnCancelListener(new CancelCallbackListener());
        adb.setItems(R.array.options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int smartid) {
                // Index 0 asks for camera and write-storage permission; any other index takes the
                // gallery path.
                if (smartid == 0) {//smartid==0代表通过相机传值
                    FamilyTreePermissions.requestCameraAndStorage(FamilyTreeActivity.this);
                } else {//smartid==1代表通过相册传值
                    // Array mode and single mode each go through a different read-storage request.
                    if (isArrayCallbackMode) {
                        FamilyTreePermissions.requestStorageRead(FamilyTreeActivity.this);
                    } else {
                        FamilyTreePermissions.requestStorageReadAlt(FamilyTreeActivity.this);
                    }
                }
            }
        });
        adb.show();
    }

    @OnPermissionDenied(Manifest.permission.READ_EXTERNAL_STORAGE)
    protected void onReadStorageDenied() {
        showToastRes(R.string.permission_read_external_storage_denied_prompt);
        new CancelCallbackListener().onCancel(null);
    }

    @OnPermissionDenied({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    protected void onCameraDenied() {
        showToastRes(R.string.permission_camera_denied_prompt);
        new CancelCallbackListener().onCancel(null);
    }

    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    protected void takePhoto() {
        try {
            //启动MediaStore相机拍照的意图，并且传入一个Uri，用来保存图片
            Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
            // The file name is the current time in milliseconds plus ".jpg", inside the directory
            // that FileUtils.getImageDir returns.
            String fileName = System.currentTimeMillis() + ".jpg";
            // Stored before the camera starts because the camera returns nothing in data when
            // EXTRA_OUTPUT is given; onActivityResult hands this Uri to the page instead.
            photoUri = Uri.fromFile(new File(FileUtils.getImageDir(this), fileName));
            getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(getImageByCamera, 1);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    public void showImageChooser() {
        // Wraps an ACTION_PICK image intent in an ACTION_CHOOSER; it shares request code 2 with
        // pickFile, so both return through the same branch.
        Intent getImageByalbum = new Intent(Intent.ACTION_PICK);
        getImageByalbum.setType("image/*");
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_INTENT, getImageByalbum);
        chooser.putExtra(Intent.EXTRA_TITLE, "Image Chooser");

        startActivityForResult(chooser, 2);
    }

    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    public void pickFile() {
        // The same image pick as showImageChooser, built with Intent.createChooser.
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "File Chooser"), 2);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Hands the grant results to FamilyTreePermissions, which leads on to the matching action
        // or its denial handler.
        FamilyTreePermissions.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void onActivityResult(int intentCode, int resultCode, Intent data) {
        // Code 2 is the gallery and code 1 the camera; any other request code is ignored and
        // leaves the callbacks as they were.
        if (intentCode == 2) {
            if (isArrayCallbackMode) {
                if (uriArrayCallback != null) {
                    // A null intent or a result other than RESULT_OK counts as no selection; a
                    // cancelled pick in array mode therefore sends an empty array.
                    Uri result = (data == null || resultCode != RESULT_OK) ? null : data.getData();
                    if (result != null) {
                        uriArrayCallback.onReceiveValue(new Uri[]{result});
                    } else {
                        uriArrayCallback.onReceiveValue(new Uri[0]);
                    }
                    // Cleared after answering, so a later result cannot call the same callback a
                    // second time.
                    uriArrayCallback = null;
                }
            } else {
                if (uriCallback != null) {
                    // Single mode sends the chosen Uri, or null when nothing was picked.
                    Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
                    uriCallback.onReceiveValue(result);
                    uriCallback = null;
                }
            }
        } else if (intentCode == 1) {
            if (isArrayCallbackMode) {
                if (uriArrayCallback != null) {
                    // With EXTRA_OUTPUT the camera writes into the file chosen in takePhoto, so
                    // the result comes from photoUri, not from data; a cancelled shot gives none.
                    uriArrayCallback.onReceiveValue(resultCode == RESULT_OK ? new Uri[]{photoUri} : new Uri[0]);
                    uriArrayCallback = null;
                }
            } else {
                if (uriCallback != null) {
                    uriCallback.onReceiveValue(resultCode == RESULT_OK ? photoUri : null);
                    uriCallback = null;
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Goes back within the page only when there is an earlier history entry; at index 0 the
        // key falls through to the activity.
        if (webView.canGoBack() && event.getKeyCode() == KeyEvent.KEYCODE_BACK && webView.copyBackForwardList().getCurrentIndex() > 0) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Answers whichever callback is pending with null and clears it; it serves both dialog cancel
     * and permission denial.
     */
    private class CancelCallbackListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            if (uriCallback != null) {
                uriCallback.onReceiveValue(null);
                uriCallback = null;
            }
            if (uriArrayCallback != null) {
                uriArrayCallback.onReceiveValue(null);
                uriArrayCallback = null;
            }
        }
    }

    /**
     * Older WebView versions call the openFileChooser overloads, which select single-Uri mode;
     * onShowFileChooser selects array mode.
     */
    private class FamilyTreeChromeClient extends WebChromeClient implements NOProguard {
        //选择文件，低版本
        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
            isArrayCallbackMode = false;
            setUriCallback(valueCallback);
        }

        //选择文件，低版本
        public void openFileChooser(ValueCallback<Uri> valueCallback) {
            isArrayCallbackMode = false;
            setUriCallback(valueCallback);
        }

        //选择文件，低版本
        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
            isArrayCallbackMode = false;
            setUriCallback(valueCallback);
        }

        //选择文件, 高版本
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
            // Returning true tells the WebView that the app will answer valueCallback, which
            // happens in onActivityResult or CancelCallbackListener.
            isArrayCallbackMode = true;
            setUriArrayCallback(valueCallback);
            return true;
        }
    }

}
