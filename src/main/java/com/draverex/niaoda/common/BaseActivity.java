/*
 * Base screen for the app's activities. Each instance registers with ActivityStack and
 * AppNavigator, and resume and pause are forwarded to JPush. A shared count of started screens
 * reports when the app enters the foreground or background. At most one progress dialog is kept in
 * a field; it is looked up again and dismissed after recreation. Dialog helpers build fragments
 * through DialogFactory and add them with showFragment. HttpCallback ties network calls to that
 * dialog, dismissing it on every outcome and turning failures into a toast or an alert.
 */
package com.draverex.niaoda.common;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.core.AppNavigator;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.data.http.HttpErrorHandler;
import com.draverex.niaoda.app.data.http.HttpErrorMessages;
import com.draverex.niaoda.common.http.ApiResponse;
import com.draverex.niaoda.common.http.ApiSubscriber;
import com.draverex.niaoda.common.log.Logger;
import com.draverex.niaoda.common.tools.ActivityStack;
import com.draverex.niaoda.common.tools.statusbar.StatusBarUtils;
import com.draverex.niaoda.common.util.AppUtil;
import com.draverex.niaoda.common.util.StringUtils;
import com.draverex.niaoda.common.widget.dialog.BaseDialogFragment;
import com.draverex.niaoda.common.widget.dialog.DialogCallback;
import com.draverex.niaoda.common.widget.dialog.DialogFactory;
import com.draverex.niaoda.common.widget.dialog.ListSelectorDialog;
import com.testin.agent.Bugout;
import com.testin.agent.BugoutUncaughtExceptionHandler;

import java.util.ArrayList;

public abstract class BaseActivity extends AppCompatActivity implements BugoutUncaughtExceptionHandler, DialogCallback {
    /**
     * Bundle key under which onSaveInstanceState stores the progress dialog's fragment tag.
     */
    private static final String DIALOG_TAG_INTENT_KEY = "com.perkinelmer.pivot.BaseActivity:DIALOG_TAG";

    /**
     * Intent extra read by applyIntentSettings; a non-empty value becomes the screen title when
     * isTitleFromIntentEnabled returns true.
     */
    public static final String TITLE_INTENT_KEY       = "com.perkinelmer.pivot.BaseActivity.TITLE_INTENT_KEY";

    /**
     * The progress dialog currently shown, or null. showProgress does nothing while it is set, and
     * the dismiss listener or dismissProgress resets it.
     */
    private BaseDialogFragment progressDialog;

