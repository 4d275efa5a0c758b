/*
 * Settings screen that routes every tappable row through one onClick switch. The rows open the FAQ
 * and about web pages, account binding and password change (both need a logged-in session), a
 * cache-clearing confirm dialog, an update check, logout, and a hidden diagnose entry. The update
 * probe and the update check run on WorkerThread, and the resulting view change is handed back
 * through ActivityStack.post. The cache-size label is filled by loadCacheSize in onCreate and
 * again after a successful clearCache. bindViews has to run before anything that reads the view
 * fields, because every handler and callback writes to them.
 */
package com.draverex.niaoda.app.ui.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draverex.niaoda.R;
import com.draverex.niaoda.app.core.AppNavigator;
import com.draverex.niaoda.app.core.IgnoreErrorSubscriber;
import com.draverex.niaoda.app.core.session.SessionManager;
import com.draverex.niaoda.app.ui.diagnose.DiagnoseActivity;
import com.draverex.niaoda.app.ui.diagnose.DiagnoseManager;
import com.draverex.niaoda.common.SwipeBackActivity;
import com.draverex.niaoda.common.WebViewActivity;
import com.draverex.niaoda.common.util.AppUtil;
import com.draverex.niaoda.common.http.HostConfig;
import com.draverex.niaoda.common.tools.ActivityStack;
import com.draverex.niaoda.common.tools.WorkerThread;
import com.draverex.niaoda.common.tools.update.UpdateHelper;
import com.draverex.niaoda.common.widget.dialog.DialogCallback;

public class SettingListActivity extends SwipeBackActivity implements View.OnClickListener {

    private Button exitButton;
    private TextView changeCodeButton;
    private TextView bindAccountView;
    private TextView aboutUsView;
    private TextView commonQuestionView;
    private TextView clearCacheView;
    private TextView versionView;
    private RelativeLayout checkUpdateLayout;
    private TextView cacheSizeView;
    private TextView updateFlagView;

    /**
     * Shared DiagnoseManager instance, assigned in onCreate after bindViews has attached the click
     * listeners. onClick's exit and diagnose branches read it, so they rely on clicks arriving
     * only once onCreate has finished.
     */
    private DiagnoseManager diagnoseManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_list);
        setTitle(R.string.setting_title);
        // Must come before loadCacheSize and the update-flag callback, since both write to views
        // that bindViews looks up.
        bindViews();

        loadCacheSize();

        diagnoseManager = DiagnoseManager.getInstance();
        AppNavigator.showNotification(AppNavigator.TabTitles.settingsTab, "设置页面", "进入设置页面");
        // The new-version probe runs on the worker thread. Only when it returns true is the flag
        // shown, and that view change is posted through ActivityStack instead of being made on the
        // worker thread.
        WorkerThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (UpdateHelper.hasNewVersion()) {
                    ActivityStack.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            updateFlagView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reports leaving the screen with the same tab and title that onCreate used to report
        // entering it.
        AppNavigator.showNotification(AppNavigator.TabTitles.settingsTab, "设置页面", "退出设置页面");
    }

    private void bindViews() {
        exitButton = (Button) findViewById(R.id.exit);
        exitButton.setOnClickListener(this);

        changeCodeButton = (TextView) findViewById(R.id.setting_change_code);
        changeCodeButton.setOnClickListener(this);

        bindAccountView = (TextView) findViewById(R.id.setting_bind_account);
        bindAccountView.setOnClickListener(this);

        aboutUsView = (TextView) findViewById(R.id.setting_about_us);
        aboutUsView.setOnClickListener(this);

        commonQuestionView = (TextView) findViewById(R.id.setting_common_question);
        commonQuestionView.setOnClickListener(this);

        versionView = (TextView) findViewById(R.id.setting_version);
        // Shows the app's version name with a "V" prefix.
        versionView.setText("V" + AppUtil.getVersionName());

        checkUpdateLayout = (RelativeLayout) findViewById(R.id.setting_check_update);
        checkUpdateLayout.setOnClickListener(this);

        clearCacheView = (TextView) findViewById(R.id.setting_clear_cache);
        clearCacheView.setOnClickListener(this);

        cacheSizeView = (TextView) findViewById(R.id.setting_cache);

        // Kept as a local because only its click matters, and onClick gates that click through
        // checkAccess(1).
        Button diagnoseHiddenBtn = (Button) findViewById(R.id.diagnose_hidden_btn);
        diagnoseHiddenBtn.setOnClickListener(this);
        updateFlagView = (TextView) findViewById(R.id.setting_update_flag);
        // Starts hidden; the background probe started in onCreate may reveal it later.
        updateFlagView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id. Every branch except exit and the hidden diagnose
        // button first reports the click through showNotification, and exit reports it only when
        // the access check fails.
        switch (view.getId()) {
            case R.id.setting_check_update:
                AppNavigator.showNotification(AppNavigator.TabTitles.settingsTab, "设置页面", "点击检查更新按钮");
                // The hint is cleared as soon as the user asks for a check, before the check
                // itself runs on WorkerThread.
                updateFlagView.setVisibility(View.GONE);
                WorkerThread.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        UpdateHelper.checkUpdate();
                    }
                });
                break;
            case R.id.setting_common_question:
                AppNavigator.showNotification(AppNavigator.TabTitles.settingsTab, "设置页面", "点击常见问题按钮");
                // The page URL is built by appending a file name to HostConfig.getHtmlUrl(), so
                // that base has to carry its own trailing separator.
                openWebPage(HostConfig.getHtmlUrl() + "faq.html", R.string.setting_common_question);
                break;
            case R.id.setting_about_us:
                AppNavigator.showNotification(AppNavigator.TabTitles.settingsTab, "设置页面", "点击关于我们按钮");
                openWebPage(HostConfig.getHtmlUrl() + "about.html", R.string.setting_about_us);
                break;
            case R.id.setting_bind_account:
                AppNavigator.showNotification(AppNavigator.TabTitles.settingsTab, "设置页面", "点击账号绑定按钮");
                // With no user, the login screen is opened and the branch ends, so only a
                // logged-in user reaches AccountBindActivity.
                if (!SessionManager.getInstance().hasUser()) {
                    SessionManager.getInstance().openLogin();
                    break;
                }

                startActivity(new Intent(this, AccountBindActivity.class));
                break;

            case R.id.setting_change_code:
                AppNavigator.showNotification(AppNavigator.TabTitles.settingsTab, "设置页面", "点击修改密码");
                if (!SessionManager.getInstance().hasUser()) {
                    SessionManager.getInstance().openLogin();
                    break;
                }

                // Changing the password also needs a bound phone number: an empty mobile value
                // shows a toast and stops here.
                if (SessionManager.getInstance().getMobile().isEmpty()) {
                    showToastRes(R.string.need_bind_phone);
                    break;
                }

                startActivity(new Intent(this, ChangeCodeActivity.class));
                break;

            case R.id.setting_clear_cache:
                AppNavigator.showNotification(AppNavigator.TabTitles.settingsTab, "设置页面", "点击清除缓存按钮");
                showClearCacheDialog();
                break;
            case R.id.exit:
                // The logout dialog appears only when checkAccess(2) returns false. When it
                // returns true, this click does nothing further in this class.
                if (!diagnoseManager.checkAccess(2)) {
                    AppNavigator.showNotification(AppNavigator.TabTitles.settingsTab, "设置页面", "点击退出登录按钮");
                    showLogoutDialog();
                }
                break;

            case R.id.diagnose_hidden_btn:
                // The diagnose screen opens only when checkAccess(1) returns true; otherwise the
                // tap has no visible effect.
                if (diagnoseManager.checkAccess(1)) {
                    openDiagnose();
                }
                break;

            default:
                break;
        }
    }

    public void showClearCacheDialog() {
        // Passes -1 as the first argument of showConfirm. Only the positive button clears the
        // cache; the negative and neutral callbacks are empty.
        showConfirm(-1, R.string.setting_clear_cache_confirm_msg, new DialogCallback.ButtonListener() {
            @Override
            public void onPositiveClick(DialogInterface dialog,Object extra) {
                clearCache();
            }

            @Override
            public void onNegativeClick(DialogInterface dialog,Object extra) {
            }

            @Override
            public void onNeutralClick(DialogInterface dialog,Object extra) {
            }
        });
    }

    public void showLogoutDialog() {
        // Same dialog shape as showClearCacheDialog; only confirming starts logout.
        showConfirm(-1, R.string.setting_logout_confirn_msg, new DialogCallback.ButtonListener() {
            @Override
            public void onPositiveClick(DialogInterface dialog,Object extra) {
                logout();
            }

            @Override
            public void onNegativeClick(DialogInterface dialog,Object extra) {
            }

            @Override
            public void onNeutralClick(DialogInterface dialog,Object extra) {
            }
        });
    }


    /**
     * Hands WebViewActivity the page URL and a title string resource id, each under its own string
     * key as an intent extra.
     */
    public void openWebPage(String url, int titleResId) {
        Intent intent = new Intent(SettingListActivity.this, WebViewActivity.class);
        intent.putExtra("me.everlive.common.URL", url);
        intent.putExtra("me.everlive.common.TITLE_RESOURCE_ID_KEY", titleResId);
        startActivity(intent);
    }

    private void logout() {
        // The waiting dialog is shown before the session call, and nothing in this class dismisses
        // it afterwards.
        showProgress(R.string.logout_waiting_msg);
        SessionManager.getInstance().logoutAndRedirect(this);
    }


    private void loadCacheSize() {
        // The first value that fetchDeviceInfo emits becomes the cache-size label. There is no
        // onError override here, so failures are handled only by IgnoreErrorSubscriber.
        SessionManager.getInstance().fetchDeviceInfo().subscribe(
                new IgnoreErrorSubscriber() {
                    @Override
                    public void onNext(Object t) {
                        // The emitted object must be a String, or this cast throws
                        // ClassCastException.
                        setCacheText((String) t);
                    }
                    public void setCacheText(String result) {
                        cacheSizeView.setText(result);
                    }
                }
        );
    }

    /**
     * The waiting dialog is closed through dismissProgress on both success and error. On success the
     * size label is reloaded afterwards.
     */
    private void clearCache() {
        showProgress(R.string.setting_clear_cache_waiting_msg);
        SessionManager.getInstance().clearImageCache().subscribe(
                new IgnoreErrorSubscriber() {
                    @Override
                    public void onNext(Object t) {
                        // The Boolean payload is not inspected, so any emitted value, true or
                        // false, takes the success path.
                        onClearSuccess((Boolean) t);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Base error handling runs first; the waiting dialog is then closed so it
                        // does not stay on screen after a failure.
                        super.onError(e);
                        dismissProgress();
                    }

                    public void onClearSuccess(Boolean b) {
                        // Reloads the size so the label shows the cache after clearing, then
                        // closes the dialog and shows the toast.
                        loadCacheSize();
                        dismissProgress();
                        showToastRes(R.string.setting_clear_cache_success_msg);
                    }
                }
        );
    }

    private void openDiagnose() {
        startActivity(new Intent(this, DiagnoseActivity.class));
    }
}