    /**
     * Read once when the class loads, so the application context must already be available then.
     * When the portrait_only resource is true, every screen is locked to portrait.
     */
    private static boolean rotationAllowed = !ELApplication.getAppContext().getResources()
            .getBoolean(R.bool.portrait_only);
    /**
     * Shared by all instances: the number of started screens. onStart raises it and onStop lowers
     * it without going below zero.
     */
    private static short startCount        = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Startup work is deferred by one second on ActivityStack. Every screen created before
        // onAppStartupDelayed sets the flag posts its own task.
        if (!ELApplication.isInitialized()) {
            ActivityStack.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onAppStartupDelayed();
                }
            }, 1000L);
        }

        if (savedInstanceState != null) {
            String tag = savedInstanceState.getString(DIALOG_TAG_INTENT_KEY, "");
            if (!StringUtils.isEmpty(tag)) {
                progressDialog = (BaseDialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
            }

            // On recreation a progress dialog restored under the tag used by showProgress is found
            // here and dismissed, so the new instance starts without it.
            progressDialog = (BaseDialogFragment) getSupportFragmentManager().findFragmentByTag("ProgressDialog");
            if (progressDialog != null) {
                dismissProgress();
            }
        }

        // Orientation, title and status bar are applied before the screen is pushed onto
        // ActivityStack.
        applyIntentSettings();
        ActivityStack.getInstance().push(this);

        //针对testIn 使用
        Bugout.setBugoutUncaughtExceptionHandler(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the tag is saved; onCreate looks the fragment up again by tag.
        if (progressDialog != null) {
            outState.putString(DIALOG_TAG_INTENT_KEY, progressDialog.getTag());
        }
    }

    /**
     * True between onResume and onPause; dismissProgress uses it to pick the dismiss call.
     */
    private boolean resumed = false;

    @Override
    protected void onStart() {
        super.onStart();

        // Example: screen A starts screen B. A pauses, B starts (count 1 to 2), then A stops (2 to
        // 1), so neither callback fires. Only the move from 0 to 1 reports foreground.
        if (startCount == 0) {
            onEnterForeground();
        }

        startCount++;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Each time the screen becomes visible again it is marked current in ActivityStack and
        // registered with AppNavigator.
        ActivityStack.getInstance().setCurrent(this);
        JPushInterface.onResume(this);

        AppNavigator.registerActivity(this);
    }

    private boolean pendingFlag = false;

    @Override
    protected void onPause() {
        // Cleared before super.onPause so dialog calls made during the pause already take the
        // state-loss path.
        resumed = false;
        super.onPause();
        JPushInterface.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (startCount > 0) {
            startCount--;
        }

        // Reaching zero means no BaseActivity is started any more, which is reported as the app
        // going to background.
        if (startCount == 0) {
            onEnterBackground();
        }
    }

    @Override
    protected void onDestroy() {
        // Removed before the framework teardown so ActivityStack stops handing out this instance.
        ActivityStack.getInstance().remove(this);
        super.onDestroy();
    }

    /**
     * Unchecked cast: a wrong T only fails with ClassCastException where the result is used.
     */
    protected <T extends View> T findViewCast(int id) {
        return (T) findViewById(id);
    }

    protected boolean isScreenResumed() {
        return resumed;
    }

    private final void applyIntentSettings() {
        if (!rotationAllowed) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        String title = getIntent().getStringExtra(TITLE_INTENT_KEY);
        // Subclasses can override isTitleFromIntentEnabled to keep their own title.
        if (!StringUtils.isEmpty(title) && isTitleFromIntentEnabled()) {
            setTitle(title);
        }

        StatusBarUtils.setStatusBarDarkMode(this, true);
    }

    protected boolean isTitleFromIntentEnabled() {
        return true;
    }

    @Override
    public void showAlert(int title, int messageResId) {
        // -1 stands for no title or no message; any other value must be a valid string resource.
        showAlert(title == -1 ? null : getString(title), messageResId == -1 ? null : getString(messageResId));
    }


    /**
     * A message id of -1 or 0 shows the dialog without text.
     */
    @Override
    public void showProgress(int messageResId) {
        showProgress(messageResId == -1 || messageResId == 0 ? null : getString(messageResId));
    }

    @Override
    public void showProgress(final String text) {
        // A second call while a dialog is set is ignored, so overlapping requests share one
        // dialog. Nothing is shown once the screen is finishing.
        if (progressDialog == null && !isFinishing()) {
            progressDialog = DialogFactory.createProgress(text);
            // Clears the field when the dialog goes away by other means, such as the user
            // cancelling it, so the next showProgress can create a new one.
            progressDialog.setDismissListener(new DismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    progressDialog = null;
                }
            });
            showFragment(progressDialog, "ProgressDialog");
        }
    }

    @Override
    public void dismissProgress() {
        if (progressDialog != null && !isFinishing()) {
            // dismiss is used while resumed. After onPause the state may already be saved, so
            // dismissAllowingStateLoss avoids the state-loss exception.
            if (isScreenResumed()) {
                progressDialog.dismiss();
            } else {
                progressDialog.dismissAllowingStateLoss();
            }

            // Cleared here too, without waiting for the listener, so a following showProgress is
            // not blocked.
            progressDialog = null;
        }
    }

    public void showNormalDialog(int titleRes, int mesRes, int cancelTextRes, int okTextRes,
            ButtonListener listener) {
        if (!isFinishing()) {
            // Resource ids of zero or below mean no title or no message; for the buttons they fall
            // back to the default cancel and OK strings.
            BaseDialogFragment dialog = DialogFactory.createChoice(
                    titleRes <= 0 ? null : getString(titleRes),
                    mesRes <= 0 ? null : getString(mesRes),
                    cancelTextRes <= 0 ? getString(R.string.btn_cancel_text) : getString(cancelTextRes),
                    okTextRes <= 0 ? getString(R.string.btn_ok_text) : getString(okTextRes), listener);
            showFragment(dialog, "NormalDialog");
        }
    }

    @Override
    public void showConfirm(int title, int mesRes, ButtonListener listener) {
        showNormalDialog(title, mesRes, R.string.btn_cancel_text, R.string.btn_ok_text, listener);
    }

    public void showAlert(String title, String message) {
        showAlert(title, message, null);
    }

    @Override
    public void showAlert(String title, String message, ButtonListener listener) {
        if (!isFinishing()) {
            BaseDialogFragment dialog = DialogFactory.createConfirm(title, message, listener);
            showFragment(dialog, "AlertDialog");
        }
    }

    public void showChoiceDialog(String title, String message, int cancelTextRes, int okTextRes, ButtonListener listener) {
        if (!isFinishing()) {
            // Unlike showNormalDialog, only -1 selects the default button text.
            BaseDialogFragment dialog = DialogFactory.createChoice(title, message,
                    cancelTextRes == -1 ? getString(R.string.btn_cancel_text) : getString(cancelTextRes),
                    okTextRes == -1 ? getString(R.string.btn_ok_text) : getString(okTextRes), listener);
            showFragment(dialog, "NormalDialog");
        }
    }

    public BaseDialogFragment showListDialog(int titleRes, ArrayList<ListSelectorDialog.OptionItemData> datas, ItemSelectListener listener) {
        // Returns null and shows nothing for a null or empty list. A title id of -1 or 0 gives an
        // empty title.
        if (datas != null && !datas.isEmpty()) {
            String title = titleRes == -1 || titleRes == 0 ? StringUtils.EMPTY : getString(titleRes);

            return showListSelector(title, datas, listener);
        }

        return null;
    }

    public BaseDialogFragment showListSelector(String title, ArrayList<ListSelectorDialog.OptionItemData> datas, ItemSelectListener listener) {
        BaseDialogFragment dialog = DialogFactory.createListSelector(title, datas, listener);
        showFragment(dialog, "ListSelectDialog");
        return dialog;
    }

    public void showInputDialogRes(int title, int message, String contents, ButtonListener listener, int negativeText, int positiveText) {
        // Only ids above zero are resolved. Anything else gives an empty title or message and the
        // default button texts.
        String qTitle = title > 0 ? getString(title) : StringUtils.EMPTY;
        String qMsg = message > 0 ? getString(message) : StringUtils.EMPTY;

        showInputDialog(qTitle, qMsg, contents, listener, negativeText > 0 ? getString(negativeText) : getString(R.string.btn_cancel_text), positiveText > 0 ? getString(positiveText) : getString(R.string.btn_ok_text));
    }

    public void showInputDialog(int title, int message, String contents, ButtonListener listener) {
        showInputDialogRes(title, message, contents, listener, R.string.btn_cancel_text, R.string.btn_ok_text);
    }

    public void showInputDialog(String title, String message, String contents, ButtonListener listener, String negativeText, String positiveText) {
        showFragment(DialogFactory.createInput(title, message, contents, negativeText, positiveText, listener), "single_input_dialog");
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    public void showToastRes(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
    }

    public void postDelayed(Runnable runnable, long delay) {
        // Posted on the window's decor view, so the runnable runs on the UI thread after the
        // delay.
        getWindow().getDecorView().postDelayed(runnable, delay);
    }

    public void showFragment(DialogFragment dialog, String tag) {
        boolean canShow = false;
        // isDestroyed exists from API 17; older versions fall back to isFinishing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            canShow = !isDestroyed();
        } else {
            canShow = !isFinishing();
        }

        if (canShow) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(dialog, tag);
            // commitAllowingStateLoss lets dialogs be added even after onSaveInstanceState, where
            // a plain commit would throw.
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void bugoutUncaughtException() {
        // Ends the process when Bugout reports an uncaught exception; onCreate registers each
        // screen as the handler.
        System.exit(0);
    }

    protected void applyViewHelper(View root) {
        AppUtil.hideKeyboard(root);
    }

    /**
     * Inner class, so callbacks can reach the enclosing screen's progress dialog, alerts and
     * toasts.
     */
    public abstract class HttpCallback<T> extends ApiSubscriber<T> {
        protected HttpCallback() {}

        @Override
        public void onCompleted() {
            // Completion also dismisses the dialog; dismissProgress does nothing when it is
            // already gone.
            dismissProgress();
        }

        @Override
        protected void onSuccess(ApiResponse<T> response) {
            // onSuccess(T) runs while the progress dialog is still shown. It is dismissed
            // afterwards.
            onSuccess(response.getData());
            dismissProgress();
        }

        @Override
        protected void onFailure(ApiResponse<T> response) {
            dismissProgress();

            // Token errors are handled by HttpErrorHandler and get no further message.
            if (HttpErrorHandler.handleTokenError(response)) {
                return;
            }

            // Error code -4 goes to onOffline, which here shows the offline toast. Every
            // other code goes to onError.
            if (response.getErrorCode() == -4) {
                onOffline();
            } else {
                onError(response);
            }
        }

        @Override
        protected void onOffline() {
            showToastRes(R.string.http_error_offline);
        }

        protected abstract void onSuccess(T data);

        /**
         * Shows a warning alert; subclasses override it for their own handling.
         */
        protected void onError(ApiResponse<T> response) {
            String title = getString(R.string.common_warning);
            if (response == null) {
                showAlert(title, getString(R.string.http_error_unknown, -1));
                return;
            }

            // Example: if code 123 maps to http_error_unknown, that string is formatted with 123,
            // while other messages take no arguments. A null response formats it with -1.
            int messageResId = HttpErrorMessages.getErrorMessageRes(response.getErrorCode());
            String message = messageResId == R.string.http_error_unknown ? getString(messageResId, response.getErrorCode()) : getString(messageResId);
            showAlert(title, message);
        }
    }

    /**
     * Title and message ids of -1 or 0 become null.
     */
    public void showAlertRes(int title, int msg, ButtonListener listener) {
        showAlert(title == -1 || title == 0 ? null : getString(title), msg == -1 || msg == 0
                ? null
                : getString(msg), listener);
    }

    /**
     * On API 21 and above, the system bar background and translucent status flags follow the
     * fullscreen flag.
     */
    protected void setFullscreenFlags(boolean enabled) {
        if (enabled) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= 21) {
                int flags = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                getWindow().addFlags(flags);
            }
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= 21) {
                int flags = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                getWindow().clearFlags(flags);
            }
        }
        // FLAG_LAYOUT_NO_LIMITS is added in both branches and is not cleared here.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    protected void disableFullscreen() {
        setFullscreenFlags(false);
    }

    protected void enableFullscreen() {
        setFullscreenFlags(true);
    }

    public void setStatusBarColorRes(int ColorRes) {
        // Takes a color resource id, not a color value.
        StatusBarUtils.setStatusBarColor(this, getResources().getColor(ColorRes));
    }

    /**
     * Called by onStop when the started count returns to zero; it logs and posts a notification
     * through AppNavigator.
     */
    protected void onEnterBackground() {
        Logger.info("OneSource", "Application goes to background.");
        AppNavigator.showNotification("App", null, "进入后台");
    }

    /**
     * Called by onStart when the count leaves zero.
     */
    protected void onEnterForeground() {
        Logger.info("OneSource", "Application goes to foreground.");
        AppNavigator.showNotification("App", null, "进入前台");
    }

    /**
     * Runs once per task posted from onCreate. It marks the app initialized and, if SessionManager
     * holds a user, runs the login success handling.
     */
    protected void onAppStartupDelayed() {
        ELApplication.markInitialized();
        if (SessionManager.getInstance().getUser() != null) { SessionManager.getInstance().onLoginSuccess(); }
    }
}
